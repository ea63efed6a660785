package com.alnevio.sdk;

import com.alnevio.sdk.auth.Auth;
import com.alnevio.sdk.internal.runtime.Redaction;
import com.alnevio.sdk.internal.runtime.managed.ManagedRuntimeInstaller;
import com.alnevio.sdk.internal.session.SessionEngine;
import com.alnevio.sdk.session.SessionStore;

/**
 * The reusable entry point: a built client supports any number of one-shot queries and
 * interactive sessions over one {@link Auth}, {@link java.util.concurrent.Executor},
 * diagnostics listener, and {@link SessionStore}.
 *
 * <p>{@link #closeAsync()} and {@link #close()} shut down every child session and query
 * and then drain the client's diagnostics lane. {@code close()} is prohibited on an
 * SDK-owned thread or inside a message handler; use {@code closeAsync()} there.</p>
 */
public final class AlnevioClient implements AutoCloseable {

    private final Auth auth;
    // One client-lived notification set shared by every child engine; every
    // client-returned stage is wrapped through it.
    private final com.alnevio.sdk.internal.session.StageNotifications notifications =
            new com.alnevio.sdk.internal.session.StageNotifications();

    /** Returns {@code source}, wrapped through the client's notifications. */
    <T> java.util.concurrent.CompletionStage<T> observe(
            java.util.concurrent.CompletionStage<T> source) {
        return notifications.observe(source);
    }
    private final java.util.concurrent.Executor callbackExecutor;
    private final DiagnosticsListener diagnosticsListener;
    // The shared-storage store every operation inherits unless it overrides
    // it explicitly; null resolves to the selected CLI's local project store.
    private final SessionStore sessionStore;
    // Client-level working directory every operation inherits unless it
    // overrides it; null leaves the working directory unset.
    private final java.nio.file.Path projectDirectory;
    // Managed-runtime options. The diagnostics lane exists only when a
    // listener is configured (single worker, bounded queue); threads the
    // client starts are tracked so close() can recognise them.
    private final ManagedRuntimeOptions managedRuntime;
    /**
     * Capacity is one running event plus 256 queued; with AbortPolicy the next execute throws
     * RejectedExecutionException, which emitDiagnostic swallows, so excess events are dropped
     * instead of blocking the emitter.
     */
    private final java.util.concurrent.ThreadPoolExecutor diagnosticsLane;
    private final java.util.Set<Thread> clientThreads =
            java.util.Collections.newSetFromMap(
                    new java.util.concurrent.ConcurrentHashMap<>());

    private final java.util.Set<com.alnevio.sdk.internal.session.SessionEngine>
            engines = java.util.Collections.newSetFromMap(
                    new java.util.concurrent.ConcurrentHashMap<>());
    // Close barrier: every admitted launch holds the pending count, and close
    // completes exactly when close was requested and the count drained to
    // zero, so it joins the engines captured at close and any engine
    // admitted after it.
    private final Object closeLock = new Object();
    private boolean closed;
    private int pendingCloses;
    private int runtimeTasks;
    // Live runtime futures (install/prune), so client close can complete
    // every one.
    private final java.util.Set<java.util.concurrent.CompletableFuture<?>>
            runtimeFutures = java.util.Collections.newSetFromMap(
                    new java.util.concurrent.ConcurrentHashMap<>());
    // Concurrent runtime maintenance work is bounded.
    private static final int MAX_RUNTIME_TASKS = 4;
    private final java.util.concurrent.CompletableFuture<Void> closeFuture =
            new java.util.concurrent.CompletableFuture<>();

    // How long close waits for the diagnostics lane to drain before
    // shutting it down forcibly.
    static final long DIAGNOSTICS_CLOSE_BUDGET_MS = 5000L;

    private AlnevioClient(Builder builder) {
        this.auth = builder.auth;
        this.callbackExecutor = builder.callbackExecutor;
        this.diagnosticsListener = builder.diagnosticsListener;
        this.sessionStore = builder.sessionStore;
        this.projectDirectory = builder.projectDirectory;
        this.managedRuntime = builder.managedRuntime;
        // The lane is null when no listener is configured, so emitDiagnostic becomes a no-op and
        // close skips the drain.
        this.diagnosticsLane = builder.diagnosticsListener == null ? null :
                new java.util.concurrent.ThreadPoolExecutor(1, 1, 0,
                        java.util.concurrent.TimeUnit.MILLISECONDS,
                        new java.util.concurrent.ArrayBlockingQueue<>(256),
                        runnable -> {
                            // The worker removes itself from clientThreads on exit, so close()
                            // stops treating a finished thread as SDK-owned.
                            Thread thread = new Thread(() -> {
                                try { runnable.run(); } finally {
                                    clientThreads.remove(Thread.currentThread());
                                }
                            }, "alnevio-sdk-client-diagnostics");
                            // Daemon, so a lingering diagnostics worker never keeps the JVM alive.
                            thread.setDaemon(true);
                            clientThreads.add(thread);
                            return thread;
                        },
                        new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Begin a one-shot query; consume {@link AlnevioQuery#messages()} to read it. */
    public AlnevioQuery query(OneShotQueryRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        return new AlnevioQuery(launch(SessionEngine.Mode.QUERY, request.input(), request.options()));
    }

    /**
     * Open an interactive session once its initialization completes. The created
     * engine is handed to the notifications as owned, with its close as cleanup.
     */
    public java.util.concurrent.CompletionStage<AlnevioSession> openSession(SessionOptions options) {
        SessionEngine engine = launch(SessionEngine.Mode.SESSION,
                null, options != null ? options : SessionOptions.defaults());
        return notifications.observeOwned(
                engine.initialization().thenApply(init -> new AlnevioSession(engine)),
                ignored -> engine.closeAsync());
    }

    /**
     * Confirm only initialization and return a prepared query. Ownership of the
     * created engine mirrors {@link #openSession}.
     */
    public java.util.concurrent.CompletionStage<PreparedQuery> prepare(
            SessionOptions options) {
        SessionEngine engine = launch(SessionEngine.Mode.PREPARED,
                null, options != null ? options : SessionOptions.defaults());
        return notifications.observeOwned(
                engine.initialization().thenApply(init -> new PreparedQuery(engine)),
                ignored -> engine.closeAsync());
    }

    /** Stored-session lifecycle over the client scope. */
    public SessionRepository sessions() {
        return sessions(null);
    }

    /**
     * The repository inherits the client's configured project directory
     * unless the given options override it.
     */
    public SessionRepository sessions(SessionOptions options) {
        SessionOptions scope = options != null ? options : SessionOptions.defaults();
        return new DefaultSessionRepository(
                this,
                effectiveStorage(scope).externalStore().orElse(null),
                effectiveWorkingDirectory(scope));
    }

    /**
     * Install the managed runtime on a dedicated thread; the stage yields the
     * installed path.
     */
    public java.util.concurrent.CompletionStage<java.nio.file.Path> installRuntime() {
        return runOffThread("alnevio-sdk-runtime-install", () -> installer().install());
    }

    /** Prune managed runtimes on a dedicated thread; the stage yields the removed count. */
    public java.util.concurrent.CompletionStage<Integer> pruneRuntimes() {
        return runOffThread("alnevio-sdk-runtime-prune", () -> installer().prune());
    }

    private ManagedRuntimeInstaller installer() {
        // This runs on the maintenance thread, so a close that lands after admission but before
        // work begins fails the stage here instead of installing.
        synchronized (closeLock) {
            if (closed) throw new SessionClosedException("the client is closed");
        }
        // Installer events reach the listener through the client's
        // diagnostics lane.
        return new ManagedRuntimeInstaller(
                com.alnevio.sdk.internal.brand.GeneratedBrandProfile.INSTANCE,
                com.alnevio.sdk.internal.runtime.managed.RuntimeLockTable.shipped(),
                managedRuntime,
                System.getenv(),
                // The home directory is passed only when no cache directory
                // is configured.
                managedRuntime.cacheDirectory().isPresent() ? null
                        : java.nio.file.Paths.get(System.getProperty("user.home")),
                com.alnevio.sdk.internal.runtime.managed.PlatformTarget.detect(),
                this::emitDiagnostic,
                this::isClosed);
    }

    private void emitDiagnostic(String event, String message) {
        DiagnosticsListener listener = diagnosticsListener;
        java.util.concurrent.Executor lane = diagnosticsLane;
        // The message is redacted on the caller's thread, before it is queued.
        if (listener == null || lane == null) return;
        DiagnosticEvent diagnostic = DiagnosticEvent.builder(event)
                .detail(Redaction.redact(message)).build();
        try {
            // Listener failures are swallowed so one bad callback cannot fail the task or reach
            // the caller.
            lane.execute(() -> { try { listener.onDiagnostic(diagnostic); } catch (Throwable ignored) {
                } });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // Diagnostics are best-effort and must never block the caller.
        }
    }

    private boolean isClosed() {
        synchronized (closeLock) { return closed; }
    }

    /**
     * Run runtime maintenance work (install/prune) on a dedicated daemon thread,
     * off the caller and every engine thread.
     */
    private <T> java.util.concurrent.CompletionStage<T> runOffThread(
            String name, java.util.concurrent.Callable<T> work) {
        java.util.concurrent.CompletableFuture<T> future =
                new java.util.concurrent.CompletableFuture<>();
        // Stays null if construction throws, so the rollback only untracks a thread that was
        // actually added.
        Thread started = null;
        synchronized (closeLock) {
            if (closed) throw new SessionClosedException("the client is closed");
            // A closed client throws at once, but saturation returns an already-failed stage; with
            // MAX_RUNTIME_TASKS = 4 the fifth concurrent call fails.
            if (runtimeTasks >= MAX_RUNTIME_TASKS) {
                // A saturated client refuses with a retryable failure rather
                // than queueing more work.
                future.completeExceptionally(new RuntimeInstallException(
                        "runtime maintenance capacity exhausted; retry later"));
                return notifications.observe(future);
            }
            // The slot and the future are registered under the same lock that sets closed, so
            // closeInternal, which sets closed first and then iterates runtimeFutures, sees every
            // admitted task.
            runtimeTasks += 1;
            runtimeFutures.add(future);
        }
        try {
            started = new Thread(() -> {
                try {
                    // If close already failed the future, this complete is a no-op; the work
                    // itself still runs to the end.
                    future.complete(work.call());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                } finally {
                    // Released in finally so failed work also frees its slot.
                    clientThreads.remove(Thread.currentThread());
                    synchronized (closeLock) {
                        runtimeTasks -= 1;
                        runtimeFutures.remove(future);
                    }
                }
            }, name);
            started.setDaemon(true);
            clientThreads.add(started);
            // start can throw, for example OutOfMemoryError when no native thread can be created;
            // that is why the catch covers Error.
            started.start();
        } catch (RuntimeException | Error t) {
            // Roll back the counted slot and tracked future of a task that
            // never started.
            if (started != null) clientThreads.remove(started);
            synchronized (closeLock) {
                runtimeTasks -= 1;
                runtimeFutures.remove(future);
            }
            // A failure to start surfaces synchronously, not through the stage.
            throw t;
        }
        return notifications.observe(future);
    }

    /**
     * Effective shared-storage source for one operation: an explicit
     * per-operation mode overrides the client default; inherit falls back
     * to the client's configured store, or the selected CLI's local project
     * store when none is configured.
     */
    private SessionStorage effectiveStorage(SessionOptions options) {
        SessionStorage explicit = options.sessionStorage();
        if (explicit.mode() != SessionStorage.Mode.INHERIT) return explicit;
        return sessionStore == null
                ? SessionStorage.cliLocal()
                : SessionStorage.external(sessionStore);
    }

    /**
     * Effective working directory for one operation: an explicit
     * per-operation value overrides the client default; otherwise the
     * client-level value applies, which may be null.
     */
    private java.nio.file.Path effectiveWorkingDirectory(SessionOptions options) {
        return options.workingDirectory().orElse(projectDirectory);
    }

    /** Close all children and then drain the diagnostics lane. */
    public java.util.concurrent.CompletionStage<Void> closeAsync() {
        return observe(closeInternal());
    }

    /**
     * Mark the client closed and capture the registered engines atomically,
     * holding one extra barrier arrival so the barrier cannot complete while
     * the engine closes are being started. Completes the shared close future.
     */
    private java.util.concurrent.CompletionStage<Void> closeInternal() {
        java.util.List<com.alnevio.sdk.internal.session.SessionEngine> snapshot;
        synchronized (closeLock) {
            // Repeated closes return the same future and never recount the barrier.
            if (closed) return closeFuture;
            closed = true;
            snapshot = new java.util.ArrayList<>(engines);
            // The +1 is the closer's own arrival, released only after every engine close has been
            // started. Example: two captured engines and one launch already holding a count take
            // pendingCloses from 1 to 4, and close completes after 4 arrivals.
            pendingCloses += snapshot.size() + 1;
        }
        // Fail every pending runtime maintenance stage.
        for (java.util.concurrent.CompletableFuture<?> task : runtimeFutures) {
            task.completeExceptionally(new SessionClosedException(
                    "the client is closed"));
        }
        // Each captured engine arrives at the barrier once its close completes.
        for (com.alnevio.sdk.internal.session.SessionEngine engine : snapshot) {
            awaitEngineClose(engine);
        }
        arriveAtCloseBarrier();
        return closeFuture;
    }

    /** Close the engine and arrive at the close barrier when that close completes. */
    private void awaitEngineClose(
            com.alnevio.sdk.internal.session.SessionEngine engine) {
        // whenComplete fires on success and failure alike, so an engine whose close fails still
        // arrives.
        engine.closeAsync().toCompletableFuture()
                .whenComplete((v, t) -> arriveAtCloseBarrier());
    }

    private void arriveAtCloseBarrier() {
        boolean last;
        synchronized (closeLock) {
            // While the client is open, a launch's hold and release can bring the count to zero;
            // the closed test keeps that from completing the close.
            last = --pendingCloses == 0 && closed;
        }
        if (!last) return;
        // The registry is cleared only once every arrival is in; until then close() can still scan
        // the engines.
        engines.clear();
        if (diagnosticsLane == null) {
            closeFuture.complete(null);
            return;
        }
        // shutdown lets queued diagnostics finish and rejects new ones, and emitDiagnostic absorbs
        // that rejection.
        diagnosticsLane.shutdown();
        // Thread creation or start can fail; that must not strand the close
        // future.
        try {
            // Waiting happens on a fresh thread, because the arriving thread may be an engine
            // callback or the closer itself.
            Thread drain = new Thread(() -> {
                try {
                    if (!diagnosticsLane.awaitTermination(
                            DIAGNOSTICS_CLOSE_BUDGET_MS,
                            java.util.concurrent.TimeUnit.MILLISECONDS)) {
                        // After the 5000 ms budget, queued events are dropped and the worker is
                        // interrupted.
                        diagnosticsLane.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    diagnosticsLane.shutdownNow();
                    Thread.currentThread().interrupt();
                } finally {
                    // In finally, so the close future completes even if the wait fails.
                    closeFuture.complete(null);
                }
            }, "alnevio-sdk-client-close");
            drain.setDaemon(true);
            drain.start();
        } catch (RuntimeException | Error t) {
            diagnosticsLane.shutdownNow();
            closeFuture.complete(null);
        }
    }

    /**
     * The blocking close: awaits the shared async close. On an SDK-owned thread
     * it requests the close and throws {@link IllegalBlockingCloseException}.
     */
    @Override
    public void close() {
        // The diagnostics drain awaits its own worker, so blocking on a thread the close waits for
        // would stall it. clientThreads covers the lane worker and runtime threads, and
        // isSdkThread covers engine threads.
        boolean unsafe = clientThreads.contains(Thread.currentThread());
        if (!unsafe) {
            // This scans the registry without the lock and may miss an engine admitted
            // concurrently.
            for (com.alnevio.sdk.internal.session.SessionEngine engine : engines) {
                if (engine.isSdkThread()) {
                    unsafe = true;
                    break;
                }
            }
        }
        if (unsafe) {
            // Request the close, then report the ownership violation instead
            // of blocking.
            closeInternal();
            throw new IllegalBlockingCloseException(
                    "blocking close() on an SDK-owned thread or inside a message handler"
                            + " is prohibited; use closeAsync()");
        }
        try {
            // The wait has no timeout. After an interrupt, close returns early with the flag
            // restored, while the close continues in the background.
            closeInternal().toCompletableFuture().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            // Close contributes no exception.
        }
    }

    private com.alnevio.sdk.internal.session.SessionEngine launch(
            com.alnevio.sdk.internal.session.SessionEngine.Mode mode,
            UserInput firstInput, SessionOptions options) {
        com.alnevio.sdk.internal.session.SessionEngine engine;
        // The hold taken here keeps the barrier from reaching zero while the engine starts, so
        // close cannot complete before this engine is registered.
        synchronized (closeLock) {
            if (closed) throw new SessionClosedException("the client is closed");
            pendingCloses += 1; // hold the barrier across start
            engine = null;
        }
        try {
            com.alnevio.sdk.internal.session.SessionEngine.Settings settings =
                    new com.alnevio.sdk.internal.session.SessionEngine.Settings()
                            .notifications(notifications)
                            .callbackExecutor(callbackExecutor)
                            .diagnosticsListener(diagnosticsListener)
                            .managedRuntime(managedRuntime);
            // Effective options: the inherited shared-storage source and the
            // client-level working directory as defaults; explicit
            // per-operation values win.
            SessionOptions.Builder effective = options.toBuilder()
                    .sessionStorage(effectiveStorage(options));
            java.nio.file.Path workingDirectory = effectiveWorkingDirectory(options);
            // Set only when non-null, so a null client default leaves the option unset rather than
            // overriding it with null.
            if (workingDirectory != null) {
                effective.workingDirectory(workingDirectory);
            }
            options = effective.build();
            engine = com.alnevio.sdk.internal.session.SessionEngine.start(
                    mode, firstInput, options, auth, settings);
        } finally {
            // A throwing start must give up the barrier hold, or a
            // concurrent close would wait forever.
            if (engine == null) arriveAtCloseBarrier();
        }
        // True when close began during the start. The barrier cannot have completed, because this
        // launch still holds an arrival that awaitEngineClose will release.
        boolean barrierAlreadyComplete;
        synchronized (closeLock) {
            engines.add(engine);
            barrierAlreadyComplete = closed;
            // If close already started, the hold is kept until this engine closes.
            if (!closed) --pendingCloses;
        }
        if (barrierAlreadyComplete) {
            // Close raced with this launch: close the engine, which releases
            // the held barrier arrival, and refuse the launch.
            awaitEngineClose(engine);
            throw new SessionClosedException("the client is closed");
        }
        // If the engine has already terminated, whenComplete runs immediately and removes it.
        deregisterOnTermination(engine);
        return engine;
    }

    private void deregisterOnTermination(
            com.alnevio.sdk.internal.session.SessionEngine engine) {
        // Deregister a terminated engine only while the client is open;
        // once closed, the registry is cleared by the close barrier.
        engine.termination().whenComplete((v, t) -> {
            synchronized (closeLock) {
                // After close, entries stay until the barrier clears them, so close() can still
                // detect engine threads.
                if (!closed) engines.remove(engine);
            }
        });
    }

    /** The client's active registry size. */
    int registeredEngineCount() {
        return engines.size();
    }

    public static final class Builder {

        private Auth auth;
        private java.util.concurrent.Executor callbackExecutor;
        private DiagnosticsListener diagnosticsListener;
        private SessionStore sessionStore;
        private java.nio.file.Path projectDirectory;
        private ManagedRuntimeOptions managedRuntime = ManagedRuntimeOptions.defaults();

        Builder() {
        }

        public Builder auth(Auth auth) {
            // A null auth is rejected here with NullPointerException, while build reports a
            // never-set auth with InvalidOptionsException.
            if (auth == null) {
                throw new NullPointerException("auth");
            }
            this.auth = auth;
            return this;
        }

        /**
         * null is accepted, and the engines receive it unchanged.
         */
        public Builder callbackExecutor(java.util.concurrent.Executor executor) {
            this.callbackExecutor = executor;
            return this;
        }

        /**
         * A null listener means no diagnostics lane is created.
         */
        public Builder diagnosticsListener(DiagnosticsListener listener) {
            this.diagnosticsListener = listener;
            return this;
        }

        /**
         * The shared-storage store every operation inherits unless it
         * overrides it explicitly; unset resolves to the selected CLI's
         * local project store.
         */
        public Builder sessionStore(SessionStore sessionStore) {
            this.sessionStore = sessionStore;
            return this;
        }

        /**
         * Client-level working directory inherited by every operation
         * unless it overrides it.
         */
        public Builder projectDirectory(java.nio.file.Path projectDirectory) {
            this.projectDirectory = projectDirectory;
            return this;
        }

        /** Managed-runtime options; null restores the defaults. */
        public Builder managedRuntime(ManagedRuntimeOptions options) {
            this.managedRuntime = options != null ? options
                    : ManagedRuntimeOptions.defaults();
            return this;
        }

        public AlnevioClient build() {
            if (auth == null) {
                throw new InvalidOptionsException("auth is required");
            }
            return new AlnevioClient(this);
        }
    }
}
