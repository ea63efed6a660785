/*
 * Command-line entry point that parses options into ManagedRuntimeOptions and builds a
 * ManagedRuntimeInstaller for the detected platform. It then performs one action: pruning the
 * cache, printing the download URL, or installing and printing the executable path. run returns
 * the exit code, 0 on success and 1 on any error. main passes that code to System.exit, so run can
 * be called with other streams without ending the JVM.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.internal.brand.GeneratedBrandProfile;
import com.alnevio.sdk.internal.runtime.managed.ManagedRuntimeInstaller;
import com.alnevio.sdk.internal.runtime.managed.PlatformTarget;
import com.alnevio.sdk.internal.runtime.managed.RuntimeLockTable;

import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Explicit Managed Runtime installer CLI.
 */
public final class RuntimeInstaller {
    private RuntimeInstaller() {}

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        ManagedRuntimeOptions.Builder options = ManagedRuntimeOptions.builder();
        boolean prune = false;
        boolean printUrl = false;
        try {
            // Options are handled left to right; options that take a value advance i with ++i so
            // the value is not parsed as an option.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if ("--cache-dir".equals(arg)) {
                    options.cacheDirectory(Paths.get(value(args, ++i, arg)));
                } else if ("--base-url".equals(arg)) {
                    options.baseUrl(URI.create(value(args, ++i, arg)));
                } else if ("--local-archive".equals(arg)) {
                    options.localArchive(Paths.get(value(args, ++i, arg)));
                } else if ("--no-download".equals(arg)) {
                    options.downloadPolicy(ManagedRuntimeOptions.DownloadPolicy.DISALLOW);
                } else if ("--prune".equals(arg)) {
                    prune = true;
                } else if ("--print-url".equals(arg)) {
                    printUrl = true;
                } else if ("--help".equals(arg) || "-h".equals(arg)) {
                    // --help returns 0 at once, so options after it are never parsed and nothing
                    // is installed.
                    usage(out);
                    return 0;
                } else {
                    throw new IllegalArgumentException("unknown option " + arg);
                }
            }
            ManagedRuntimeInstaller installer = new ManagedRuntimeInstaller(
                    GeneratedBrandProfile.INSTANCE, RuntimeLockTable.shipped(),
                    options.build(), System.getenv(), Paths.get(System.getProperty("user.home")),
                    PlatformTarget.detect(), (type, detail) -> err.println(type + ": " + detail), null);
            // With both --prune and --print-url, printing wins and nothing is pruned; pruning
            // alone runs before the unsupportedReason check, so it works even on an unsupported
            // platform.
            if (prune && !printUrl) {
                out.println("removed " + installer.prune() + " runtime directories under "
                        + installer.cacheRoot());
                return 0;
            }
            if (installer.unsupportedReason() != null) {
                err.println("no managed runtime: " + installer.unsupportedReason());
                return 1;
            }
            if (printUrl) {
                out.println(installer.downloadUrl());
                return 0;
            }
            Path executable = installer.install();
            out.println(executable);
            return 0;
        } catch (IllegalArgumentException e) {
            err.println(e.getMessage());
            usage(err);
            return 1;
        } catch (RuntimeException e) {
            err.println(e.getMessage());
            return 1;
        }
    }

    private static String value(String[] args, int index, String option) {
        // Rejects a missing value or one that matches a known option, so "--cache-dir --prune" is
        // an error rather than a cache directory named --prune, while "./--prune" is accepted.
        if (index >= args.length || isOption(args[index])) {
            throw new IllegalArgumentException(option + " requires a value (use ./ for a path named like an option)");
        }
        return args[index];
    }

    private static boolean isOption(String value) {
        return "--cache-dir".equals(value) || "--base-url".equals(value)
                || "--local-archive".equals(value) || "--no-download".equals(value)
                || "--prune".equals(value) || "--print-url".equals(value)
                || "--help".equals(value) || "-h".equals(value);
    }

    private static void usage(PrintStream stream) {
        stream.println("usage: java -cp alnevio-agent-sdk.jar "
                + "com.alnevio.sdk.RuntimeInstaller [--cache-dir <dir>] [--base-url <url>] "
                + "[--local-archive < file>] [--no-download] [--prune] [--print-url]");
    }
}
