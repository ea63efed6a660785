/*
 * Turns an OS name, an architecture string and a filesystem root into a platform id plus a
 * readable reason, where a null id means no runtime applies. The no-argument detect supplies the
 * JVM's system properties and the real root, then keeps the answer in a static field. The
 * three-argument form reads only files under the root it is given. On Linux, detectLibc tries the
 * process memory map before searching for loader files, and hasAvx2 runs only once the host is
 * known to be x64 glibc.
 */
package com.alnevio.sdk.internal.runtime.managed;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Selects the runtime build the current JVM can execute.
 *
 * <p>On Linux the libc family is taken from the loaded libraries or, failing
 * that, from the dynamic loaders on disk; x64 glibc hosts additionally pick
 * between the AVX2 and the baseline build from {@code /proc/cpuinfo}.
 */
public final class PlatformTarget {
    /**
     * Null for unsupported platforms; supported() and toString() both depend on this.
     */
    private final String id;
    /**
     * Each branch of detect supplies a non-null reason, including the unsupported ones.
     */
    private final String reason;

    private PlatformTarget(String id, String reason) {
        this.id = id;
        this.reason = reason;
    }

    /** The lock-table key, or {@code null} when the platform is unsupported. */
    public String id() {
        return id;
    }

    public String reason() {
        return reason;
    }

    public boolean supported() {
        return id != null;
    }

    /** Detect the current process's platform (cached after first call). */
    private static volatile PlatformTarget current;

    /**
     * The volatile field publishes a finished result to other threads; two threads racing on the
     * first call may both run detection, and the later write replaces the earlier one.
     */
    public static PlatformTarget detect() {
        PlatformTarget target = current;
        if (target == null) {
            target = detect(
                    System.getProperty("os.name", ""),
                    System.getProperty("os.arch", ""),
                    Paths.get("/"));
            current = target;
        }
        return target;
    }

    /** Pure entry point for tests: every input is explicit. */
    public static PlatformTarget detect(String osName, String osArch, Path linuxRuntimeRoot) {
        // A null OS name becomes empty and ends in the unsupported-OS result.
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        String arch = normalizeArch(osArch);

        // Architecture is checked before the OS, so an unknown CPU is reported even on a supported
        // OS.
        if (arch == null) {
            return new PlatformTarget(null, "unsupported CPU architecture '" + osArch + "'");
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return new PlatformTarget("darwin-" + arch, "macOS " + arch);
        }
        if (os.contains("windows")) {
            return new PlatformTarget("windows-" + arch, "Windows " + arch);
        }
        if (os.contains("linux")) {
            // The libc family decides between the musl and the glibc builds;
            // without clear evidence for one of them no runtime is selected.
            String libc = detectLibc(linuxRuntimeRoot);
            if (libc == null) {
                return new PlatformTarget(null, "Linux libc could not be determined "
                        + "(no ld-musl-*.so.1 or ld-linux-*.so.* loader found)");
            }
            if ("musl".equals(libc)) {
                return new PlatformTarget("linux-" + arch + "-musl", "Linux " + arch + " musl");
            }
            // normalizeArch yields only x64 or arm64, so a glibc host that is not x64 falls
            // through to the arm64 result.
            if ("x64".equals(arch)) {
                Boolean avx2 = hasAvx2(linuxRuntimeRoot);
                // Unlike an unknown libc, an unreadable cpuinfo does not make the platform
                // unsupported; it falls back to the baseline id.
                if (avx2 == null) {
                    return new PlatformTarget("linux-x64-baseline",
                            "Linux x64 glibc, /proc/cpuinfo unreadable, baseline selected");
                }
                return avx2
                        ? new PlatformTarget("linux-x64", "Linux x64 glibc with AVX2")
                        : new PlatformTarget("linux-x64-baseline", "Linux x64 glibc without AVX2");
            }
            return new PlatformTarget("linux-arm64", "Linux arm64 glibc");
        }
        return new PlatformTarget(null, "unsupported operating system '" + osName + "'");
    }

    /**
     * Matching ignores case: AMD64 and x86_64 both give x64, and anything else, such as i386,
     * gives null.
     */
    static String normalizeArch(String osArch) {
        if (osArch == null) {
            return null;
        }
        switch (osArch.toLowerCase(Locale.ROOT)) {
            case "aarch64":
            case "arm64":
                return "arm64";
            case "amd64":
            case "x86_64":
            case "x64":
                return "x64";
            default:
                return null;
        }
    }

    /**
     * Memory-map evidence wins when it names exactly one family, and an ambiguous map gives null
     * without consulting the loaders. The loader search runs only when the map yields nothing. For
     * example, a root holding only lib/ld-musl-x86_64.so.1 gives musl, while finding both loader
     * kinds, or neither, gives null.
     */
    static String detectLibc(Path root) {
        String mapped = mappedLibc(root.resolve("proc/self/maps"));
        if (mapped != null) {
            return "ambiguous".equals(mapped) ? null : mapped;
        }
        Path lib = root.resolve("lib");
        boolean musl = anyMatch(lib, "ld-musl-*.so.1");
        boolean glibc = anyMatch(root.resolve("lib64"), "ld-linux-*.so.*")
                || anyMatch(lib, "ld-linux-*.so.*")
                || anyMatch(lib.resolve("x86_64-linux-gnu"), "ld-linux-*.so.*")
                || anyMatch(lib.resolve("aarch64-linux-gnu"), "ld-linux-*.so.*");
        return musl == glibc ? null : (musl ? "musl" : "glibc");
    }

    /**
     * Returns musl, glibc, the marker ambiguous, or null when the file cannot be read or names
     * neither family.
     */
    private static String mappedLibc(Path maps) {
        boolean musl = false;
        boolean glibc = false;
        try (BufferedReader reader = Files.newBufferedReader(maps, StandardCharsets.UTF_8)) {
            // At most 8192 lines are scanned; a longer file leaves the loop and counts as
            // ambiguous.
            for (int count = 0; count < 8192; count++) {
                String line = reader.readLine();
                if (line == null) {
                    return musl && glibc ? "ambiguous" : (musl ? "musl"
                            : (glibc ? "glibc" : null));
                }
                // Only the name after the last slash is tested, so pathless lines such as
                // anonymous mappings match nothing, and the deleted suffix is stripped so a
                // replaced library still counts.
                int slash = line.lastIndexOf('/');
                String name = slash < 0 ? "" : line.substring(slash + 1)
                        .replace(" (deleted)", "");
                musl |= name.startsWith("ld-musl-") || name.startsWith("libc.musl-");
                glibc |= name.equals("libc.so.6") || name.startsWith("ld-linux-");
                if (musl && glibc) {
                    return "ambiguous";
                }
            }
            return "ambiguous";
        } catch (IOException | RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * A missing directory and a listing error both count as no match, so detectLibc can probe
     * directories that may not exist.
     */
    private static boolean anyMatch(Path directory, String glob) {
        if (!Files.isDirectory(directory)) {
            return false;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, glob)) {
            return stream.iterator().hasNext();
        } catch (IOException ignored) {
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * {@code true}/{@code false} when {@code /proc/cpuinfo} is readable,
     * {@code null} when it cannot be inspected.
     */
    static Boolean hasAvx2(Path root) {
        Path cpuinfo = root.resolve("proc").resolve("cpuinfo");
        try {
            byte[] bytes = Files.readAllBytes(cpuinfo);
            String text = new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
            boolean found = false;
            // Each flags line, one per logical CPU, must list avx2; the first line without it
            // returns false.
            for (String line : text.split("\n")) {
                if (!line.startsWith("flags")) {
                    continue;
                }
                int colon = line.indexOf(':');
                String flags = colon < 0 ? "" : line.substring(colon + 1);
                boolean avx2 = false;
                for (String flag : flags.trim().split("\\s+")) {
                    if ("avx2".equals(flag)) {
                        avx2 = true;
                    }
                }
                if (!avx2) {
                    return false;
                }
                found = true;
            }
            // If cpuinfo has no flags line at all, the result is false rather than null, which
            // also selects the baseline build.
            return found;
        } catch (IOException ignored) {
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Unsupported targets print only their reason inside the parentheses.
        return id == null ? "unsupported (" + reason + ")" : id + " (" + reason + ")";
    }
}
