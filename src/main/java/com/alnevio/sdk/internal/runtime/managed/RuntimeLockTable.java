/*
 * Loads the SDK's runtime lock, a properties file that lists, for each brand and target, which
 * archive to fetch, its size, its SHA-256 digest and the executable path inside it. shipped()
 * reads the lock from the same directory or JAR that defined this class, parses it once and keeps
 * the table in a volatile static. parse() checks every value as it reads it, so any problem fails
 * the whole load. The brand and target maps it builds are unmodifiable and keep the order the lock
 * lists them in. The lookup methods return null or an empty list for an unknown brand or target.
 */
package com.alnevio.sdk.internal.runtime.managed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class RuntimeLockTable {
    /**
     * This path is read from this class's own directory or JAR, not looked up through the class
     * loader's search path.
     */
    public static final String RESOURCE = "META-INF/alnevio-sdk/runtime-lock.properties";

    /**
     * Each Entry is one archive for a brand and target, built only by parse after its checks, so
     * sha256 is 64 lowercase hex digits and executable is already normalized.
     */
    public static final class Entry {
        private final String brandId;
        private final String target;
        private final String file;
        private final long size;
        private final String sha256;
        private final String executable;

        Entry(String brandId, String target, String file, long size, String sha256,
              String executable) {
            this.brandId = brandId;
            this.target = target;
            this.file = file;
            this.size = size;
            this.sha256 = sha256;
            this.executable = executable;
        }

        public String brandId() { return brandId; }
        public String target() { return target; }
        public String file() { return file; }
        public long size() { return size; }
        public String sha256() { return sha256; }
        public String executable() { return executable; }

        /**
         * Case-insensitive, so "RT.ZIP" counts as a zip.
         */
        public boolean zip() {
            return file.toLowerCase(Locale.ROOT).endsWith(".zip");
        }

        @Override
        public String toString() {
            return brandId + "/" + target + " " + file + " (" + size
                    + " bytes, sha256 " + sha256 + ")";
        }
    }

    private final String cliVersion;
    private final Map<String, URI> baseUrls;
    /**
     * Keyed by brand, then by target, with both levels wrapped as unmodifiable.
     */
    private final Map<String, Map<String, Entry>> entries;
    /**
     * Volatile so the unlocked first read in shipped() sees a fully built table.
     */
    private static volatile RuntimeLockTable shipped;

    private RuntimeLockTable(String cliVersion, Map<String, URI> baseUrls,
                             Map<String, Map<String, Entry>> entries) {
        this.cliVersion = cliVersion;
        this.baseUrls = baseUrls;
        this.entries = entries;
    }

    /**
     * The caller owns the returned stream and must close it, which for a JAR on disk also closes
     * the JarFile.
     */
    private static InputStream shippedResource() {
        try {
            CodeSource code = RuntimeLockTable.class.getProtectionDomain().getCodeSource();
            // Without a code source there is no container to read, so loading stops here instead
            // of searching the class path.
            if (code == null || code.getLocation() == null) {
                throw new IllegalStateException("SDK lock resource has no verifiable code source");
            }
            URL origin = code.getLocation();
            if ("file".equals(origin.getProtocol())) {
                // toRealPath resolves links, so the directory or JAR test applies to the actual
                // file.
                Path source = Paths.get(origin.toURI()).toRealPath();
                if (Files.isDirectory(source)) {
                    return Files.newInputStream(source.resolve(RESOURCE));
                }
                JarFile jar = new JarFile(source.toFile());
                JarEntry entry = jar.getJarEntry(RESOURCE);
                // The lock is used only if the same JAR also holds this class's file, which ties
                // the lock to the archive this class came from.
                if (entry != null && jar.getJarEntry(RuntimeLockTable.class.getName()
                        .replace('.', '/') + ".class") != null) {
                    try {
                        // The JarFile must stay open while its entry stream is read, so the
                        // wrapper closes it only after the stream closes.
                        return new FilterInputStream(jar.getInputStream(entry)) {
                            @Override public void close() throws IOException {
                                try { super.close(); } finally { jar.close(); }
                            }
                        };
                    } catch (IOException | RuntimeException failure) {
                        // The JarFile is closed here because no wrapper took ownership of it.
                        jar.close();
                        throw failure;
                    }
                }
                // When the JAR lacks either entry it is closed, and lookup falls through to the
                // class-resource route below.
                jar.close();
            }
            // Otherwise resolve the lock from the container that defined this class.
            return nestedResource(origin);
        } catch (IOException | URISyntaxException | SecurityException unavailable) {
            // All failures reach callers as one unchecked exception with the cause attached.
            throw new IllegalStateException("cannot read SDK lock from its code source",
                    unavailable);
        }
    }

    /**
     * Strips the class path from this class's resource URL to get its container root. For example,
     * "jar:file:/a/sdk.jar!/com/alnevio/.../RuntimeLockTable.class" gives the root
     * "jar:file:/a/sdk.jar!/".
     */
    private static InputStream nestedResource(URL origin) throws IOException {
        String className = RuntimeLockTable.class.getName().replace('.', '/') + ".class";
        // A bare name resolves in this class's own package, so the URL ends with the full class
        // path when this class was loaded from there.
        URL definedClass = RuntimeLockTable.class.getResource("RuntimeLockTable.class");
        if (definedClass == null || !definedClass.toExternalForm().endsWith(className)) {
            throw new IOException("cannot locate defining SDK class resource");
        }
        String root = definedClass.toExternalForm();
        root = root.substring(0, root.length() - className.length());
        String source = origin.toExternalForm();
        // Only local file origins or jar:file:, jar:nested: and nested: forms are accepted.
        if (!"file".equals(origin.getProtocol()) && !source.startsWith("jar:file:")
                && !source.startsWith("jar:nested:") && !source.startsWith("nested:")) {
            throw new IOException("SDK code source is not a local JAR container");
        }
        // The class root must match the origin in one of these forms. For example, origin
        // "file:/a/sdk.jar" with root "jar:file:/a/sdk.jar!/" matches the third form, and a root
        // deeper inside that file matches the last.
        boolean matches = root.equals(source.endsWith("/") ? source : source + "/")
                || (source.startsWith("jar:") && root.equals(source + "!/"))
                || root.equals("jar:" + source + "!/")
                || ("file".equals(origin.getProtocol())
                    && root.startsWith("jar:" + source + "!/"));
        if (!matches) {
            throw new IOException("SDK class resource and code source differ");
        }
        URLConnection connection = definedClass.openConnection();
        if (!(connection instanceof JarURLConnection)) {
            throw new IOException("SDK nested resource does not expose a JAR connection");
        }
        // Only the entry stream is returned, and this JarFile is not closed here.
        JarFile jar = ((JarURLConnection) connection).getJarFile();
        JarEntry entry = jar.getJarEntry(RESOURCE);
        if (entry == null) {
            throw new IOException("missing SDK lock in defining nested JAR");
        }
        return jar.getInputStream(entry);
    }

    /**
     * Double-checked locking makes only the first successful call read and parse. A failure leaves
     * the cache empty, so the next call tries again.
     */
    public static RuntimeLockTable shipped() {
        RuntimeLockTable table = shipped;
        if (table == null) {
            synchronized (RuntimeLockTable.class) {
                table = shipped;
                if (table == null) {
                    InputStream in = shippedResource();
                    if (in == null) {
                        throw new IllegalStateException("missing SDK resource " + RESOURCE);
                    }
                    try {
                        table = parse(in);
                    } catch (IOException e) {
                        throw new IllegalStateException("unreadable SDK resource " + RESOURCE, e);
                    } finally {
                        // A close failure is ignored, because by then the table is built or an
                        // exception is already on its way.
                        try { in.close(); } catch (IOException ignored) { }
                    }
                    shipped = table;
                }
            }
        }
        return table;
    }

    /**
     * Problems in the content throw IllegalStateException, and only a failed read throws
     * IOException.
     */
    public static RuntimeLockTable parse(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        // The format must be exactly "1", and a missing key fails too, because null never equals
        // "1".
        if (!"1".equals(p.getProperty("lock.format"))) {
            throw new IllegalStateException("unsupported runtime lock format: "
                    + p.getProperty("lock.format"));
        }
        // The value is trimmed and must not be blank. For example, "1.4.0+b2" passes the check
        // below and "1/2" fails it.
        String version = required(p, "cli.version");
        // The version must be a single safe token, never "." or "..".
        if (!version.matches("[0-9A-Za-z.+-]+") || ".".equals(version)
                || "..".equals(version)) {
            throw new IllegalStateException("malformed cli.version in runtime lock: " + version);
        }
        Map<String, URI> bases = new LinkedHashMap<String, URI>();
        Map<String, Map<String, Entry>> all = new LinkedHashMap<String, Map<String, Entry>>();
        // Only these two brands are read. A brand with neither key is skipped, so a table may end
        // up with no brands.
        for (String brand : new String[] { "global", "cn" }) {
            String base = p.getProperty(brand + ".base-url");
            String targets = p.getProperty(brand + ".targets");
            if (base == null && targets == null) {
                continue;
            }
            // A brand with only one of the two keys is rejected, not skipped.
            if (base == null || targets == null) {
                throw new IllegalStateException("runtime lock brand " + brand
                        + " needs both base-url and targets");
            }
            URI baseUri;
            try {
                baseUri = new URI(base.trim());
            } catch (URISyntaxException e) {
                throw new IllegalStateException("malformed " + brand + ".base-url in runtime lock", e);
            }
            // A non-null result is the reason for rejecting this base URL.
            String problem = ManagedNet.baseUrlProblem(baseUri);
            if (problem != null) {
                throw new IllegalStateException("runtime lock " + brand + ".base-url: " + problem);
            }
            bases.put(brand, baseUri);
            Map<String, Entry> byTarget = new LinkedHashMap<String, Entry>();
            // Empty pieces, as in "a,,b" or a trailing comma, are skipped. A repeated target reads
            // the same keys and replaces its earlier entry.
            for (String rawTarget : targets.split(",")) {
                String target = rawTarget.trim();
                if (target.isEmpty()) {
                    continue;
                }
                if (!target.matches("[a-z0-9-]+")) {
                    throw new IllegalStateException("malformed target id in runtime lock: " + target);
                }
                String prefix = brand + "." + target + ".";
                String file = required(p, prefix + "file");
                // The file name must be one plain token, not a hidden name or a sub-path.
                if (!file.matches("[A-Za-z0-9._-]+") || file.startsWith(".")) {
                    throw new IllegalStateException("malformed archive file name in runtime lock: " + file);
                }
                long size;
                try {
                    // Text that is not a number, or is beyond the range of long, throws
                    // NumberFormatException, which is rewrapped here. Zero and negative values are
                    // rejected next.
                    size = Long.parseLong(required(p, prefix + "size"));
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("malformed size for " + prefix + " in runtime lock", e);
                }
                if (size <= 0L) {
                    throw new IllegalStateException("non-positive size for " + prefix + " in runtime lock");
                }
                // The digest is lowercased before the hex check, so an uppercase digest is
                // accepted and stored in lowercase.
                String sha = required(p, prefix + "sha256").toLowerCase(Locale.ROOT);
                if (!sha.matches("[0-9a-f]{64}")) {
                    throw new IllegalStateException("malformed sha256 for " + prefix + " in runtime lock");
                }
                String executable = ArchiveExtractor.normalizeEntryPath(
                        required(p, prefix + "executable"));
                // A null from normalization means the path was refused.
                if (executable == null) {
                    throw new IllegalStateException("unsafe executable path for " + prefix
                            + " in runtime lock");
                }
                byTarget.put(target, new Entry(brand, target, file, size, sha, executable));
            }
            all.put(brand, Collections.unmodifiableMap(byTarget));
        }
        return new RuntimeLockTable(version, Collections.unmodifiableMap(bases),
                Collections.unmodifiableMap(all));
    }

    /**
     * Returns the trimmed value. A value that is only whitespace counts as missing.
     */
    private static String required(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("missing " + key + " in runtime lock");
        }
        return value.trim();
    }

    public String cliVersion() {
        return cliVersion;
    }

    /**
     * Null for a brand the lock did not configure.
     */
    public URI baseUrl(String brandId) {
        return baseUrls.get(brandId);
    }

    /**
     * Null when either the brand or the target is absent.
     */
    public Entry entry(String brandId, String target) {
        Map<String, Entry> byTarget = entries.get(brandId);
        return byTarget == null ? null : byTarget.get(target);
    }

    /**
     * Returns a fresh, modifiable list in lock order, or an empty list for an unknown brand.
     */
    public List<String> targets(String brandId) {
        Map<String, Entry> byTarget = entries.get(brandId);
        return byTarget == null
                ? Collections.<String>emptyList()
                : new ArrayList<String>(byTarget.keySet());
    }
}
