package com.alnevio.sdk.internal.runtime;

import com.alnevio.sdk.AlnevioException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * JDK-8-buildable native launch layer. On POSIX the child is created in a new session and process group
 * via a {@code setsid} wrapper, so group-wide graceful close, timeout and forced escalation can be
 * delivered to the direct child and its descendants through the system {@code kill} utility.
 * On Windows the launcher keeps a conservative Java-8-compatible baseline: the child starts normally and
 * Job Object assignment is reported as DEFERRED rather than pretending it succeeded.
 * The executable is exec'd directly with raw arguments; Windows batch-file CLIs are refused when an
 * argument would be re-parsed by {@code cmd.exe}.
 */
public final class NativeLauncher {
    private final boolean unix;
    private final String setsidPath;
    private final String diagnostic;
    private final SignalDispatcher signalDispatcher;
    private final ProcessStarter processStarter;

    /** Resolves Java 9's non-static {@code Process.pid()} once. */
    private static final class PidAccess {
        final Method method;
        final boolean legacy;

        PidAccess() {
            Method found = null;
            boolean missing = false;
            try {
                found = Process.class.getMethod("pid");
            } catch (NoSuchMethodException expected) {
                missing = true;
            } catch (SecurityException | LinkageError optional) {
                // Treat unavailable reflection like an unknown PID: process-group operations degrade without
                // impacting launch, reads, close, or timeout semantics.
            }
            method = found;
            legacy = missing;
        }
    }

    private static final PidAccess PID_ACCESS = new PidAccess();

    /** Java-8-compatible descendant access resolved once. */
    private static final class TreeAccess {
        final Method descendants;
        final Method destroyForcibly;
        final Method isAlive;

        TreeAccess() {
            Method list = null, kill = null, alive = null;
            try {
                Class<?> handle = Class.forName("java.lang.ProcessHandle");
                list = Process.class.getMethod("descendants");
                kill = handle.getMethod("destroyForcibly");
                alive = handle.getMethod("isAlive");
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | LinkageError optional) {
                list = null;
            }
            descendants = list;
            destroyForcibly = list == null ? null : kill;
            isAlive = list == null ? null : alive;
        }
    }

    private static final TreeAccess TREE_ACCESS = new TreeAccess();

    private static final String BATCH_METACHARACTERS = "\"%!^&|<>\r\n\u0000";

    /** Descendant enumeration outcome: the number selected, plus a diagnostic when any could not be
     * listed or terminated. {@code null} from {@link #killDescendants(Process, Runnable)} means the API
     * is unavailable on this JRE. */
    static final class DescendantKill {
        final int requested;
        final String failure;

        DescendantKill(int requested, String failure) {
            this.requested = requested;
            this.failure = failure;
        }
    }

    public NativeLauncher() { this(System.getProperty("os.name", ""), System.getenv("PATH")); }

    public NativeLauncher(String osName, String path) {
        this(!osName.toLowerCase(Locale.ROOT).contains("windows"),
             !osName.toLowerCase(Locale.ROOT).contains("windows") ? findSetsid(path) : null,
             NativeLauncher::dispatchSignal);
    }

    NativeLauncher(boolean unix, String setsidPath, SignalDispatcher signalDispatcher) {
        this(unix, setsidPath, signalDispatcher, ProcessBuilder::start);
    }

    NativeLauncher(boolean unix, String setsidPath, SignalDispatcher signalDispatcher,
                   ProcessStarter processStarter) {
        this.unix = unix;
        this.setsidPath = unix ? setsidPath : null;
        this.signalDispatcher = signalDispatcher;
        this.processStarter = processStarter;
        if (!unix) {
            diagnostic = "windows: Job Object launcher is DEFERRED;"
                + (TREE_ACCESS.descendants != null
                    ? " descendants are terminated best-effort only when close escalates"
                    : " best-effort child cleanup only");
        } else if (setsidPath == null) {
            diagnostic = "setsid not found in system directories (typical on macOS); launching without a "
                + "dedicated process group - process-tree kill degrades to best-effort";
        } else {
            diagnostic = null;
        }
    }

    /** True when the child is launched in its own process group via {@code setsid}. */
    public boolean usesProcessGroup() { return setsidPath != null; }

    /** Human-readable diagnostic for degraded process-tree management, or {@code null} if clean. */
    public String degradationDiagnostic() { return diagnostic; }

    /** Per-process form consulted at supervision time. A child without an accessible PID cannot be
     * signalled as a group, even when {@code setsid} launched successfully. */
    public String degradationDiagnostic(Process process) {
        if (diagnostic != null) return diagnostic;
        return pidOf(process) > 0 ? null
            : "child PID is unavailable; process-group signalling degrades to direct-child cleanup only";
    }

    /** Starts the child described by the plan. */
    public Process launch(LaunchPlan plan) throws IOException {
        if (plan == null) throw new NullPointerException("plan");
        List<String> command = new ArrayList<>();
        if (setsidPath != null) {
            command.add(setsidPath);
        }
        command.addAll(plan.command());
        checkBatchCommand(!unix, plan.executable().toString(), plan.arguments());
        ProcessBuilder builder = new ProcessBuilder(command);
        // Validate the complete effective environment before a child process ever exists.
        EnvironmentValidation.validate(plan.environment());
        // The child environment is exactly the plan's resolved set, so the inherited copy is replaced
        // wholesale and no parent entries remain behind.
        Map<String, String> environment = builder.environment();
        environment.clear();
        environment.putAll(plan.environment());
        if (plan.workingDirectory() != null) {
            builder.directory(plan.workingDirectory().toFile());
        }
        return processStarter.start(builder);
    }

    /**
     * Rejects launch vectors that would be re-parsed by {@code cmd.exe}. Java/Windows command-line quoting
     * protects the target executable's {@code CommandLineToArgvW} parsing, not the additional {@code cmd.exe}
     * parsing and expansion that happens before the batch file's arguments are delivered. A batch executable
     * is therefore refused whenever its path or an argument contains a character {@code cmd.exe} would
     * interpret; operators must configure the native {@code .exe} CLI instead. The diagnostic names only the
     * position of the offending argument, never its content.
     */
    static void checkBatchCommand(boolean windows, String executable, List<String> arguments) {
        if (!windows || !isBatchFile(executable)) return;
        String offender = null;
        if (hasBatchMetacharacter(executable)) {
            offender = "the executable path";
        } else {
            for (int i = 0; i < arguments.size() && offender == null; i++) {
                String argument = arguments.get(i);
                // The diagnostic attributes any match to the concrete argument and, for `--option value`
                // forms, the preceding option, so an operator can tell which selector tripped setup.
                if (hasBatchMetacharacter(argument) || argument.indexOf('(') >= 0 || argument.indexOf(')') >= 0) {
                    offender = "argument " + (i + 1);
                    String preceding = i > 0 ? arguments.get(i - 1) : null;
                    if (!argument.startsWith("-") && preceding != null && preceding.matches("--[a-z][a-z0-9-]*")) {
                        offender = offender + " (value of " + preceding + ")";
                    }
                }
            }
        }
        if (offender == null) return;
        throw new AlnevioException("CLI_START_FAILED",
            "refusing to launch a Windows batch-file CLI (.bat/.cmd): " + offender
                + " contains a character cmd.exe would interpret (" + "\" % ! ^ & | < > ( ) CR LF NUL"
                + "); point alnevioCliPath at the native CLI executable (.exe)",
            false);
    }

    private static boolean isBatchFile(String executable) {
        // Windows itself ignores trailing dots and spaces ("launcher.cmd." is the batch file
        // "launcher.cmd"), so the batch-type decision must see through decorations that would
        // otherwise dodge both this diagnosis and every later launch attempt.
        int end = executable.length();
        while (end > 0 && (executable.charAt(end - 1) == '.' || executable.charAt(end - 1) == ' ')) end--;
        String name = executable.substring(0, end).toLowerCase(Locale.ROOT);
        return name.endsWith(".bat") || name.endsWith(".cmd");
    }

    private static boolean hasBatchMetacharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (BATCH_METACHARACTERS.indexOf(value.charAt(i)) >= 0) return true;
        }
        return false;
    }

    /** Delivers SIGTERM ({@code force=false}) or SIGKILL ({@code force=true}) to the whole process
     * group. No-op (returns {@code false}) when degraded to best-effort or the PID is unavailable. */
    public boolean killProcessGroup(Process process, boolean force) {
        if (process == null || !unix || setsidPath == null) return false;
        long pid = pidOf(process);
        // The process group is the setsid child's PID (its leader); never signal PID <= 1 or an unknown PID.
        if (pid <= 1) return false;
        try {
            return signalDispatcher.dispatch(pid, force);
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Preserve the interrupt for the downstream close path rather than swallowing it here.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** True when descendants can be terminated in the current close attempt (JDK 9+ on Windows). */
    public boolean terminatesDescendants() {
        return !unix && TREE_ACCESS.descendants != null;
    }

    /**
     * Best-effort Windows cleanup of processes rooted at the direct child. All descendants are listed
     * first; the callback runs exactly once after listing and before any termination. Returns
     * {@code null} when the API is absent so the caller can report a precise degradation. Listing or
     * termination failures are summarized in the result; only non-linkage VM errors escape.
     */
    DescendantKill killDescendants(Process process, Runnable preTerminateCallback) {
        if (!terminatesDescendants() || process == null) {
            preTerminateCallback.run();
            return null;
        }
        List<Object> selected = new ArrayList<>();
        try {
            try {
                Iterator<?> tree = ((Stream<?>) TREE_ACCESS.descendants.invoke(process)).iterator();
                while (tree.hasNext()) {
                    selected.add(tree.next());
                }
            } finally {
                preTerminateCallback.run();
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof UnsupportedOperationException) {
                return null;
            }
            if (cause instanceof Error && !(cause instanceof LinkageError)) throw (Error) cause;
            return new DescendantKill(0, "descendant processes could not be listed");
        } catch (IllegalAccessException | RuntimeException e) {
            return new DescendantKill(0, "descendant processes could not be listed");
        }
        int refused = 0;
        for (Object descendant : selected) {
            try {
                boolean terminated = (Boolean) TREE_ACCESS.destroyForcibly.invoke(descendant);
                // A descendant may have exited between listing and this request; only one still alive
                // after a refused request counts as a failure.
                if (!terminated && (Boolean) TREE_ACCESS.isAlive.invoke(descendant)) refused++;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Error && !(cause instanceof LinkageError)) throw (Error) cause;
                refused++;
            } catch (IllegalAccessException | RuntimeException ignored) {
                refused++;
            }
        }
        return new DescendantKill(selected.size(), refused == 0 ? null
            : refused + " of " + selected.size() + " descendant processes could not be terminated");
    }

    /** Signals the entire process group via the system {@code kill}; returns {@code false} when unavailable. */
    static boolean dispatchSignal(long pid, boolean force) throws IOException, InterruptedException {
        return dispatchSignal(pid, force, ProcessBuilder::start);
    }

    static boolean dispatchSignal(long pid, boolean force, ProcessStarter starter)
            throws IOException, InterruptedException {
        if (pid <= 1) return false;
        String executable = systemExecutable("kill");
        if (executable == null) return false;
        ProcessBuilder builder = new ProcessBuilder(executable, force ? "-KILL" : "-TERM", "--", "-" + pid);
        builder.environment().clear();
        Process kill = starter.start(builder);
        return kill.waitFor() == 0;
    }

    /** Best-effort PID accessor across Java 8 (private field) and Java 9+ ({@code pid()}). */
    public long pidOf(Process process) { return pidOf(process, PID_ACCESS.method, PID_ACCESS.legacy); }

    static long pidOf(Process process, Method publicPid, boolean legacy) {
        if (process == null) return -1L;
        try {
            if (publicPid != null) {
                long value = (Long) publicPid.invoke(process);
                return value > 0 ? value : -1L;
            }
            if (!legacy) return -1L;
            // Java 8 process implementations keep the PID in a private field named "pid".
            Field pid = process.getClass().getDeclaredField("pid");
            pid.setAccessible(true);
            long value = pid.getLong(process);
            return value > 0 ? value : -1L;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Serious VM errors propagate; a LinkageError is treated as an unknown PID.
            if (cause instanceof Error && !(cause instanceof LinkageError)) throw (Error) cause;
            return -1L; // degraded: unknown PID cannot address a group
        } catch (Exception e) {
            return -1L; // degraded: unknown PID cannot address a group
        } catch (Error e) {
            if (e instanceof LinkageError) return -1L;
            throw e;
        }
    }

    private static String findSetsid(String path) { return systemExecutable("setsid"); }

    /** Resolves a POSIX utility from fixed absolute roots, independently of inherited PATH. */
    static String systemExecutable(String name) {
        for (String directory : new String[] {"/usr/bin", "/bin"}) {
            String candidate = directory + "/" + name;
            File file = new File(candidate);
            if (file.isFile() && file.canExecute()) return candidate;
        }
        return null;
    }

    interface SignalDispatcher { boolean dispatch(long pid, boolean force) throws IOException, InterruptedException; }

    interface ProcessStarter { Process start(ProcessBuilder builder) throws IOException; }
}
