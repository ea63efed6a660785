package com.alnevio.sdk.internal.runtime;

import com.alnevio.sdk.CliNotFoundException;
import com.alnevio.sdk.internal.brand.BrandProfile;
import com.alnevio.sdk.internal.runtime.managed.ManagedRuntimeInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves the runtime executable launched when the caller supplies no explicit path.
 *
 * <p>For {@link Policy#DEFAULT} the search order is:
 *
 * <ol>
 *   <li>the brand-specific path environment variable;</li>
 *   <li>the SDK-managed runtime, when an installer is configured;</li>
 *   <li>the newest cached {@code runtimes/<version>/<cliName>[.exe|.com|.cmd|.bat]} directory, restricted to
 *       the installer's locked version when one is set;</li>
 *   <li>the fixed {@code ~/.local/bin/<cliName>[.exe|.com|.cmd|.bat]} user install;</li>
 *   <li>the {@code PATH} environment variable.</li>
 * </ol>
 *
 * <p>{@link Policy#HARDENED} only consults the SDK-managed runtime, with no fallbacks.
 *
 * <p>The resolver never invokes the runtime itself. Candidate files must be regular executables; on
 * Windows, executable entries in {@code PATHEXT} are also checked.
 */
public final class RuntimeResolver {

    /** Resolution policy selected by configuration. */
    public enum Policy {
        DEFAULT,
        HARDENED
    }

    /** Directory name under the brand config directory that is scanned for cached runtimes. */
    public static final String RUNTIME_CACHE_DIR = "runtimes";

    /**
     * Suffix of the brand-specific environment variable that overrides the runtime path; the full name is
     * {@code <brand environment variable prefix>PATH}.
     */
    public static final String CLI_PATH_ENV_SUFFIX = "PATH";

    private final BrandProfile brand;
    private final Map<String, String> environment;
    private final Path userHome;
    private final boolean windows;
    private final ManagedRuntimeInstaller managed;

    /**
     * @param brand selected brand profile
     * @param environment environment variables used for the lookups
     * @param userHome user's home directory used for the default runtime cache root
     */
    public RuntimeResolver(BrandProfile brand, Map<String, String> environment, Path userHome) {
        this(brand, environment, userHome, (ManagedRuntimeInstaller) null);
    }

    /**
     * @param managed prepared source for the SDK-managed runtime; {@code null} disables managed lookup and
     *     the locked-version filter on the runtime cache
     */
    public RuntimeResolver(
            BrandProfile brand,
            Map<String, String> environment,
            Path userHome,
            ManagedRuntimeInstaller managed) {
        this(
                brand,
                environment,
                userHome,
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows"),
                managed);
    }

    /** Allows the Windows lookup rules to be selected explicitly, independent of the host. */
    RuntimeResolver(BrandProfile brand, Map<String, String> environment, Path userHome, boolean windows) {
        this(brand, environment, userHome, windows, null);
    }

    RuntimeResolver(
            BrandProfile brand,
            Map<String, String> environment,
            Path userHome,
            boolean windows,
            ManagedRuntimeInstaller managed) {
        // The managed installer may be null, while the other arguments are required.
        if (brand == null) {
            throw new NullPointerException("brand");
        }
        if (environment == null) {
            throw new NullPointerException("environment");
        }
        if (userHome == null) {
            throw new NullPointerException("userHome");
        }
        this.brand = brand;
        this.environment = environment;
        this.userHome = userHome;
        this.windows = windows;
        this.managed = managed;
    }

    /** Name of the brand's path environment variable. */
    public String cliPathVariable() {
        // A prefix of FOO_ yields FOO_PATH.
        return brand.environmentVariablePrefix() + CLI_PATH_ENV_SUFFIX;
    }

    /** Filesystem location scanned for bundled runtimes: {@code ~/<config directory>/runtimes}. */
    public Path runtimeCacheDirectory() {
        return userHome.resolve(brand.configDirectoryName()).resolve(RUNTIME_CACHE_DIR);
    }

    /**
     * Resolves using {@link Policy#DEFAULT}.
     *
     * @param explicitPath path supplied by the caller, or {@code null} when no explicit path exists
     * @throws CliNotFoundException when no candidate is an executable file
     */
    public Path resolve(Path explicitPath) {
        return resolve(explicitPath, Policy.DEFAULT);
    }

    /**
     * Resolves with an explicit policy, normalizing the winning path through real path/absolute handling.
     */
    public Path resolve(Path explicitPath, Policy policy) {
        if (policy == null) {
            throw new NullPointerException("policy");
        }
        List<String> searched = new ArrayList<>();
        if (explicitPath != null) {
            // An explicit path that fails the check ends resolution here under either policy; no
            // fallback location is tried.
            if (isUsable(explicitPath)) {
                return normalize(explicitPath);
            }
            throw notFound(
                    "explicit alnevioCliPath is not an executable file: " + explicitPath,
                    Collections.singletonList("explicit path: " + explicitPath));
        }

        if (policy == Policy.DEFAULT) {
            String variable = cliPathVariable();
            String value = environmentValue(variable);
            searched.add("environment variable " + variable + (value == null ? " (unset)" : ""));
            // A blank or whitespace-only value is ignored, though it is not labelled unset.
            if (value != null && !value.trim().isEmpty()) {
                Path candidate = toPath(value.trim());
                if (candidate != null && isUsable(candidate)) {
                    return normalize(candidate);
                }
            }
        }

        if (managed != null) {
            Path installed = managed.resolve(searched);
            if (installed != null) {
                return normalize(installed);
            }
        }

        Path cacheDir = runtimeCacheDirectory();
        // A locked version can only come from the managed installer; without one, every cache
        // entry qualifies.
        String lockedVersion = managed == null ? null : managed.lockedVersion();
        searched.add("bundled runtime cache " + cacheDir
                + (lockedVersion == null ? "" : " (version " + lockedVersion + " only)"));
        // Under HARDENED the cache is named in the error message but never scanned.
        Path bundled = policy == Policy.DEFAULT ? latestBundledRuntime(cacheDir, lockedVersion) : null;
        if (bundled != null) {
            return normalize(bundled);
        }

        if (policy == Policy.DEFAULT) {
            Path userInstallDirectory = userHome.resolve(".local").resolve("bin");
            Path userInstall = executableIn(userInstallDirectory);
            searched.add("user install " + userInstallDirectory.resolve(brand.cliName()));
            if (userInstall != null) {
                return normalize(userInstall);
            }

            String pathValue = environmentValue("PATH");
            searched.add("PATH lookup of '" + brand.cliName() + "'" + (pathValue == null ? " (PATH unset)" : ""));
            if (pathValue != null) {
                // In Windows mode ';' is used as the separator whatever the host, so the explicit
                // Windows constructor behaves the same on any OS.
                for (String entry : pathValue.split(windows ? ";" : File.pathSeparator, -1)) {
                    if (entry.isEmpty()) {
                        continue;
                    }
                    Path dir = toPath(entry);
                    // Relative PATH entries are skipped, so nothing is resolved against the
                    // current working directory.
                    if (dir == null || !dir.isAbsolute()) {
                        continue;
                    }
                    Path candidate = executableIn(dir);
                    if (candidate != null) {
                        return normalize(candidate);
                    }
                }
            }
        }

        throw notFound(
                "unable to resolve the '" + brand.cliName() + "' executable (policy " + policy + ")",
                searched);
    }

    private Path latestBundledRuntime(Path cacheDir, String lockedVersion) {
        if (!Files.isDirectory(cacheDir)) {
            return null;
        }
        List<Path> entries = new ArrayList<>();
        try {
            // An I/O failure while opening or closing the listing makes the whole cache count as
            // empty.
            DirectoryStream<Path> stream = Files.newDirectoryStream(cacheDir);
            try {
                for (Path entry : stream) {
                    // The lock matches only the part before '+', so with lock 1.2.3 both 1.2.3 and
                    // 1.2.3+win-x64 qualify.
                    if (lockedVersion != null
                            && !lockedVersion.equals(versionSegment(entry.getFileName().toString()))) {
                        continue;
                    }
                    entries.add(entry);
                }
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            return null;
        }
        // Ascending order places the newest version last.
        Collections.sort(entries, new Comparator<Path>() {
            @Override
            public int compare(Path a, Path b) {
                return compareRuntimeDirectoryNames(a.getFileName().toString(), b.getFileName().toString());
            }
        });
        for (int i = entries.size() - 1; i >= 0; i--) {
            Path candidate = executableIn(entries.get(i));
            // Entries are walked from newest down, so a newer directory without a usable
            // executable falls through to an older one. Plain files in the cache are never chosen.
            if (Files.isDirectory(entries.get(i)) && candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    private static int compareRuntimeDirectoryNames(String a, String b) {
        int byVersion = compareVersions(versionSegment(a), versionSegment(b));
        if (byVersion != 0) {
            return byVersion;
        }
        // Falling back to the full name gives a total order, so 1.2.3+a sorts before 1.2.3+b and
        // the order does not depend on listing order.
        return a.compareTo(b);
    }

    private static String versionSegment(String directoryName) {
        // Build metadata after '+' is ignored when comparing versions.
        int plus = directoryName.indexOf('+');
        return plus < 0 ? directoryName : directoryName.substring(0, plus);
    }

    // SemVer ordering: valid versions sort above invalid ones, and a release above its pre-releases.
    static int compareVersions(String a, String b) {
        boolean aParseable = isValidSemVerCore(a);
        boolean bParseable = isValidSemVerCore(b);
        // Valid versions rank above invalid names, so "latest" < "0.0.1".
        if (aParseable != bParseable) return aParseable ? 1 : -1;
        // Two invalid names tie here, and the directory-name tie-break then orders them.
        if (!aParseable) return 0;
        int aDash = a.indexOf('-');
        int bDash = b.indexOf('-');
        int byCore = compareCores(aDash < 0 ? a : a.substring(0, aDash), bDash < 0 ? b : b.substring(0, bDash));
        if (byCore != 0) return byCore;
        // A release outranks its own pre-releases: 1.2.3 > 1.2.3-rc.1.
        if ((aDash < 0) != (bDash < 0)) return aDash < 0 ? 1 : -1;
        if (aDash < 0) return 0;
        return comparePreReleases(a.substring(aDash + 1), b.substring(bDash + 1));
    }

    private static int compareCores(String a, String b) {
        String[] as = a.split("\\.", -1);
        String[] bs = b.split("\\.", -1);
        // Callers pass only cores that isValidSemVerCore accepted, so each array holds exactly
        // three parts.
        for (int i = 0; i < 3; i++) {
            int c = compareNumbers(as[i], bs[i]);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int comparePreReleases(String a, String b) {
        String[] as = a.split("\\.", -1);
        String[] bs = b.split("\\.", -1);
        int shared = Math.min(as.length, bs.length);
        for (int i = 0; i < shared; i++) {
            int result = comparePreReleaseIdentifiers(as[i], bs[i]);
            if (result != 0) return result;
        }
        // When the shared identifiers are equal, the longer list wins: alpha < alpha.1.
        return Integer.compare(as.length, bs.length);
    }

    private static int comparePreReleaseIdentifiers(String a, String b) {
        boolean aNumeric = isAllDigits(a);
        boolean bNumeric = isAllDigits(b);
        // Numeric identifiers rank below alphanumeric ones: 1 < alpha.
        if (aNumeric != bNumeric) return aNumeric ? -1 : 1;
        return aNumeric ? compareNumbers(a, b) : a.compareTo(b);
    }

    private static int compareNumbers(String aDigits, String bDigits) {
        String a = stripLeadingZeros(aDigits);
        String b = stripLeadingZeros(bDigits);
        // Digit strings are compared by length, then lexically, so runs of any length are ordered
        // without parsing or overflow: 10 > 9 because it is longer.
        if (a.length() != b.length()) return a.length() < b.length() ? -1 : 1;
        return a.compareTo(b);
    }

    private static boolean isAllDigits(String value) {
        // An empty string is not counted as numeric.
        return !value.isEmpty() && leadingDigitCount(value) == value.length();
    }

    private static boolean isValidSemVerCore(String value) {
        if (value.isEmpty()) return false;
        // Only the first dash ends the core; later dashes are legal inside pre-release
        // identifiers.
        int dash = value.indexOf('-');
        String core = dash < 0 ? value : value.substring(0, dash);
        String[] parts = core.split("\\.", -1);
        if (parts.length != 3) return false;
        for (String p : parts) {
            if (p.isEmpty() || !isAllDigits(p)) return false;
            // A leading zero makes a core part invalid, so 01.2.3 is not a version.
            if (p.length() > 1 && p.charAt(0) == '0') return false;
        }
        if (dash >= 0) {
            String preRelease = value.substring(dash + 1);
            if (preRelease.isEmpty()) return false;
            for (String id : preRelease.split("\\.", -1)) {
                if (id.isEmpty() || !isValidPreReleaseId(id)) return false;
                // Only purely numeric identifiers reject leading zeros; 0a is accepted.
                if (isAllDigits(id) && id.length() > 1 && id.charAt(0) == '0') return false;
            }
        }
        return true;
    }

    private static boolean isValidPreReleaseId(String id) {
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '-')) {
                return false;
            }
        }
        return true;
    }

    private static int leadingDigitCount(String value) {
        int count = 0;
        while (count < value.length() && value.charAt(count) >= '0' && value.charAt(count) <= '9') {
            count++;
        }
        return count;
    }

    private static String stripLeadingZeros(String digits) {
        int start = 0;
        while (start < digits.length() && digits.charAt(start) == '0') start++;
        return digits.substring(start);
    }

    private static boolean isUsable(Path candidate) {
        return Files.isRegularFile(candidate) && Files.isExecutable(candidate);
    }

    /**
     * Environment lookup that mirrors Windows name semantics: on Windows the variable name is matched
     * case-insensitively (a {@code HashMap} snapshot holds {@code Path} and {@code PATH} as two distinct
     * keys, yet Windows treats them as one variable), elsewhere as an exact key.
     */
    private String environmentValue(String name) {
        if (!windows) {
            return environment.get(name);
        }
        // The first key that matches ignoring case wins; if both Path and PATH are present, map
        // iteration order decides which one.
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Looks for the runtime inside {@code directory}. On POSIX only the exact CLI name is tried. On
     * Windows the bare name is never tried; the {@code PATHEXT} entries are replayed in two passes —
     * native executables ({@code .exe}/{@code .com}) across the whole list before any {@code .cmd}/{@code .bat}
     * shim is considered — so a directory holding both a native executable and a shim prefers the
     * executable. Each extension is first tried as configured, then lower-cased.
     */
    private Path executableIn(Path directory) {
        Path bare = directory.resolve(brand.cliName());
        if (!windows) {
            // On POSIX only the bare CLI name is tried, with no extensions.
            return isUsable(bare) ? bare : null;
        }
        String extensions = environmentValue("PATHEXT");
        if (extensions == null) {
            // Used only when PATHEXT is absent; an empty PATHEXT yields no listed extensions.
            extensions = ".COM;.EXE;.BAT;.CMD";
        }
        for (int pass = 0; pass < 2; pass++) {
            for (String extension : extensions.split(";", -1)) {
                // Malformed PATHEXT entries are skipped.
                if (!extension.matches("\\.[a-zA-Z0-9]+")) {
                    continue;
                }
                boolean batch = ".cmd".equalsIgnoreCase(extension) || ".bat".equalsIgnoreCase(extension);
                boolean nativeFile = ".exe".equalsIgnoreCase(extension) || ".com".equalsIgnoreCase(extension);
                // Pass 0 considers only native files, pass 1 only batch shims.
                if (!(batch || nativeFile) || (pass == 1) != batch) {
                    continue;
                }
                Path candidate = directory.resolve(brand.cliName() + extension);
                if (isUsable(candidate)) {
                    return candidate;
                }
                // Exact case failed: retry with the lower-cased extension.
                candidate = directory.resolve(brand.cliName() + extension.toLowerCase(Locale.ROOT));
                if (isUsable(candidate)) {
                    return candidate;
                }
            }
            if (pass == 0) {
                // Native executables are tried even when PATHEXT lists no .exe entry.
                for (String extension : new String[] {".exe", ".EXE"}) {
                    Path nativeExe = directory.resolve(brand.cliName() + extension);
                    if (isUsable(nativeExe)) {
                        return nativeExe;
                    }
                }
            }
        }
        return null;
    }

    private static Path normalize(Path candidate) {
        try {
            // Symlinks are resolved when possible. If that fails, an absolute normalized path is
            // returned, so this method never throws an IOException.
            return candidate.toRealPath();
        } catch (IOException e) {
            return candidate.toAbsolutePath().normalize();
        }
    }

    private static Path toPath(String value) {
        try {
            // Malformed strings throw at runtime here; null tells callers to skip the value.
            return Paths.get(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Produces "<reason>; searched locations: [a, b]", listing every location recorded before the
     * failure.
     */
    private static CliNotFoundException notFound(String reason, List<String> searched) {
        StringBuilder message = new StringBuilder(reason);
        message.append("; searched locations: [");
        for (int i = 0; i < searched.size(); i++) {
            if (i > 0) {
                message.append(", ");
            }
            message.append(searched.get(i));
        }
        message.append(']');
        return new CliNotFoundException(message.toString());
    }
}
