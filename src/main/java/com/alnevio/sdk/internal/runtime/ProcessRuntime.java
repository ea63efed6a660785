package com.alnevio.sdk.internal.runtime;

import com.alnevio.sdk.AuthenticationException;
import com.alnevio.sdk.CliNotFoundException;
import com.alnevio.sdk.CliProcessException;
import com.alnevio.sdk.AlnevioException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Supervises a launched CLI process.
 */
public final class ProcessRuntime {
    /** Arguments every launch starts with; additional arguments are appended after them. */
    public static final List<String> BASELINE_ARGS = Collections.unmodifiableList(Arrays.asList(
            "--print", "--input-format=stream-json", "--output-format=stream-json"));

    /** Environment variable identifying the SDK to the CLI process. */
    public static final String SDK_ENTRYPOINT_ENV = "ALNEVIO_AGENT_SDK_ENTRYPOINT";
    public static final String SDK_ENTRYPOINT_VALUE = "sdk-java";

    public static List<String> arguments(List<String> additional) {
        List<String> args = new ArrayList<>(BASELINE_ARGS);
        // A null list adds nothing. The result is always a new mutable list.
        if (additional != null) args.addAll(additional);
        return args;
    }

    public static final int EXIT_CODE_AUTH_FATAL = 41;

    /** Deadline settings for process termination, stderr tailing, and grace periods. */
    public static final class Settings {
        // Time allowed for the CLI to exit on its own after stdin is closed.
        private long closeGraceMs = 5_000;
        /**
         * Bounds each stage after the grace: the wait after destroy and the wait after the forced
         * kill.
         */
        private long killGraceMs = 3_000;
        /**
         * Budget for the retained stderr tail, also used to bound single lines.
         */
        private int stderrTailBytes = 16 * 1024;

        /**
         * Creates defaults: five seconds for cooperative stdin-EOF shutdown and three seconds
         * for each subsequent termination stage.
         */
        public Settings() {}

        /**
         * No validation is done. A zero or negative value makes the timed waits return at once.
         */
        public Settings closeGraceMs(long millis) { closeGraceMs = millis; return this; }

        /** Returns the cooperative stdin-EOF wait in milliseconds. Zero escalates immediately. */
        public long closeGraceMs() { return closeGraceMs; }
        public Settings killGraceMs(long millis) { killGraceMs = millis; return this; }
        /**
         * Sets redacted stderr retention in serialized UTF-8 bytes (including separators). A single
         * diagnostic line over this bound is truncated and ends with a truncation marker.
         */
        public Settings stderrTailBytes(int bytes) { stderrTailBytes = bytes; return this; }

        /** Starts the lifecycle threads. */
        Consumer<Thread> lifecycleStarter = Thread::start;
    }

    private final Process process;
    private final NativeLauncher launcher;
    private final SecretMaterializer secrets;
    private final Settings settings;
    private final Consumer<String> degradationListener;
    private final Deque<String> stderrLines = new ArrayDeque<>();
    /**
     * Sum over retained lines of UTF-8 length plus one separator byte, guarded by stderrLines.
     */
    private int stderrBytes;
    private final CountDownLatch exited = new CountDownLatch(1);
    private final CountDownLatch exitStatusReady = new CountDownLatch(1);
    /** Set when lifecycle startup fails; further stderr lines are no longer retained. */
    private boolean suppressStderr;
    private final Thread stderrThread;
    private final Thread waiterThread;
    private volatile ExitStatus exitStatus;
    private volatile AlnevioException failure;
    private volatile boolean closeRequested;
    private static final class ExitStatus {
        final int code;
        final AlnevioException authenticationFailure;
        final AlnevioException exitFailure;
        ExitStatus(int code, boolean closeRequested) {
            this.code = code;
            // Exit code 41 is always an authentication failure, even after a requested close.
            authenticationFailure = code == EXIT_CODE_AUTH_FATAL
                    ? new AuthenticationException("CLI_AUTH_FATAL","CLI exited with authentication-fatal exit code " + code, null)
                    : null;
            // closeRequested is read when the status is first published, so a nonzero exit after
            // close() has begun is not a failure. Example: code 1 with close requested gives no
            // exitFailure, while code 41 still gives the authentication failure.
            exitFailure = authenticationFailure != null ? authenticationFailure
                    : code != 0 && !closeRequested
                            ? new CliProcessException("CLI process exited with code " + code, code, "")
                            : null;
        }
    }
    /**
     * Synchronized because close helpers add entries concurrently.
     */
    private final List<String> closeEscalations = Collections.synchronizedList(new ArrayList<>());
    private final Object closeLock = new Object();
    private boolean closed;
    /**
     * Guards every secret-lifecycle flag below and the stderr hook.
     */
    private final Object secretLifecycleLock = new Object();
    private boolean terminalReached;
    private boolean stderrDrained;
    private boolean stdoutConsumed;
    private boolean secretLifecycleComplete;
    private boolean secretLifecycleWorkerRunning;
    /**
     * Set by every completeSecretLifecycle() call under the lock; the worker consumes it with
     * one loop iteration, so a request arriving while the worker runs is never lost.
     */
    private boolean secretLifecycleDirty;
    /** Thread running the secret cleanup; close() joins it within its deadline. */
    private Thread secretLifecycleWorker;
    /**
     * Set only after cleanup() returns, whereas secretLifecycleComplete claims the cleanup before
     * it runs.
     */
    private boolean secretCleanupComplete;
    private boolean stderrHookInvoked;
    private Runnable onStderrTerminated;
    static final String TRUNCATION_MARKER = "...[truncated]";

    public static ProcessRuntime start(
            LaunchPlan plan, NativeLauncher launcher, SecretMaterializer secrets, Settings settings) {
        return start(plan, launcher, secrets, settings, null);
    }

    public static ProcessRuntime start(
            LaunchPlan plan,
            NativeLauncher launcher,
            SecretMaterializer secrets,
            Settings settings,
            Consumer<String> degradationListener) {
        return start(plan, launcher, secrets, settings, degradationListener, false);
    }

    public static ProcessRuntime start(
            LaunchPlan plan,
            NativeLauncher launcher,
            SecretMaterializer secrets,
            Settings settings,
            Consumer<String> degradationListener,
            boolean awaitStdoutConsumer) {
        return start(plan, launcher, secrets, settings, degradationListener, awaitStdoutConsumer, null);
    }

    public static ProcessRuntime start(
            LaunchPlan plan,
            NativeLauncher launcher,
            SecretMaterializer secrets,
            Settings settings,
            Consumer<String> degradationListener,
            boolean awaitStdoutConsumer,
            Runnable afterSecretCleanup) {
        if (plan == null) throw new NullPointerException("plan");
        if (launcher == null) throw new NullPointerException("launcher");
        Process process;
        try {
            process = launcher.launch(plan);
        } catch (IOException e) {
            try {
                // A native ENOENT with the executable absent is reported as a missing CLI.
                if (isMissingExecutable(e, plan))
                    throw new CliNotFoundException("failed to start the CLI process: executable not found", e);
                throw new AlnevioException("CLI_START_FAILED", "failed to start the CLI process", false, e);
            } finally { cleanupFailedLaunch(secrets, afterSecretCleanup); }
        } catch (RuntimeException e) {
            try {
                // SDK exceptions pass through unchanged; other runtime failures are wrapped.
                if (e instanceof AlnevioException) throw e;
                throw new AlnevioException("CLI_START_FAILED", "failed to start the CLI process", false, e);
            } finally { cleanupFailedLaunch(secrets, afterSecretCleanup); }
        } catch (Error launchFailure) {
            // Errors during launch are also reported as a start failure.
            try {
                throw new AlnevioException("CLI_START_FAILED", "failed to start the CLI process", false, launchFailure);
            } finally { cleanupFailedLaunch(secrets, afterSecretCleanup); }
        }
        ProcessRuntime runtime = null;
        try {
            // A native process already exists here; any setup failure must reclaim it.
            runtime = new ProcessRuntime(process, launcher, secrets, settings == null ? new Settings() : settings,
                    degradationListener, awaitStdoutConsumer);
            // Register the cleanup observer before the lifecycle threads start.
            runtime.setOnStderrTerminated(afterSecretCleanup);
            runtime.startLifecycle();
            return runtime;
        } catch (RuntimeException | Error constructionFailure) {
            // Reclamation runs on its own thread, so the original failure is rethrown without
            // waiting for the process to die.
            reclaimFailedStart(process, secrets, runtime, afterSecretCleanup);
            throw constructionFailure;
        }
    }

    /**
     * Treats a launch failure as a missing executable only when the native cause reports
     * error 2 and the executable is absent while the working directory (if any) exists.
     */
    static boolean isMissingExecutable(IOException failure, LaunchPlan plan) {
        Throwable nativeCause = failure.getCause();
        // Only the cause's message is examined, never the outer exception's.
        if (!(nativeCause instanceof IOException) || nativeCause.getMessage() == null
                || !(nativeCause.getMessage().startsWith("error=2,")
                        || nativeCause.getMessage().startsWith("CreateProcess error=2,"))) return false;
        try {
            // A missing working directory can also produce error 2, so that case stays a generic
            // start failure.
            return Files.notExists(plan.executable())
                    && (plan.workingDirectory() == null
                            || Files.isDirectory(plan.workingDirectory()));
        } catch (SecurityException denied) {
            return false;
        }
    }

    private ProcessRuntime(
            Process process, NativeLauncher launcher, SecretMaterializer secrets, Settings settings,
            Consumer<String> degradationListener, boolean awaitStdoutConsumer) {
        this.process = process;
        this.launcher = launcher;
        this.secrets = secrets;
        this.settings = settings;
        this.degradationListener = degradationListener;
        // Unless the caller reports stdout consumption, stdout counts as consumed from the start.
        this.stdoutConsumed = !awaitStdoutConsumer;
        this.stderrThread = new Thread(new Runnable() { public void run() { drainStderr(); } }, "alnevio-cli-stderr");
        // As daemon threads, these never keep the JVM alive when a runtime is left unclosed.
        this.stderrThread.setDaemon(true);
        this.waiterThread = new Thread(new Runnable() { public void run() { awaitProcessExit(); } }, "alnevio-cli-waiter");
        this.waiterThread.setDaemon(true);
    }
    /** Starts lifecycle observers only after the whole runtime exists. */
    private void startLifecycle() {
        try {
            settings.lifecycleStarter.accept(stderrThread);
            settings.lifecycleStarter.accept(waiterThread);
            // Launcher degradation diagnostics are best-effort and reported to the listener.
            reportDegradation(launcher.degradationDiagnostic(process));
        } catch (RuntimeException | Error failure) {
            // Stop retaining stderr once startup has failed.
            synchronized (stderrLines) { suppressStderr = true; }
            throw failure;
        }
    }

    private static void cleanupFailedLaunch(SecretMaterializer secrets, Runnable afterSecretCleanup) {
        // The hook runs after cleanup(), even if cleanup() throws.
        try { if (secrets != null) secrets.cleanup(); }
        finally { if (afterSecretCleanup != null) afterSecretCleanup.run(); }
    }

    /** Background reclamation for construction/startup failures after a process already exists. */
    private static void reclaimFailedStart(
            final Process process, final SecretMaterializer secrets, final ProcessRuntime runtime,
            final Runnable afterSecretCleanup) {
        try {
            final Thread reaper = new Thread(new Runnable() {
                public void run() {
                    boolean interrupted = false;
                    try {
                        try { process.destroyForcibly(); }
                        catch (RuntimeException | Error ignored) {
                            // Reclamation continues even if the kill request fails.
                        }
                        for (;;) {
                            // Interrupts are recorded and the wait is retried, so the process is
                            // always reaped. The interrupt flag is restored at the end.
                            try { process.waitFor(); break; }
                            catch (InterruptedException e) { interrupted = true; }
                        }
                        if (runtime != null) {
                            // Marking terminal first lets payload files be deleted while the joins
                            // below are still pending.
                            synchronized (runtime.secretLifecycleLock) { runtime.terminalReached = true; }
                            runtime.completeSecretLifecycle();
                            for (;;) {
                                // Joining a thread that never started returns at once, so these
                                // loops also end when startup failed before the threads ran.
                                try { runtime.stderrThread.join(); break; }
                                catch (InterruptedException e) { interrupted = true; }
                            }
                            for (;;) {
                                try { runtime.waiterThread.join(); break; }
                                catch (InterruptedException e) { interrupted = true; }
                            }
                            // The runtime's own lifecycle runs the secret cleanup and its hook.
                            runtime.stdoutConsumed();
                            // Drain and consumption are forced here because the lifecycle threads
                            // may never have started. Without this, full cleanup and its hook
                            // would never run.
                            synchronized (runtime.secretLifecycleLock) {
                                runtime.terminalReached = true;
                                runtime.stderrDrained = true;
                            }
                            runtime.completeSecretLifecycle();
                        } else {
                            // Without a runtime, secrets are cleaned and the hook is run directly,
                            // the same as for a failed launch.
                            cleanupFailedLaunch(secrets, afterSecretCleanup);
                        }
                    } finally {
                        if (interrupted) Thread.currentThread().interrupt();
                    }
                }
            }, "alnevio-cli-failed-start-reaper");
            reaper.setDaemon(true);
            reaper.start();
        } catch (RuntimeException | Error startupFailure) {
            // A failed reaper must never replace the start failure.
        }
    }

    public OutputStream stdin() { return process.getOutputStream(); }

    public InputStream stdout() { return process.getInputStream(); }

    public void stdoutConsumed() {
        // When awaitStdoutConsumer was true, this call is required; until then, full secret
        // cleanup and its hook stay pending.
        synchronized (secretLifecycleLock) { stdoutConsumed = true; }
        completeSecretLifecycle();
    }

    public String stderrTail() {
        synchronized (stderrLines) {
            // Empty when nothing was retained, including after startup suppressed stderr.
            if (stderrLines.isEmpty()) return "";
            StringBuilder tail = new StringBuilder(stderrBytes);
            for (String line : stderrLines) {
                if (tail.length() > 0) tail.append('\n');
                tail.append(line);
            }
            return tail.toString();
        }
    }

    public boolean isAlive() { return process.isAlive(); }
    public Integer exitCode() { ExitStatus status = observedExitStatus(); return status == null ? null : status.code; }
    public AlnevioException failure() {
        ExitStatus status = observedExitStatus();
        // The authentication failure outranks the detailed failure, which the waiter never sets
        // for code 41.
        if (status != null && status.authenticationFailure != null) return status.authenticationFailure;
        AlnevioException detailed = failure;
        if (detailed != null) return detailed;
        // The waiter may not have recorded its detailed failure yet; derive it from the
        // process exit value instead of waiting for it.
        return status != null && status.exitFailure != null
                ? new CliProcessException("CLI process exited with code " + status.code, status.code, stderrTail())
                : null;
    }
    public boolean awaitExit(long millis) throws InterruptedException {
        long started = System.nanoTime();
        // exitStatusReady opens as soon as the code is known. exited opens later, after the stderr
        // join and the detailed failure.
        if (!exitStatusReady.await(millis, TimeUnit.MILLISECONDS)) return false;
        // An authentication exit returns without the stderr wait, because failure() reports it
        // from the status alone.
        if (exitStatus.authenticationFailure != null) return true;
        // One deadline covers both waits. Example: millis 1000 with 300 ms spent on the first wait
        // leaves 700 ms for the second, and never less than zero.
        long remaining = Math.max(0L, TimeUnit.MILLISECONDS.toNanos(millis)
                - (System.nanoTime() - started));
        return exited.await(remaining, TimeUnit.NANOSECONDS);
    }

    private ExitStatus observedExitStatus() {
        // Non-blocking: publishes the exit status itself if the process has already exited.
        ExitStatus status = exitStatus;
        if (status == null) {
            try {
                // exitValue() throws while the process runs, so this never blocks.
                publishExitStatus(process.exitValue());
                status = exitStatus;
            } catch (IllegalThreadStateException stillRunning) {
                // The process is still running.
            }
        }
        return status;
    }

    /**
     * The first publication wins. The waiter and observedExitStatus() may both get here, and both
     * carry the same exit code.
     */
    private synchronized void publishExitStatus(int code) {
        if (exitStatus == null) {
            exitStatus = new ExitStatus(code, closeRequested);
            exitStatusReady.countDown(); // RELEASE only after the terminal object is complete
        }
    }

    /** Returns the grace/termination stages entered by {@link #close()}. */
    public List<String> closeEscalations() { return new ArrayList<>(closeEscalations); }

    /** Closes stdin, awaits the configured grace, then escalates best-effort. */
    public void close() { close(false); }

    /** Closes the process, optionally skipping the grace wait. */
    public void close(boolean skipGrace) { close(skipGrace, settings.closeGraceMs); }

    /**
     * Closes with one concrete grace value and escalates to destroy and forced kill as needed.
     * Returns whether the process is no longer alive.
     */
    public boolean close(boolean skipGrace, long graceMs) {
        synchronized (closeLock) {
            // Only the first call escalates; later calls return true at once.
            if (closed) return true;
            closed = true;
        }
        // A nonzero exit after a requested close is not reported as a failure.
        closeRequested = true;
        try {
            // Each potentially blocking operation runs on a helper thread so close stays bounded.
            if (process.isAlive()) {
                if (skipGrace) closeEscalations.add("graceSkipped");
                else {
                    closeEscalations.add("grace");
                    // stdin is closed on a helper so a blocked pipe cannot stall close. The EOF it
                    // sends is what the grace period waits on.
                    startCloseTask("stdinClose", new Runnable() { public void run() { closeStdinQuietly(); } });
                }
                // A skipped grace and an expired grace both lead to destroy. killGraceMs then
                // bounds each later stage.
                if (skipGrace || !awaitProcessTermination(graceMs)) {
                    closeEscalations.add("destroy");
                    if (launcher.terminatesDescendants()) {
                        // Let the descendant kill list the process tree (briefly) before the parent is destroyed.
                        final CountDownLatch listed = new CountDownLatch(1);
                        startCloseTask("descendantKill", new Runnable() {
                            public void run() {
                                // listed is counted down either by the launcher callback or in
                                // finally. destroy therefore waits at most 100 ms, even if the
                                // kill fails or never calls back.
                                try { recordDescendantKill(launcher.killDescendants(process, new Runnable() {
                                    public void run() { listed.countDown(); }
                                })); }
                                finally { listed.countDown(); }
                            }
                        });
                        startCloseTask("destroy", new Runnable() {
                            public void run() {
                                try { listed.await(100, TimeUnit.MILLISECONDS); }
                                catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                                process.destroy();
                            }
                        });
                    } else {
                        startCloseTask("destroy", new Runnable() { public void run() { process.destroy(); } });
                    }
                    // A process that exits after destroy skips the forced stages.
                    if (!awaitProcessTermination(settings.killGraceMs)) {
                        closeEscalations.add("destroyForcibly");
                        // Give the process-group kill a brief head start before the forced kill.
                        final CountDownLatch groupAttempted = new CountDownLatch(1);
                        startCloseTask("processGroupKill", new Runnable() {
                            public void run() {
                                try {
                                    // A confirmed group kill is recorded. An unconfirmed one is
                                    // reported only when the launcher uses process groups and the
                                    // process is still alive.
                                    if (launcher.killProcessGroup(process, true)) closeEscalations.add("processGroupKill");
                                    else if (launcher.usesProcessGroup() && process.isAlive()) {
                                        closeEscalations.add("processGroupKillFailed");
                                        reportDegradation("process-group signal was not confirmed; descendant cleanup is not guaranteed");
                                    }
                                } finally { groupAttempted.countDown(); }
                            }
                        });
                        startCloseTask("destroyForcibly", new Runnable() {
                            public void run() {
                                try { groupAttempted.await(100, TimeUnit.MILLISECONDS); }
                                catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                                process.destroyForcibly();
                            }
                        });
                        awaitProcessTermination(settings.killGraceMs);
                    }
                }
            }
        } finally {
            // Bounded wait for the lifecycle threads and secret cleanup.
            awaitLifecycleThreads();
        }
        // Liveness is re-checked after every stage. false means the process survived all stages
        // within their deadlines.
        return !process.isAlive();
    }

    private void recordDescendantKill(NativeLauncher.DescendantKill outcome) {
        if (outcome == null) return;
        if (outcome.failure != null) {
            closeEscalations.add("descendantKillFailed");
            reportDegradation(outcome.failure + "; descendant cleanup is not guaranteed");
        } else if (outcome.requested > 0) closeEscalations.add("descendantKill");
    }

    private void reportDegradation(String detail) {
        if (detail != null && degradationListener != null) {
            // A throwing listener must not disrupt close or startup.
            try { degradationListener.accept(detail); } catch (RuntimeException ignored) {}
        }
    }

    private boolean awaitProcessTermination(long graceMs) {
        if (!process.isAlive()) return true;
        // This waits on exitStatusReady, so a published exit ends the wait early. An interrupt
        // also ends it and is preserved.
        try { exitStatusReady.await(graceMs, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return !process.isAlive();
    }

    private void startCloseTask(final String operation, final Runnable task) {
        // Failures to start or run a close stage are recorded as escalation entries.
        try {
            Thread helper = new Thread(new Runnable() {
                public void run() {
                    try { task.run(); }
                    catch (RuntimeException ignored) { closeEscalations.add(operation + "Failed"); }
                }
            }, "alnevio-cli-close-" + operation);
            helper.setDaemon(true);
            helper.start();
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // Thread creation can fail with OutOfMemoryError when native threads run out. It is
            // recorded here so close continues with the next stage.
            closeEscalations.add(operation + "DispatchFailed");
        }
    }

    /** Joins local lifecycle workers within one absolute two-second deadline. */
    private void awaitLifecycleThreads() {
        // The two-second budget is shared across all joins, so this adds at most about two seconds
        // however many workers are slow.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        boolean interrupted = false;
        try {
            Thread[] threads = new Thread[] { stderrThread, waiterThread };
            for (Thread thread : threads) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                // close may be called from one of these threads, which must not join itself.
                if (thread != Thread.currentThread())
                    TimeUnit.NANOSECONDS.timedJoin(thread, remaining);
            }

            // Close waits for secret disposal too, but may be entered from the cleanup worker
            // itself (through the hook). A thread cannot join itself.
            Thread cleanup; synchronized (secretLifecycleLock) { cleanup = secretLifecycleWorker; }
            long remaining = deadline - System.nanoTime();
            if (cleanup != null && cleanup != Thread.currentThread() && remaining > 0)
                TimeUnit.NANOSECONDS.timedJoin(cleanup, remaining);
        } catch (InterruptedException ignored) {
            interrupted = true;
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private void closeStdinQuietly() {
        try { process.getOutputStream().close(); } catch (IOException ignored) {}
    }

    /** Reports whether the stderr drain thread is still running. */
    public boolean isStderrAlive() { return stderrThread.isAlive(); }

    /**
     * Registers the hook run once after secret cleanup completes. If cleanup has already
     * completed and no hook has run yet, the hook runs immediately on the calling thread.
     */
    public void setOnStderrTerminated(Runnable hook) {
        // The hook itself runs outside the lock.
        boolean runNow;
        synchronized (secretLifecycleLock) {
            onStderrTerminated = hook;
            // A hook registered after cleanup completed runs here, but only if no hook has run
            // yet.
            runNow = secretCleanupComplete && !stderrHookInvoked && hook != null;
            if (runNow) stderrHookInvoked = true;
        }
        if (runNow) hook.run();
    }

    /** Coalesces terminal, drain, and consumer events into one daemon cleanup worker. */
    private void completeSecretLifecycle() {
        synchronized (secretLifecycleLock) {
            if (secretCleanupComplete) return;
            // Mark the request before checking the worker: a running worker will loop once more.
            secretLifecycleDirty = true;
            // The worker starts only once terminalReached is set. Events before that just set the
            // dirty flag, and the waiter or the reaper picks them up when it reports termination.
            if (!terminalReached || secretLifecycleWorkerRunning) return;
            secretLifecycleWorkerRunning = true;
            try {
                secretLifecycleWorker = new Thread(new Runnable() {
                    public void run() {
                        for (;;) {
                            // Clearing the flag before the pass means any event during
                            // performSecretLifecycle sets it again and forces one more pass, so no
                            // event is lost.
                            synchronized (secretLifecycleLock) { secretLifecycleDirty = false; }
                            try { performSecretLifecycle(); }
                            catch (RuntimeException | Error unexpected) {
                                // Releasing the running flag on failure lets a later event start a
                                // fresh worker instead of leaving the lifecycle stalled.
                                synchronized (secretLifecycleLock) { secretLifecycleWorkerRunning = false; }
                                throw unexpected;
                            }
                            synchronized (secretLifecycleLock) {
                                if (secretLifecycleDirty) continue;
                                // The dirty check and the release happen under the same lock.
                                secretLifecycleWorkerRunning = false;
                                return;
                            }
                        }
                    }
                }, "alnevio-cli-secret-cleanup");
                secretLifecycleWorker.setDaemon(true);
                secretLifecycleWorker.start();
            } catch (RuntimeException | Error workerStartFailure) {
                // Allow a later event to try starting the worker again.
                secretLifecycleWorkerRunning = false;
            }
        }
    }

    /** Deletes payload files once terminal, then runs full cleanup and the hook once all events arrived. */
    private void performSecretLifecycle() {
        final boolean terminal;
        synchronized (secretLifecycleLock) {
            if (secretCleanupComplete) return;
            terminal = terminalReached;
        }
        // Payload files are deleted as soon as the process is terminal, before stream drains finish.
        if (terminal && secrets != null) secrets.deletePayloadFiles();
        final Runnable hook;
        synchronized (secretLifecycleLock) {
            if (secretLifecycleComplete) return;
            // Full cleanup waits for process exit, stderr drain, and stdout consumption.
            if (!terminalReached || !stderrDrained || !stdoutConsumed) return;
            // Completion is claimed under the lock before cleanup() runs outside it, so cleanup()
            // runs at most once.
            secretLifecycleComplete = true;
        }
        if (secrets != null) secrets.cleanup();
        synchronized (secretLifecycleLock) {
            secretCleanupComplete = true;
            // Invoke only the hook registered at the completion edge, at most once.
            hook = onStderrTerminated;
            if (hook == null || stderrHookInvoked) return;
            stderrHookInvoked = true;
        }
        hook.run();
    }

    private void awaitProcessExit() {
        boolean interrupted = false;
        int code;
        for (;;) {
            try { code = process.waitFor(); break; }
            catch (InterruptedException e) { interrupted = true; }
        }
        // Publish the exit status before waiting on stderr so exitCode()/failure() are unblocked.
        publishExitStatus(code);
        // Terminal is set after the status is published, so cleanup never starts before exitCode()
        // can report a value.
        synchronized (secretLifecycleLock) { terminalReached = true; }
        // Give stderr a bounded chance to finish so the failure includes its tail.
        try { stderrThread.join(2000); }
        catch (InterruptedException e) { interrupted = true; }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // The authentication exit code takes precedence over "non-zero is failure".
        if (code != EXIT_CODE_AUTH_FATAL)
            if (code != 0 && !closeRequested)
                failure = new CliProcessException("CLI process exited with code " + code, code, stderrTail());
        // failure is written before exited is released, so awaitExit() returning true means
        // failure() sees the detailed failure with its stderr tail.
        exited.countDown();
        completeSecretLifecycle();
    }

    private void drainStderr() {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
        try {
            // Keep only a bounded trailing diagnostic window.
            readLinesBounded(reader, maxStderrLineBytes(settings.stderrTailBytes), new Consumer<String>() {
                public void accept(String line) { appendStderr(line); }
            });
        } catch (IOException ignored) {
            // A failed or closed stream still ends the drain.
        } finally {
            // Set in finally, so a read failure still allows full cleanup.
            synchronized (secretLifecycleLock) { stderrDrained = true; }
            completeSecretLifecycle();
        }
    }

    /**
     * Example: the default 16384-byte budget allows lines of 16370 bytes, since the marker is 14
     * characters.
     */
    static int maxStderrLineBytes(int tailBytes) {
        // Leave room for the truncation marker within the tail budget, keeping at least one byte.
        return Math.max(1, tailBytes - TRUNCATION_MARKER.length());
    }

    /** Reads lines of at most maxLineBytes UTF-8 bytes; longer lines are cut and end with a marker. */
    static void readLinesBounded(Reader reader, int maxLineBytes, Consumer<String> lines) throws IOException {
        StringBuilder line = new StringBuilder();
        int lineBytes = 0;
        boolean truncated = false;
        boolean lastWasCr = false;
        int next;
        while ((next = reader.read()) != -1) {
            char ch = (char) next;
            // Bare CR, bare LF, and CRLF each end a line; the LF of a CRLF pair is skipped.
            if (lastWasCr && ch == '\n') { lastWasCr = false; continue; }
            lastWasCr = ch == '\r';
            if (ch == '\n' || ch == '\r') {
                // Empty lines between terminators are delivered as empty strings.
                lines.accept(finishLine(line, truncated));
                lineBytes = 0;
                truncated = false;
            } else if (!truncated) {
                int width = utf8Width(ch);
                // Example: with maxLineBytes 4, "abcdef" becomes "abcd...[truncated]".
                if (lineBytes + width > maxLineBytes) truncated = true;
                else { line.append(ch); lineBytes += width; }
            }
        }
        // Text after the last terminator is flushed at EOF. A terminator at the very end produces
        // no trailing empty line.
        if (line.length() > 0 || truncated) lines.accept(finishLine(line, truncated));
    }

    private static String finishLine(StringBuilder line, boolean truncated) {
        String out = truncated ? line.append(TRUNCATION_MARKER).toString() : line.toString();
        line.setLength(0);
        return out;
    }

    private static int utf8Width(char ch) {
        // Each surrogate counts 2, so a pair counts the 4 bytes it encodes to.
        return ch < 0x80 ? 1 : ch < 0x800 ? 2 : Character.isSurrogate(ch) ? 2 : 3;
    }

    /** Redacts the line, then caps it below the tail budget (leaving one byte for the separator). */
    static String boundedRedactedLine(String line, int tailBytes) {
        // The one byte left over matches the separator byte that appendStderr counts per line.
        return capUtf8Bytes(Redaction.redact(line), Math.max(1, tailBytes - 1));
    }

    /** Returns at most maxBytes UTF-8 bytes, preserving a complete surrogate pair or whole line. */
    static String capUtf8Bytes(String line, int maxBytes) {
        // Reserve room for the truncation marker.
        int keepBytes = Math.max(0, maxBytes - TRUNCATION_MARKER.length());
        int bytes = 0, cut = -1;
        for (int i = 0; i < line.length(); i++) {
            int width = utf8Width(line.charAt(i));
            if (cut < 0 && bytes + width > keepBytes) cut = i;
            bytes += width;
            // Scanning stops once the limit is passed. cut is always set by then, because
            // keepBytes is never above maxBytes.
            if (bytes > maxBytes) break;
        }
        if (bytes <= maxBytes) return line;
        // If even the marker does not fit, nothing is kept.
        if (TRUNCATION_MARKER.length() > maxBytes) return "";
        // Cutting between a high and a low surrogate would leave an unpaired char.
        if (cut > 0 && Character.isHighSurrogate(line.charAt(cut - 1))
                && Character.isLowSurrogate(line.charAt(cut))) cut--;
        // If a REDACTED label crosses the cut, drop the whole label rather than part of it.
        int marker = line.lastIndexOf(Redaction.REDACTED, cut - 1);
        if (marker >= 0 && marker + Redaction.REDACTED.length() > cut) cut = marker;
        return line.substring(0, cut) + TRUNCATION_MARKER;
    }

    /** Trims text before a truncation marker so a cut-off secret or URL is not left partly visible. */
    static String guardTruncationBoundary(String line) {
        if (!line.endsWith(TRUNCATION_MARKER)) return line;
        final int maxLen = Redaction.maxRegisteredLiteralLength();
        String kept = line.substring(0, line.length() - TRUNCATION_MARKER.length());
        // Dropping maxLen - 1 characters removes any prefix of a registered literal cut at the
        // marker. Example: a longest literal of 10 characters drops the last 9 kept characters.
        int drop = Math.min(kept.length(), Math.max(0, maxLen - 1));
        int cut = kept.length() - drop;
        // Drop a trailing token containing a URL entirely.
        int tokenStart = kept.length();
        while (tokenStart > 0 && !isRegexWhitespace(kept.charAt(tokenStart - 1))) tokenStart--;
        // A token runs back to the last whitespace. If it contains "://", it is dropped from its
        // start.
        if (kept.indexOf("://", tokenStart) >= 0) cut = Math.min(cut, tokenStart);
        return kept.substring(0, cut) + TRUNCATION_MARKER;
    }

    private static boolean isRegexWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == 0x0B || c == '\f' || c == '\r';
    }

    private void appendStderr(String line) {
        synchronized (stderrLines) {
            if (suppressStderr) return;
            int budget = settings.stderrTailBytes;
            // Trimming runs on the raw line, before redaction, so text cut at the line limit is
            // removed rather than left for redaction.
            line = guardTruncationBoundary(line);
            line = boundedRedactedLine(line, budget);
            // Each line costs its UTF-8 bytes plus one for the newline that stderrTail inserts.
            int bytes = line.getBytes(StandardCharsets.UTF_8).length + 1;
            stderrLines.addLast(line);
            stderrBytes += bytes;
            // The oldest lines go first, but the newest line is always kept. boundedRedactedLine
            // already holds that line within the budget.
            while (stderrBytes > budget && stderrLines.size() > 1) {
                String evicted = stderrLines.removeFirst();
                stderrBytes -= evicted.getBytes(StandardCharsets.UTF_8).length + 1;
            }
        }
    }
}
