/*
 * Runs one CLI child-process session from launch to teardown. A startup thread resolves or
 * installs the executable, materializes secrets and the child environment, launches the process,
 * starts the stdin writer and stdout reader, and completes the initialize handshake before the
 * session is marked OPEN. The reader routes each stdout frame three ways: into the message spool,
 * onto a single-thread control lane (control traffic, turn settlement, output confirmation) and
 * onto a mirror lane that appends transcript entries to an external session store. User inputs
 * wait in priority queues and are written one at a time from the control lane; turn generations
 * record which write belongs to which turn, so interrupts and settlement agree with the CLI. A
 * user close and an engine failure both end in one convergence that releases the process scope,
 * drains mirrors and the spool, shuts the lanes down and unregisters revealed secret literals.
 */
package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.AuthenticationException;
import com.alnevio.sdk.CallbackRejectedException;
import com.alnevio.sdk.CapabilityState;
import com.alnevio.sdk.CliProcessException;
import com.alnevio.sdk.ControlRequestTimeoutException;
import com.alnevio.sdk.DiagnosticEvent;
import com.alnevio.sdk.DiagnosticsListener;
import com.alnevio.sdk.IllegalBlockingCloseException;
import com.alnevio.sdk.InitializationResult;
import com.alnevio.sdk.InterruptResult;
import com.alnevio.sdk.InvalidOptionsException;
import com.alnevio.sdk.ManagedRuntimeOptions;
import com.alnevio.sdk.MessageId;
import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.ProxySettings;
import com.alnevio.sdk.AlnevioException;
import com.alnevio.sdk.RuntimeInstallException;
import com.alnevio.sdk.SecretValue;
import com.alnevio.sdk.SelectedSkill;
import com.alnevio.sdk.SendPriority;
import com.alnevio.sdk.SessionClosedException;
import com.alnevio.sdk.SessionOptions;
import com.alnevio.sdk.SessionStoreConflictException;
import com.alnevio.sdk.UnsupportedCliCapabilityException;
import com.alnevio.sdk.UserInput;
import com.alnevio.sdk.auth.Auth;
import com.alnevio.sdk.auth.JobTokenProvider;
import com.alnevio.sdk.auth.JobTokenProviderAuth;
import com.alnevio.sdk.auth.ServiceAccountTokenProvider;
import com.alnevio.sdk.auth.ServiceAccountTokenProviderAuth;
import com.alnevio.sdk.command.CommandInfo;
import com.alnevio.sdk.hook.HookEvent;
import com.alnevio.sdk.hook.HookRegistration;
import com.alnevio.sdk.internal.brand.BrandConflictDetector;
import com.alnevio.sdk.internal.brand.BrandProfile;
import com.alnevio.sdk.internal.brand.GeneratedBrandProfile;
import com.alnevio.sdk.internal.memory.MemoryRuntime;
import com.alnevio.sdk.internal.protocol.BoundedUtf8JsonlFramer;
import com.alnevio.sdk.internal.protocol.CatalogCodec;
import com.alnevio.sdk.internal.protocol.EnvelopeRouter;
import com.alnevio.sdk.internal.protocol.ProtocolNegotiator;
import com.alnevio.sdk.internal.protocol.WireCodec;
import com.alnevio.sdk.internal.runtime.BoundedCancellationExecutor;
import com.alnevio.sdk.internal.runtime.EnvironmentValidation;
import com.alnevio.sdk.internal.runtime.LaunchPlan;
import com.alnevio.sdk.internal.runtime.NativeLauncher;
import com.alnevio.sdk.internal.runtime.ProcessRuntime;
import com.alnevio.sdk.internal.runtime.ProxySecrets;
import com.alnevio.sdk.internal.runtime.Redaction;
import com.alnevio.sdk.internal.runtime.RuntimeResolver;
import com.alnevio.sdk.internal.runtime.SecretMaterializer;
import com.alnevio.sdk.internal.runtime.managed.ManagedRuntimeInstaller;
import com.alnevio.sdk.internal.runtime.managed.PlatformTarget;
import com.alnevio.sdk.internal.runtime.managed.RuntimeLockTable;
import com.alnevio.sdk.internal.spool.MessageSpool;
import com.alnevio.sdk.internal.spool.SpillFile;
import com.alnevio.sdk.internal.spool.SpoolConfig;
import com.alnevio.sdk.json.JsonArray;
import com.alnevio.sdk.json.JsonBoolean;
import com.alnevio.sdk.json.JsonNull;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.mcp.ElicitationHandler;
import com.alnevio.sdk.mcp.ElicitationRequest;
import com.alnevio.sdk.mcp.ElicitationResult;
import com.alnevio.sdk.mcp.InProcessMcpHandler;
import com.alnevio.sdk.mcp.McpServerConfig;
import com.alnevio.sdk.memory.EffectiveMemoryConfig;
import com.alnevio.sdk.message.AssistantMessage;
import com.alnevio.sdk.message.AvailableModelsUpdateMessage;
import com.alnevio.sdk.message.CommandsChangedMessage;
import com.alnevio.sdk.message.HookEventMessage;
import com.alnevio.sdk.message.HookProgressMessage;
import com.alnevio.sdk.message.HookResponseMessage;
import com.alnevio.sdk.message.HookStartedMessage;
import com.alnevio.sdk.message.MirrorErrorMessage;
import com.alnevio.sdk.message.PartialMessage;
import com.alnevio.sdk.message.SdkMessage;
import com.alnevio.sdk.message.SystemMessage;
import com.alnevio.sdk.message.TurnTerminalMessage;
import com.alnevio.sdk.model.DynamicModelSelection;
import com.alnevio.sdk.model.ModelCatalogOptions;
import com.alnevio.sdk.model.ModelCatalogSnapshot;
import com.alnevio.sdk.model.ModelDecisionProvider;
import com.alnevio.sdk.model.ModelInfo;
import com.alnevio.sdk.model.ModelPolicyProvider;
import com.alnevio.sdk.model.ModelPolicyResult;
import com.alnevio.sdk.model.ModelRequestContext;
import com.alnevio.sdk.model.ModelSelection;
import com.alnevio.sdk.model.PolicyModelSelection;
import com.alnevio.sdk.permission.CancellationToken;
import com.alnevio.sdk.permission.PermissionMode;
import com.alnevio.sdk.permission.PermissionOption;
import com.alnevio.sdk.permission.PermissionResult;
import com.alnevio.sdk.permission.PermissionScope;
import com.alnevio.sdk.permission.ToolPermissionHandler;
import com.alnevio.sdk.permission.ToolPermissionRequest;
import com.alnevio.sdk.plan.PlanModeSnapshot;
import com.alnevio.sdk.session.AppendBatch;
import com.alnevio.sdk.session.AppendResult;
import com.alnevio.sdk.session.OperationId;
import com.alnevio.sdk.session.SessionKey;
import com.alnevio.sdk.session.SessionSnapshot;
import com.alnevio.sdk.session.SessionStoreEntry;
import com.alnevio.sdk.session.VersionToken;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Session engine: composes the control protocol, stdout routing, the message spool, the state
 * machines, the outbound queues, the worker lanes and close convergence for one CLI session.
 *
 * <p>Every spawned thread is a daemon named {@code alnevio-sdk-<role>-<id>} and registered in
 * {@link #sdkThreads} so that reentrant blocking close can be detected. Blocking stdin IO runs on
 * the {@link PriorityStdinWriter} thread; control, hook, delivery, closer, callback and cancel
 * work runs on single-thread lanes; diagnostics run on a bounded lane that drops events when
 * full; timeouts run on the scheduler lane.</p>
 *
 * <p>Blocking {@link #close()} on an SDK-owned thread or inside a message handler requests an
 * asynchronous close and throws {@link IllegalBlockingCloseException}; {@link #closeAsync()} is
 * safe from any context.</p>
 */
public final class SessionEngine implements AutoCloseable {

    /** The session modes served by this engine. */
    public enum Mode {
        /** Single-shot query. */
        QUERY,
        /** Multi-message session. */
        SESSION,
        /** Prepared session. */
        PREPARED
    }

    /**
     * Shared by every engine in the JVM. Each engine takes the next value, so the id embedded in
     * thread names tells one engine's lanes from another's.
     */
    private static final AtomicLong ENGINE_IDS = new AtomicLong();

    /**
     * Appears in every thread name this engine creates. isCurrentThreadOfLane rebuilds the name
     * from it to detect that a lane is shutting itself down.
     */
    private final long engineId = ENGINE_IDS.incrementAndGet();

    /**
     * Volatile because commitAsQuery and commitAsSession change it from caller threads, while the
     * reader thread reads it when deciding whether a turn terminal should close the producer side.
     */
    private volatile Mode mode;
    /**
     * May be null outside QUERY mode. start rejects a null value for QUERY. Startup checks its
     * capabilities and, in QUERY mode, encodes and writes it as the first user frame.
     */
    private final UserInput firstInput;
    private final SessionOptions options;
    /**
     * Falls back to a fresh StageNotifications when the settings supply none, so notifications()
     * never returns null.
     */
    private final StageNotifications notifications;
    private final Auth auth;
    private final Settings settings;
    /**
     * The listener from the session options wins over the one in the settings. When both are null,
     * no diagnostics lane is created and emit returns at once.
     */
    private final DiagnosticsListener diagnosticsListener;

    // --- machinery ----------------------------------------------------------------------------

    private final WireCodec codec = new WireCodec();
    /**
     * Moves NEW, STARTING, OPEN, then CLOSING or FAILED, and ends CLOSED. Startup, close and
     * failure each change it with compare-and-set style transitions, so whichever gets there first
     * decides the outcome of a race.
     */
    private final SessionStateMachine sessionSm = new SessionStateMachine();
    /**
     * Hands out turn and interrupt generations. It is seeded from settings.initialTurnGeneration,
     * so tests can start near an overflow boundary.
     */
    private final TurnStateMachine turnSm;
    /**
     * Generation of the turn opened by a write whose execution has not yet been confirmed by
     * CLI output (0 = none).
     */
    private long provisionalTurnGeneration = 0L;
    /** Guards output-confirmation submission against other control-lane submissions. */
    private final Object controlSubmissionLock = new Object();
    /**
     * Guarded by controlSubmissionLock. True while an OutputConfirmation is queued and no other
     * control-lane task has been submitted after it. Running the confirmation does not clear it;
     * only the next non-confirmation submission does.
     */
    private boolean outputConfirmationQueued;
    /**
     * Guarded by secretLeaseLock and set once stdout consumption has completed. From then on
     * publishMirrorError exposes only the exception class name, not the exception message.
     */
    private boolean mirrorDetailsUnavailable;
    /** Runs on the control lane after CLI output; see {@link #confirmOutputOnLane}. */
    private final class OutputConfirmation implements Runnable {
        /**
         * Runs only on the control lane, so it reads the turn and outbound state without further
         * locking. Clearing provisionalTurnGeneration first makes abandonEmptyProvisionalTurn a
         * no-op for the current turn: once the CLI has produced output, that turn is real and can
         * no longer be withdrawn.
         */
        @Override public void run() {
            provisionalTurnGeneration = 0L;
            // While a turn runs, unassigned writes may still be queued inside the CLI behind it,
            // so they are confirmed only when the turn machine is idle.
            if (turnSm.state() == TurnStateMachine.TurnState.IDLE) {
                // an idle CLI that produced output has processed every unassigned write on the wire
                for (OutboundEntry entry : outboundById.values()) {
                    // Only writes that never joined a turn (generation Long.MAX_VALUE) and that
                    // isOnTheWire counts as possibly received are confirmed. A confirmed entry is
                    // ignored by abandonOutbound, so a later cancelled lifecycle frame cannot
                    // treat it as never executed.
                    if (entry.settleGeneration == Long.MAX_VALUE && isOnTheWire(entry)) {
                        entry.executionConfirmed = true;
                    }
                }
            }
        }
    }
    /**
     * Output proves the CLI processed everything written before it. At most one confirmation is
     * queued on the control lane at a time.
     */
    private void confirmOutputOnLane() {
        // Takes the same lock as the overridden controlLane.execute, so setting the flag and
        // enqueuing the task stay atomic with respect to any other submission that clears the
        // flag.
        synchronized (controlSubmissionLock) {
            // Output that arrives while a confirmation is already queued, with nothing queued
            // after it, would observe the same state, so one queued confirmation serves many
            // output messages.
            if (outputConfirmationQueued) {
                return;
            }
            outputConfirmationQueued = true;
            // submitToControlLane returns false once the lane has shut down, and then no
            // confirmation is pending.
            if (!submitToControlLane(new OutputConfirmation())) {
                // lane closed: allow a later attempt
                outputConfirmationQueued = false;
            }
        }
    }
    /**
     * Tracks the input side. acceptInput hands out acceptance sequence numbers (negative once
     * completing), beginCompleting returns the cutoff sequence, and complete finishes the side.
     */
    private final InputStateMachine inputSm = new InputStateMachine();

    /**
     * A concurrent set, because thread factories on several lanes add to it while any caller
     * thread may read it in isSdkThread. Nothing in this class removes a thread from it.
     */
    private final Set<Thread> sdkThreads = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * The single-thread lane that owns outbound accounting, turn settlement, dispatcher routing
     * and cancellation decisions. Fields marked control-lane-only are read without locks for this
     * reason.
     */
    private final ExecutorService controlLane;
    private final ExecutorService hookLane;
    private final ExecutorService deliveryLane;
    private final ExecutorService closerLane;
    /**
     * Runs callback timeouts, mirror operation deadlines, memory timers and the dispatcher's
     * control request timeouts.
     */
    private final ScheduledExecutorService scheduler;
    private final MemoryRuntime memory;
    /**
     * Ensures at most one memory_drain_timeout or memory_drain_failed diagnostic per engine, even
     * if drains are requested from both the query terminal path and close.
     */
    private final AtomicBoolean memoryDrainReported = new AtomicBoolean();
    /** Runs host callbacks; defaults to the callback lane. */
    private final Executor callbackExecutor;
    private final ExecutorService callbackLane;

    /**
     * With the AbortPolicy below, once 256 events wait in the queue, the next execute throws
     * RejectedExecutionException, and emit drops the event instead of blocking the caller.
     */
    private static final int DIAGNOSTIC_QUEUE_CAPACITY = 256;
    private final ExecutorService diagnosticsLane;
    /**
     * Given to the dispatcher for its cancellation work, keeping cancel handling off the control
     * lane.
     */
    private final ExecutorService cancelLane;
    /**
     * Built by BoundedCancellationExecutor; when it rejects a task, the in-process MCP
     * cancellation notification is dropped.
     */
    private final ExecutorService cancelNotificationLane;
    /**
     * Null when no external session store is configured. Every mirror entry point checks this
     * before touching mirror state.
     */
    private final ExecutorService mirrorLane;
    /**
     * Guards every mirror field below, including per-state queues and batch flags. Store callbacks
     * and the reader thread both take it before touching them.
     */
    private final Object mirrorLock = new Object();
    /**
     * One MirrorState per session key, created lazily when the first non-empty batch for that key
     * is decoded. Insertion order decides the order in which mirrorBarrier pumps held states.
     */
    private final Map<SessionKey, MirrorState> mirrors = new LinkedHashMap<>();
    /**
     * Frames accepted from the reader thread but not yet decoded. drainMirrorIngress consumes them
     * in arrival order on the mirror lane.
     */
    private final Deque<MirrorBatch> mirrorIngress = new ArrayDeque<>();
    /**
     * Every unreleased batch, wherever it is: in ingress, in a state queue or active. Its size is
     * the batch budget checked by acceptMirror, and mirrorBarrier waits on the completions of its
     * members.
     */
    private final Set<MirrorBatch> pendingMirrors = new HashSet<>();
    /**
     * Path identities whose mirror failed. acceptMirror drops later frames for these paths
     * silently, so each failed path reports one error.
     */
    private final Set<String> stoppedMirrorPaths = new HashSet<>();
    /**
     * Sum of bytes over pendingMirrors. It rises in acceptMirror and falls only in
     * releaseMirrorLocked.
     */
    private long mirrorPendingBytes;
    /**
     * Cleared by awaitMirrorDrain on close and by stopAllMirrorsLocked. After that, acceptMirror
     * returns without queuing anything.
     */
    private boolean mirrorAccepting = true;
    private boolean mirrorStopped;
    /**
     * True while a drainMirrorIngress task is scheduled or running, so acceptMirror schedules at
     * most one drain at a time.
     */
    private boolean mirrorIngressScheduled;
    private boolean mirrorHolding;
    /**
     * Counts decoded entries over the engine's life. A fork bootstrap with zero entries fails the
     * fork barrier.
     */
    private long mirrorEntryCount;
    /**
     * The first ingress decoding failure, or the cause that stopped all mirrors.
     * mirrorBarrier(true) fails the fork bootstrap with it.
     */
    private Throwable mirrorIngressFailure;
    /** Bounded conflict retries; exceeding them fails that mirror only. */
    private static final int MAX_MIRROR_CAS_RETRIES = 3;
    private final MessageSpool spool;
    /**
     * Owns control request ids, pending replies, inbound handlers and their timeouts; frames leave
     * through StdinFrameSender.
     */
    private final ControlDispatcher dispatcher;

    /**
     * Serializes appends for one session key: at most one batch is active and the rest wait in
     * queue. Once failure is set, no further batch of that key is pumped.
     */
    private static final class MirrorState {
        final SessionKey key;
        final String path;
        final Deque<MirrorBatch> queue = new ArrayDeque<>();
        MirrorBatch active;
        // Read once from the SessionStore, then maintained from append results and conflicts.
        VersionToken version;
        Throwable failure;
        /**
         * Next first-sequence number for an appended batch. For example, with sequence 10, a batch
         * of 3 entries gets firstSequence 10 and leaves sequence at 13, so consecutive batches
         * form a gapless run.
         */
        long sequence;
        MirrorState(SessionKey key, String path) {
            this.key = key;
            this.path = path;
        }
    }

    /**
     * One transcript mirror frame on its way to the store. Released exactly once, either on
     * success or with a failure; release frees its payload and completes completion.
     */
    private static final class MirrorBatch {
        // The frame is released once its entries are extracted; the entries are released when
        // the batch completes.
        JsonObject frame;
        List<SessionStoreEntry> entries;
        /**
         * UTF-8 length of the raw stdout line, charged against maxPendingBytes while the batch is
         * unreleased.
         */
        final long bytes;
        /**
         * The normalized path identity from mirrorPathIdentity, used to stop every batch of the
         * same transcript file when one fails.
         */
        final String path;
        /**
         * Fixed for the batch's lifetime, so conflict retries and version reloads send the same
         * operation id with every append attempt.
         */
        final OperationId operation = OperationId.random();
        /**
         * Completed by releaseMirrorLocked, normally on success and exceptionally on failure.
         * mirrorBarrier waits on it.
         */
        final CompletableFuture<Void> completion = new CompletableFuture<>();
        MirrorState state;
        /**
         * First sequence number assigned when the batch is queued on its state. Unchanged by
         * retries.
         */
        long sequence;
        /**
         * Set by pumpMirror. withinMirrorDeadline compares it with operationTimeoutMs before each
         * asynchronous step.
         */
        long startedNanos;
        /**
         * Counts conflict retries. handleMirrorAppendFailure pre-increments it and gives up when
         * it reaches MAX_MIRROR_CAS_RETRIES.
         */
        int attempt;
        /**
         * Guarded by mirrorLock. Every asynchronous continuation checks it, because a failure or
         * stop can release the batch while a store call is still outstanding.
         */
        boolean released;
        /**
         * The scheduled operation deadline; releaseMirrorLocked cancels it and clears it.
         */
        ScheduledFuture<?> timeout;
        MirrorBatch(JsonObject frame, long bytes, String path) {
            this.frame = frame;
            this.bytes = bytes;
            this.path = path;
        }
    }

    /** Hook callbacks by generated hook_N ids. */
    private final Map<String, HookRegistration> hookCallbacks = new LinkedHashMap<>();
    /**
     * One connection per in-process MCP server, obtained from newConnection during
     * registerCallbacks and keyed by server name.
     */
    private final Map<String, InProcessMcpHandler> inProcessMcpServers = new LinkedHashMap<>();
    // Per server: in-flight JSON-RPC ids mapped to their control request ids, so an MCP
    // cancellation notification can cancel the matching control request.
    private final Map<String, ConcurrentHashMap<JsonValue, String>> inProcessMcpRequestIds =
            new LinkedHashMap<>();

    // --- run state (assigned during startup) --------------------------------------------------

    private volatile SecretMaterializer secrets;
    /**
     * Published under the startup lease. releaseProcessScope closes it.
     */
    private volatile SessionStoreRestore sessionStoreRestore;
    /**
     * Null until the process has started. Many methods read it into a local first, since a null
     * value means no process exists yet.
     */
    private volatile ProcessRuntime runtime;
    /**
     * Null until startup creates it. Senders copy it into a local and treat null as a closed
     * writer.
     */
    private volatile PriorityStdinWriter writer;
    /**
     * Published before the reader starts and cleared if the start fails. releaseProcessScope uses
     * null to mean no reader ever ran.
     */
    private volatile Thread readerThread;
    /**
     * Set just before ProcessRuntime.start. From then on the runtime, not this engine, cleans up
     * the materializer and drains the revealed secret literals.
     */
    private volatile boolean runtimeOwnsSecrets;
    /**
     * Together with controlRoutingFinished, decides which of the reader's exit path or the control
     * lane's terminated hook calls completeStdoutConsumption last.
     */
    private volatile boolean stdoutReaderFinished;
    private volatile boolean controlRoutingFinished;

    /** Completes after the initialize handshake; fails with the startup or close cause. */
    private final CompletableFuture<InitializationResult> initFuture = new CompletableFuture<>();
    /**
     * Completed with null in converge's finally block and never completed exceptionally, so
     * waiting on it ends once teardown runs.
     */
    private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();

    /** Producer-side close has begun. */
    private final AtomicBoolean producerClosed = new AtomicBoolean();
    /** Set when a producer close is queued after a terminal QUERY message. */
    private volatile boolean producerCloseQueued;
    /** Close has been requested by the user or by failEngine (only the first call acts). */
    private final AtomicBoolean closeRequested = new AtomicBoolean();
    /**
     * The first failure wins this compare-and-set. closedCause reports it in preference to a
     * generic closed exception, so callers learn why the session ended.
     */
    private final AtomicReference<AlnevioException> failureCause = new AtomicReference<>();
    /**
     * Every literal registered for redaction through this engine. It is drained and unregistered
     * after the stdout and stderr readers finish.
     */
    private final ConcurrentLinkedQueue<String> revealedSecretLiterals = new ConcurrentLinkedQueue<>();
    /**
     * Orders reveal and registration against closing the secret leases, so no literal can be
     * registered after the final drain has started.
     */
    private final Object secretLeaseLock = new Object();
    private boolean secretLeasesClosed;
    /**
     * Close waits up to the startup lease budget for an in-flight startup phase; after that the
     * startup thread completes the close itself (see {@link #convergenceHandedOff}).
     */
    private final Object startupLease = new Object();
    /**
     * True while the startup thread holds resources it may still be creating (install,
     * materialization, launch, writer and reader setup). runClose and convergeFailed wait on it.
     */
    private boolean startupInFlight;
    /** Close timed out on the startup lease and the startup thread owns the convergence. */
    private boolean convergenceHandedOff;
    /**
     * Seeded from protocol negotiation. dispatchControlCall downgrades an entry to UNSUPPORTED
     * when the CLI rejects a capability-gated request.
     */
    private final Map<String, CapabilityState> capabilities = new ConcurrentHashMap<>();
    private final RuntimeCatalogState catalogs = new RuntimeCatalogState();
    /**
     * Taken from the initialization metadata when present, otherwise from the first agent message
     * that carries a session id.
     */
    private volatile String sessionId;
    /**
     * Written by the reader thread when the initialize response is seen, before that response is
     * handed to the control lane. The startup thread therefore reads it only after the initialize
     * future completes.
     */
    private volatile JsonObject initializationMetadata;
    /**
     * Recorded by StdinFrameSender when the initialize request is sent. The reader compares each
     * control response against it to bind the held system:init frame.
     */
    private volatile String initializeRequestId;
    /**
     * Test hook observing engine progress at fixed points.
     *
     * @see SessionEngine#phase
     */
    interface PhaseListener {
        /**
         * Invoked synchronously on the thread that reached the phase.
         *
         * @param phase the reached phase
         */
        void reached(Phase phase);

        /** Observable engine phases. */
        enum Phase {
            /** Secret materialization starts. */
            STARTUP_SECRETS,
            /** The launch plan is being built; the process is not started yet. */
            STARTUP_LAUNCH,
            /** The process runs and the stdin writer is being set up. */
            STARTUP_WRITER,
            /** The startup lease was released. */
            STARTUP_LEASE_RELEASED,
            /** The send fast path passed its first state check. */
            OUTBOUND_SEND_FAST_CHECK_PASSED,
            /** An input was accepted and queued. */
            OUTBOUND_ACCEPTED,
            /** A write completion is being accounted on the control lane. */
            OUTBOUND_WRITTEN,
            /** A write completion arrived from the writer. */
            OUTBOUND_WRITE_ACK,
            /** A turn-terminating message was routed. */
            TERMINAL_SETTLEMENT,
            /** The control-lane settlement task started. */
            TERMINAL_SETTLEMENT_TASK,
            /** The turn was settled on the control lane. */
            TERMINAL_SETTLEMENT_VERDICT,
            /** The producer close finished. */
            PRODUCER_CLOSED
        }
    }

    /** Guards the priority queues, pending interrupts and input admission. */
    private final Object outboundLock = new Object();
    /** now/next/later dispatch queues (guarded by {@link #outboundLock}). */
    private final Deque<OutboundEntry> nowQueue = new ArrayDeque<>();
    /**
     * Both secondary queues are polled only when every higher-priority queue is empty.
     */
    private final Deque<OutboundEntry> nextQueue = new ArrayDeque<>();
    private final Deque<OutboundEntry> laterQueue = new ArrayDeque<>();
    /** All live outbound entries by message id. */
    private final Map<String, OutboundEntry> outboundById = new ConcurrentHashMap<>();
    /**
     * Control-lane-only. True from the moment a frame is handed to the writer until
     * onOutboundWritten accounts it, which keeps a single user input write in flight.
     */
    private boolean pumping;
    /** Provisional turn generation whose interrupt the CLI acknowledged (0 = none). */
    private long confirmedProvisionalInterruptGeneration;
    /** Highest turn generation settled on the control lane. */
    private long settledGenerationWatermark;
    /** Interrupt requests waiting until in-flight writes are accounted. */
    private final List<CompletableFuture<InterruptResult>> pendingInterrupts = new ArrayList<>();
    /** The startup QUERY write has not completed yet. */
    private boolean startupQueryWriteAccountingPending;
    /** Shared result of {@link #completeInput()} once it has started. */
    private CompletableFuture<Void> completionBarrier;
    /**
     * Guarded by outboundLock. The batch currently being decided by settleInterruptDecision;
     * failQueuedOutbound fails it if a close races the decision.
     */
    private List<CompletableFuture<InterruptResult>> drainingPendingInterrupts;

    /**
     * Accounting record for one accepted user input, from admission through write, turn assignment
     * and settlement. Its future resolves when the write is accounted, not when the turn ends.
     */
    private static final class OutboundEntry {
        /** No turn generation assigned yet. */
        static final long TURN_UNASSIGNED = Long.MAX_VALUE;

        final MessageId id;
        final UserInput input;
        /** Frame encoded once at submission. */
        final String encodedFrame;
        /** True for entries that open a turn themselves. */
        final boolean opensTurn;
        /**
         * Tracks queued, sending, sent, cancel and completion states. Its boolean-returning
         * transitions refuse moves that no longer apply, which callers use to detect races.
         */
        final OutboundMessageStateMachine sm = new OutboundMessageStateMachine();
        final CompletableFuture<MessageId> future = new CompletableFuture<>();
        /**
         * From inputSm.acceptInput. completeInput waits only for entries whose sequence is at or
         * below its cutoff.
         */
        long acceptanceSequence;
        /** Write ticket once handed to the writer; null while queued. */
        volatile PriorityStdinWriter.WriteTicket ticket;
        /** Set while a local cancel tries to withdraw the unstarted write. */
        volatile boolean locallyCancelledBeforeWrite;
        /** The turn generation this write settles with. */
        volatile long settleGeneration = TURN_UNASSIGNED;
        /**
         * The write was handed to the writer and its completion has not been accounted on the
         * control lane yet.
         */
        boolean writeAccountingPending;
        /** CLI output proved that this write was processed. */
        boolean executionConfirmed;
        /** The CLI cancelled this entry before it could open a turn. */
        boolean abandonedBeforeTurn;

        /**
         * Encodes the frame in the constructor, so an encoding failure is thrown from submit
         * before the entry is admitted to any queue.
         */
        OutboundEntry(MessageId id, UserInput input, boolean opensTurn,
                WireCodec codec, Map<String, String> sessionCustomContext) {
            this.id = id;
            this.input = input;
            this.opensTurn = opensTurn;
            this.encodedFrame = encodeUserFrame(codec, input, id, sessionCustomContext);
        }
    }

    private SessionEngine(Mode mode, UserInput firstInput, SessionOptions options, Auth auth,
                          Settings settings) {
        this.mode = mode;
        this.firstInput = firstInput;
        this.options = options;
        this.notifications = settings.notifications != null
                ? settings.notifications
                : new StageNotifications();
        this.auth = auth;
        this.settings = settings;
        // Turn generations start from the settings value, which defaults to 0.
        this.turnSm = new TurnStateMachine(settings.initialTurnGeneration);
        this.diagnosticsListener = options.diagnosticsListener().orElse(settings.diagnosticsListener);

        // A single thread with an unbounded queue: control tasks never block their submitter, and
        // they run in submission order.
        this.controlLane = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), threadFactory("control")) {
            @Override
            public void execute(Runnable task) {
                // Every submission, including the control lane's own, takes controlSubmissionLock,
                // so the flag update and the enqueue cannot interleave with confirmOutputOnLane.
                synchronized (controlSubmissionLock) {
                    // A confirmation queued earlier sits ahead of this task and would not see its
                    // effects. Clearing the flag lets output observed after this task queue a
                    // fresh confirmation behind it.
                    if (!(task instanceof OutputConfirmation)) {
                        // a later confirmation must queue behind this task
                        outputConfirmationQueued = false;
                    }
                    // Enqueued under the lock, so queue order matches the order in which the flag
                    // was updated.
                    super.execute(task);
                }
            }

            @Override
            protected void terminated() {
                controlRoutingFinished = true;
                if (stdoutReaderFinished) {
                    completeStdoutConsumption();
                }
            }
        };
        this.hookLane = newLane("hook");
        this.deliveryLane = newLane("delivery");
        this.closerLane = newLane("closer");
        this.callbackLane = newLane("callback");
        // Created only when a listener exists: one thread, a bounded queue of
        // DIAGNOSTIC_QUEUE_CAPACITY, and AbortPolicy so an overflowing execute throws instead of
        // blocking.
        this.diagnosticsLane = diagnosticsListener == null ? null : new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(DIAGNOSTIC_QUEUE_CAPACITY),
                threadFactory("diagnostics"), new ThreadPoolExecutor.AbortPolicy());
        this.cancelLane = newLane("cancel");
        this.cancelNotificationLane = BoundedCancellationExecutor.create(threadFactory("cancel-notification"));
        // A mirror lane exists only when an external store is configured. The reader's
        // onTranscriptMirror returns early when it is null.
        this.mirrorLane = options.sessionStorage().externalStore().isPresent()
                ? newLane("mirror") : null;
        // A fork holds mirror writes until its bootstrap barrier releases them.
        this.mirrorHolding = mirrorLane != null && options.forkSession();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory("scheduler"));
        // A host-supplied executor replaces the callback lane as the final runner of host
        // callbacks; the SDK lane hop in invokeOnExecutor still applies.
        this.callbackExecutor = settings.callbackExecutor != null ? settings.callbackExecutor : callbackLane;
        // The spool decodes raw JSON lazily through the shared codec, so spilled messages can be
        // stored as raw text and decoded on read.
        this.spool = new MessageSpool(settings.spoolConfig, new MessageSpool.MessageDecoder() {
            @Override
            public SdkMessage decode(String rawJson) {
                return codec.decodeMessage(rawJson);
            }
        }, settings.spillFactory);
        // failEngineAsync moves the failure onto the closer lane, so the spool's own thread never
        // runs convergence.
        this.spool.setFailureListener(new Consumer<AlnevioException>() {
            @Override
            public void accept(AlnevioException cause) {
                failEngineAsync(cause);
            }
        });
        // Control frames leave through StdinFrameSender. flush_memory gets the memory drain
        // timeout instead of the general control request timeout. Timeouts run on the scheduler,
        // and cancel handling on cancelLane.
        this.dispatcher = new ControlDispatcher(new StdinFrameSender(), scheduler,
                options.controlRequestTimeoutMs(),
                Collections.singletonMap("flush_memory", options.memory().drainTimeoutMs()), 256,
                1024, new DispatcherDiagnostics(), cancelLane);
        // Memory control calls use dispatchControlCall without a capability name, so they bypass
        // the OPEN-state check that controlCall enforces. The last argument decides whether a
        // cancellation token may still start: a MutableCancellationToken atomically claims the
        // start, while any other token is only checked for cancellation.
        this.memory = new MemoryRuntime(
                options.memory(), controlLane, callbackLane, callbackExecutor, scheduler,
                (type, payload) -> dispatchControlCall(type, payload, null),
                (event, detail) -> emit(DiagnosticEvent.builder(event)
                        .sessionId(sessionId).detail(Redaction.redact(detail))),
                token -> token instanceof MutableCancellationToken
                        ? ((MutableCancellationToken) token).tryStart() : !token.isCancelled());
    }

    /**
     * Creates the engine and runs its startup on a dedicated daemon thread. A startup failure
     * fails the engine and converges its close.
     *
     * @param firstInput first user input; required for {@link Mode#QUERY}
     * @param auth       authentication to materialize
     * @return the engine whose {@link #initialization()} completes when the handshake is done
     */
    public static SessionEngine start(Mode mode, UserInput firstInput, SessionOptions options,
                                      Auth auth, Settings settings) {
        // The argument checks run before any thread or lane exists, so a rejected call leaves
        // nothing to clean up.
        if (mode == null) {
            throw new NullPointerException("mode");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        if (auth == null) {
            throw new NullPointerException("auth");
        }
        if (mode == Mode.QUERY && firstInput == null) {
            throw new NullPointerException("firstInput");
        }
        // A null settings object falls back to the defaults, which launch from the real process
        // environment and user home.
        SessionEngine engine = new SessionEngine(mode, firstInput, options, auth,
                settings != null ? settings : new Settings());
        // Startup runs off the caller's thread, so start returns at once. Callers learn the
        // outcome through initialization(), which fails with the startup cause.
        Thread startup = new Thread(new Runnable() {
            @Override
            public void run() {
                engine.runStartup();
            }
        }, "alnevio-sdk-startup-" + engine.engineId);
        // Daemon, so a hung startup cannot keep the JVM alive.
        startup.setDaemon(true);
        // Registered before start, so a blocking close() called from code running inside startup
        // is refused by isSdkThread.
        engine.sdkThreads.add(startup);
        startup.start();
        return engine;
    }

    /** Startup thread: resources first, then the reader, then the initialize handshake. */
    private void runStartup() {
        try {
            // Fails when closeAsync already ran, because enterClosing moves NEW through STARTING
            // to CLOSING first. Startup then throws, and failEngine converges the close.
            if (!sessionSm.tryTransition(SessionStateMachine.SessionState.NEW,
                    SessionStateMachine.SessionState.STARTING)) {
                throw new SessionClosedException("session closed before startup");
            }
            BrandProfile brand = settings.brand;
            BrandConflictDetector.detect();
            // Proxy URLs are registered for redaction before installation, launch or output can
            // echo them into diagnostics.
            registerStartupProxySecrets();
            ManagedRuntimeInstaller managed = null;
            // Only a missing explicit CLI path triggers the managed installer. Its close-requested
            // supplier lets a long install notice a close.
            if (!options.alnevioCliPath().isPresent()) {
                managed = new ManagedRuntimeInstaller(brand,
                        settings.lockTable != null ? settings.lockTable : RuntimeLockTable.shipped(),
                        settings.managedRuntime, settings.parentEnvironment, settings.userHome,
                        settings.platform != null ? settings.platform : PlatformTarget.detect(),
                        (type, detail) -> emit(DiagnosticEvent.builder(type)
                                .detail(Redaction.redact(detail))),
                        () -> closeRequested.get());
            }
            RuntimeResolver resolver = new RuntimeResolver(
                    brand, settings.parentEnvironment, settings.userHome, managed);
            Path executable;
            if (managed != null) {
                // Installation is the first step covered by the startup lease, so a close waits up
                // to startupLeaseBudgetMs for it before handing convergence back to this thread.
                acquireStartupLease();
                try {
                    executable = resolver.resolve(null);
                } catch (RuntimeInstallException installFailure) {
                    // When a close was requested during installation, the install failure is
                    // replaced by a closed exception, so a user close is not reported as an
                    // install error.
                    abortStartupIfCloseRequested();
                    throw installFailure;
                } finally {
                    releaseStartupLease();
                }
                abortStartupIfCloseRequested();
            } else {
                // An explicit alnevioCliPath skips installation, and its resolution runs outside the
                // startup lease.
                executable = resolver.resolve(options.alnevioCliPath().orElse(null));
            }
            // Null when no session store restore applies. Otherwise launchOptions lets the restore
            // rewrite the options used to build the CLI arguments.
            SessionStoreRestore restore = SessionStoreRestore.load(options);
            SessionOptions launchOptions = restore == null ? options : restore.launchOptions(options);
            // A second lease covers everything from secret materialization to starting the reader:
            // every resource releaseProcessScope must tear down is created inside it.
            acquireStartupLease();
            try {
                // Published under the lease, so a close racing startup can close the restore
                // through releaseProcessScope.
                this.sessionStoreRestore = restore;
                phase(PhaseListener.Phase.STARTUP_SECRETS);
                SecretMaterializer materializer = new SecretMaterializer(brand,
                        detail -> emit(DiagnosticEvent.builder("private_directory_cleanup_failed")
                                .detail(Redaction.redact(detail))));
                // Published before materialize runs, so releaseProcessScope can clean up a partly
                // materialized directory if a later step throws.
                this.secrets = materializer;
                materializer.registerProxyEnvironment(options.proxyEnvironment());
                materializer.materialize(auth, settings.parentEnvironment);
                // An MCP config file is materialized only when servers are configured; otherwise
                // no config argument is passed.
                Path mcpConfig = options.mcpServers().isEmpty() ? null : materializer
                        .materializeMcpConfig(McpConfigCodec.encode(options.mcpServers(), materializer));
                // One of several checks between expensive steps. Each releases what exists so far
                // and aborts startup if a close arrived meanwhile.
                abortStartupIfCloseRequested();

                phase(PhaseListener.Phase.STARTUP_LAUNCH);
                // Builds the child environment from the parent and option environments; the flag
                // is true on Windows hosts, detected from the os.name property.
                Map<String, String> childEnv = EnvironmentValidation.launchEnvironment(
                        settings.parentEnvironment, options.environment(),
                        System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
                                .contains("windows"));
                // The proxy variables join the child environment here; their literals were
                // registered for redaction before the launch.
                for (Map.Entry<String, SecretValue> proxy : options.proxyEnvironment().entrySet()) {
                    // Proxy values are revealed into the child environment as plain strings;
                    // registerStartupProxySecrets has already registered them for redaction.
                    childEnv.put(proxy.getKey(), new String(proxy.getValue().reveal()));
                }
                // The restore may add variables to childEnv before the materializer's final view
                // is taken.
                if (restore != null) {
                    restore.materialize(options, brand, settings.userHome, childEnv);
                    abortStartupIfCloseRequested();
                }
                // Lets the materializer add or replace variables, such as those for materialized
                // auth, in the child environment.
                childEnv = materializer.childEnvironment(childEnv);
                // Removal ignores case, so no differently cased copy of the entrypoint variable
                // survives to compete with the value set next on hosts with case-insensitive
                // environments.
                childEnv.keySet().removeIf(key -> "ALNEVIO_AGENT_SDK_ENTRYPOINT".equalsIgnoreCase(key));
                childEnv.put("ALNEVIO_AGENT_SDK_ENTRYPOINT", "sdk-java");
                // Arguments come from launchOptions (possibly rewritten by the restore), while the
                // working directory comes from the original options.
                LaunchPlan plan = new LaunchPlan(executable,
                        ProcessRuntime.arguments(CliArguments.forOptions(launchOptions, mcpConfig)),
                        childEnv, options.workingDirectory().orElse(null));

                // From here on the process runtime owns secret cleanup.
                runtimeOwnsSecrets = true;
                // The last argument is the callback the runtime invokes after its readers finish;
                // it unregisters the revealed secret literals.
                runtime = ProcessRuntime.start(plan, settings.launcher, materializer,
                        settings.processSettings,
                        detail -> emit(DiagnosticEvent.builder("process_tree_cleanup_degraded")
                                .capability("process_tree_cleanup")
                                .detail(Redaction.redact(detail))),
                        true, this::drainRevealedSecretLiteralsAfterReaders);
                abortStartupIfCloseRequested();
                // The spool starts only after the process runs, so it never holds storage for a
                // launch that failed.
                spool.start();

                phase(PhaseListener.Phase.STARTUP_WRITER);
                OutputStream stdin = runtime.stdin();
                // An installed interceptor wraps the raw stdin stream, and the writer then writes
                // through the wrapper.
                if (settings.stdinInterceptor != null) {
                    stdin = settings.stdinInterceptor.wrap(stdin);
                }
                // The second argument is passed as given. The stop budget is the process close
                // grace, raised to at least 1 ms so a zero grace still yields a positive bound.
                PriorityStdinWriter stdinWriter = new PriorityStdinWriter(stdin,
                        8, Math.max(1L, settings.processSettings.closeGraceMs()),
                        (Throwable fatal) -> {
                            // Writer death normally fails the engine, but not during a requested
                            // close, unless a memory drain is running and still needs stdin.
                            if (!closeRequested.get() || memory.draining()) {
                                failEngineAsync(preferKnownAuthenticationFailure(new AlnevioException("STDIN_WRITER_FAILED",
                                        "stdin writer terminated unexpectedly", false, fatal)));
                            }
                        });
                // Published before start, so close can stop the writer even if startup fails
                // between here and the reader start.
                this.writer = stdinWriter;
                abortStartupIfCloseRequested();
                stdinWriter.start();
                // Handlers are registered before the reader starts, so the first inbound control
                // request finds its handler. It also builds hookCallbacks, which the initialize
                // payload reads below.
                registerCallbacks();
                startReader();
            } finally {
                // The lease is released on every path, so a close waiting in
                // awaitStartupLeaseOrHandOff wakes even when startup throws.
                releaseStartupLease();
            }
            phase(PhaseListener.Phase.STARTUP_LEASE_RELEASED);
            // Checked after the lease is released: a close that handed convergence to this thread
            // makes this throw, and the catch then reaches failEngine, which calls
            // maybeConvergeHandedOff and finishes the close.
            abortStartupIfCloseRequested();

            // The handshake declares a fixed protocol version string; ProtocolNegotiator
            // reconciles it with what the CLI answers.
            JsonObject.Builder initPayload = JsonObject.builder().put("protocol_version",
                    JsonString.of("1.5.0"));
            initPayload.put("capabilities", JsonObject.builder()
                    .put("can_use_tool", JsonBoolean.of(options.canUseTool().isPresent())).build());
            // The hooks block is sent only when hooks exist. Its hook_N ids are the ones the CLI
            // echoes back in hook_callback requests.
            if (!hookCallbacks.isEmpty()) {
                initPayload.put("hooks", encodeHookRegistrations());
            }
            initPayload.put("supportsCatalogReadyInitialize", JsonBoolean.of(true))
                    .put("supportsCommandsChanged", JsonBoolean.of(true))
                    .put("supportsAvailableModelsUpdate", JsonBoolean.of(true));
            // A dynamic or policy selection tells the CLI that get_model_policy requests may be
            // sent; a configured initial model is announced here as well.
            ModelSelection selection = options.modelSelection().orElse(null);
            if (selection instanceof DynamicModelSelection) {
                DynamicModelSelection dynamic = (DynamicModelSelection) selection;
                if (dynamic.initialModel().isPresent()) {
                    initPayload.put("model", JsonString.of(dynamic.initialModel().get().value()));
                }
                initPayload.put("modelPolicyProvider", JsonBoolean.of(true));
            }
            if (selection instanceof PolicyModelSelection) {
                PolicyModelSelection policy = (PolicyModelSelection) selection;
                if (policy.initialModel().isPresent()) {
                    initPayload.put("model", JsonString.of(policy.initialModel().get().value()));
                }
                initPayload.put("modelPolicyProvider", JsonBoolean.of(true));
            }
            List<JsonValue> inProcessNames = new ArrayList<>();
            for (McpServerConfig server : options.mcpServers()) {
                if (server.inProcessHandler().isPresent()) {
                    inProcessNames.add(JsonString.of(server.name()));
                }
            }
            if (!inProcessNames.isEmpty()) {
                initPayload.put("sdkMcpServers", JsonArray.of(inProcessNames));
            }
            // A null configuration means memory is not configured, and the key is omitted.
            JsonObject memoryConfig = memory.configuration();
            if (memoryConfig != null) {
                initPayload.put("memory", memoryConfig);
            }
            // The request goes through StdinFrameSender, which records its id so the reader can
            // bind the system:init metadata to the matching response.
            JsonObject reply = awaitInitialize(dispatcher.sendRequest("initialize", initPayload.build()));
            String subtype = WireCodec.optString(reply, "subtype");
            // Only subtype success continues. Any other reply fails startup, quoting the CLI's
            // error text.
            if (!"success".equals(subtype)) {
                throw new ProtocolException("initialize failed: " + WireCodec.optString(reply, "error"));
            }
            JsonValue payloadValue = reply.get("response");
            // A missing or non-object response payload is treated as empty rather than failing the
            // handshake.
            JsonObject payload = payloadValue != null && payloadValue.isObject()
                    ? payloadValue.asObject() : JsonObject.empty();
            // initializationMetadata was set by the reader before the response was routed, so it
            // is visible here; it stays null when no system:init arrived before the response.
            ProtocolNegotiator.NegotiationResult negotiation =
                    new ProtocolNegotiator().negotiate(initializationMetadata, payload);
            for (String warning : negotiation.warnings()) {
                emit(DiagnosticEvent.builder("protocol_handshake_warning")
                        .detail(Redaction.redact(warning)));
            }
            // Capabilities become readable only after the handshake; checks made before this point
            // see UNKNOWN.
            capabilities.putAll(negotiation.capabilities());
            catalogs.seed(payload);
            // A session id declared in the metadata replaces any id taken earlier from agent
            // messages.
            String declaredSessionId = WireCodec.optString(initializationMetadata, "session_id");
            if (declaredSessionId != null) {
                sessionId = declaredSessionId;
            }
            EffectiveMemoryConfig effectiveMemory = memory.initialize(payload);
            InitializationResult result = new InitializationResult(
                    capabilities,
                    WireCodec.optString(initializationMetadata, "qodercli_version"),
                    negotiation.wireVersion(), declaredSessionId, effectiveMemory);
            // A configured session custom context, or a first input that needs a capability, fails
            // startup when the CLI did not declare support, instead of failing the first send
            // later.
            if (options.customContext().isPresent()) {
                requireInputCapability("custom_context_v1");
            }
            if (firstInput != null) {
                validateInputCapabilities(firstInput);
            }
            // dispatchControlCall is used directly because controlCallRequiringCapability refuses
            // while the session is still STARTING.
            if (options.planMode().isPresent()) {
                requireInputCapability("plan_mode_v1");
                abortStartupIfCloseRequested();
                // Blocks the startup thread on the reply; the dispatcher's control request timeout
                // bounds the wait.
                JsonObject plan = (JsonObject) dispatchControlCall("set_plan_mode",
                        planPayload(options.planMode().get()), "plan_mode_v1")
                        .toCompletableFuture().get();
                // The reply is decoded and the snapshot discarded, so only decoding has an effect
                // here.
                CatalogCodec.plan(plan);
                abortStartupIfCloseRequested();
            }
            // A forked session must confirm the bootstrap mirror before opening. The barrier fails
            // when no entries arrived or ingress failed, and the wait falls back to the default
            // control timeout when the configured one is non-positive.
            if (options.sessionStorage().externalStore().isPresent() && options.forkSession()) {
                if (capabilities.get("session_store_fork_barrier_v1")
                        != CapabilityState.SUPPORTED) {
                    throw new UnsupportedCliCapabilityException(
                        "session_store_fork_barrier_v1 is required for SessionStore fork");
                }
                mirrorBarrier(true).get(options.controlRequestTimeoutMs() > 0
                        ? options.controlRequestTimeoutMs()
                        : ControlDispatcher.DEFAULT_CONTROL_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }

            // QUERY mode writes its first user frame before the session opens.
            if (mode == Mode.QUERY) {
                // The startup query frame gets a fresh id but no OutboundEntry, so its only
                // accounting is startupQueryWriteAccountingPending and watchTurnOpeningWrite.
                String initialFrame = encodeUserFrame(codec, firstInput,
                        MessageId.of("msg_" + UUID.randomUUID()), options.customContext().orElse(null));
                // The input side takes this single input and completes right away, so later
                // submits in QUERY mode are refused with a closed-input error.
                inputSm.acceptInput();
                synchronized (outboundLock) {
                    // Set before the write is queued, so an interrupt arriving in between defers
                    // until the write is accounted.
                    startupQueryWriteAccountingPending = true;
                }
                // The turn begins before the frame is written, so output from this turn can never
                // arrive with no turn open.
                turnSm.beginTurn();
                watchTurnOpeningWrite(writer.enqueueInput(initialFrame));
                inputSm.complete();
            }

            // Fails when a close or failure moved the state off STARTING; initialization then
            // fails instead of reporting a session that is already ending.
            if (!sessionSm.tryTransition(SessionStateMachine.SessionState.STARTING,
                    SessionStateMachine.SessionState.OPEN)) {
                // close or failure raced startup: do not report initialization as successful
                AlnevioException cause = sessionSm.failureCause();
                throw cause != null ? cause : new SessionClosedException("session closed during startup");
            }
            emit(DiagnosticEvent.builder("session_initialized").sessionId(sessionId)
                    .detail(Redaction.redact("wire=" + negotiation.wireVersion())));
            // Completed only after the state is OPEN, so code that waits on initialization can
            // issue control calls immediately.
            initFuture.complete(result);
        } catch (Throwable t) {
            // Any throwable ends here. failEngine converges the close, including any resources the
            // aborted steps left behind.
            AlnevioException cause = toAlnevioException(t);
            // Every startup throwable ends in failEngine, which converges the close. Non-Alnevio
            // throwables become SESSION_STARTUP_FAILED.
            failEngine(cause);
        }
    }

    /**
     * Runs teardown on the startup thread itself before throwing, so the catch in runStartup finds
     * nothing left to release.
     */
    private void abortStartupIfCloseRequested() {
        if (!closeRequested.get()) {
            return;
        }
        // A close was requested during startup: release whatever startup has created so far.
        SessionClosedException cause = new SessionClosedException("session closed during startup");
        releaseProcessScope(cause);
        throw cause;
    }

    /**
     * Checking closeRequested under the same monitor that runClose waits on means that, once close
     * is waiting, startup cannot take a new lease.
     */
    private void acquireStartupLease() {
        synchronized (startupLease) {
            // A requested close owns teardown; startup must not acquire further resources.
            if (closeRequested.get()) {
                throw new SessionClosedException("session closed during startup");
            }
            startupInFlight = true;
        }
    }

    /**
     * Wakes a close waiting in awaitStartupLeaseOrHandOff.
     */
    private void releaseStartupLease() {
        synchronized (startupLease) {
            startupInFlight = false;
            startupLease.notifyAll();
        }
    }

    /** True when no startup phase is in flight and the caller may converge itself. */
    private boolean awaitStartupLeaseOrHandOff() {
        // The deadline is fixed on entry, so spurious wakeups do not extend the wait beyond
        // startupLeaseBudgetMs.
        synchronized (startupLease) {
            long deadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(settings.startupLeaseBudgetMs);
            while (startupInFlight) {
                // A remainder below one millisecond truncates to 0 and hands off, so wait(0),
                // which would block without limit, is never called.
                long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remainingMs <= 0L) {
                    return handOffConvergence();
                }
                try {
                    startupLease.wait(remainingMs);
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored, and the close is handed to the startup
                    // thread instead of being abandoned.
                    Thread.currentThread().interrupt();
                    return handOffConvergence();
                }
            }
            return true;
        }
    }

    /**
     * Called with startupLease held. After this returns false, the caller stops, and the startup
     * thread's failEngine later calls maybeConvergeHandedOff.
     */
    private boolean handOffConvergence() {
        // The startup thread sees closeRequested after it releases the lease and completes the close.
        convergenceHandedOff = true;
        emit(DiagnosticEvent.builder("close_handoff_to_startup").sessionId(sessionId)
                .detail("startup lease still held after " + settings.startupLeaseBudgetMs
                        + " ms; the startup thread completes the close after releasing its resources"));
        return false;
    }

    /** Completes a handed-off close once the startup lease is free. */
    private void maybeConvergeHandedOff(AlnevioException cause) {
        // Acts only once the handoff was recorded and the lease is free, and clears the flag under
        // the monitor so only one caller converges.
        synchronized (startupLease) {
            if (!convergenceHandedOff || startupInFlight) {
                return;
            }
            convergenceHandedOff = false;
        }
        try {
            // Convergence runs on the closer lane when possible. If that lane has already shut
            // down, it runs on this thread.
            closerLane.execute(new Runnable() {
                @Override
                public void run() {
                    convergeFailed(cause);
                }
            });
        } catch (RejectedExecutionException closed) {
            convergeFailed(cause);
        }
    }

    /** Reports a phase to the optional test listener. */
    private void phase(PhaseListener.Phase name) {
        // Read from settings on each call; null in production, so each phase point costs one field
        // read.
        PhaseListener listener = settings.phaseListener;
        if (listener != null) {
            listener.reached(name);
        }
    }

    // --- introspection ------------------------------------------------------------------------

    /** Current turn state. */
    TurnStateMachine.TurnState turnState() {
        // Package-private views of the state machines, for tests and package code.
        return turnSm.state();
    }

    /** Current session state. */
    SessionStateMachine.SessionState sessionState() {
        return sessionSm.state();
    }

    /** Current input state. */
    InputStateMachine.InputState inputState() {
        return inputSm.state();
    }

    private JsonObject awaitInitialize(CompletionStage<JsonObject> stage) throws Exception {
        // The dispatcher enforces the control request timeout; the extra five seconds only bound
        // this wait. A non-positive timeout waits without limit.
        CompletableFuture<JsonObject> future = stage.toCompletableFuture();
        // Example: with a 30000 ms timeout this waits at most 35000 ms; the dispatcher normally
        // fails first with its own timeout error.
        long timeoutMs = options.controlRequestTimeoutMs();
        try {
            return timeoutMs > 0
                    ? future.get(timeoutMs + 5_000L, TimeUnit.MILLISECONDS) : future.get();
        } catch (ExecutionException e) {
            // The cause is unwrapped so failEngine receives the dispatcher's exception and its
            // code, not an ExecutionException.
            Throwable cause = e.getCause();
            // The cause is rethrown unwrapped, so failEngine sees the original AlnevioException with
            // its code.
            throw cause instanceof Exception ? (Exception) cause : e;
        } catch (TimeoutException e) {
            throw new ProtocolException("initialize timed out", e);
        }
    }

    // --- inbound control dispatch -------------------------------------------------------------

    private void registerCallbacks() {
        // Each handler is registered only when its feature is configured. An inbound request of an
        // unregistered type is left to the dispatcher's default handling.
        if (memory.configured()) {
            dispatcher.registerAsyncHandler("memory_should_generate", (id, request, token) ->
                    memory.shouldGenerate(request, token));
        }
        if (options.canUseTool().isPresent()) {
            final ToolPermissionHandler handler = options.canUseTool().get();
            dispatcher.registerAsyncHandler("can_use_tool", new ControlDispatcher.AsyncInboundHandler() {
                @Override
                public CompletionStage<JsonObject> handle(String requestId, JsonObject request,
                                                          CancellationToken cancellation) {
                    return invokeCanUseTool(handler, request, cancellation);
                }
            });
        }
        if (!options.hooks().isEmpty()) {
            // Pre-increment numbers the first registration hook_1; the ids must match those sent
            // in the initialize hooks payload.
            int id = 0;
            for (HookRegistration registration : options.hooks()) {
                hookCallbacks.put("hook_" + ++id, registration);
            }
            dispatcher.registerAsyncHandler("hook_callback", new ControlDispatcher.AsyncInboundHandler() {
                @Override
                public CompletionStage<JsonObject> handle(String requestId, JsonObject request,
                                                          CancellationToken cancellation) {
                    return invokeHook(request, cancellation);
                }
            });
        }
        // Null unless the model selection is dynamic or policy-based; a null provider registers no
        // get_model_policy handler.
        final ModelDecisionProvider modelProvider =
            decisionProvider(options.modelSelection().orElse(null));
        if (modelProvider != null) {
            dispatcher.registerAsyncHandler("get_model_policy", new ControlDispatcher.AsyncInboundHandler() {
                @Override
                public CompletionStage<JsonObject> handle(String requestId, JsonObject request,
                                                          CancellationToken cancellation) {
                    // The request context is built when the request arrives, so it carries the
                    // session id known at that time.
                    return invokeResolveModel(modelProvider,
                        ModelPolicyCodec.context(request, sessionId),
                        cancellation);
                }
            });
        }
        if (options.onElicitation().isPresent()) {
            final ElicitationHandler handler = options.onElicitation().get();
            dispatcher.registerAsyncHandler("elicitation", new ControlDispatcher.AsyncInboundHandler() {
                @Override
                public CompletionStage<JsonObject> handle(String requestId, JsonObject request,
                                                          CancellationToken cancellation) {
                    return invokeElicitation(handler, request, cancellation);
                }
            });
        }
        for (McpServerConfig server : options.mcpServers()) {
            if (server.inProcessHandler().isPresent()) {
                // Each engine opens its own connection on the server's handler. A null connection
                // fails startup while the lease is still held.
                InProcessMcpHandler connection = server.inProcessHandler().get().newConnection();
                if (connection == null) {
                    throw new NullPointerException("MCP newConnection returned null");
                }
                inProcessMcpServers.put(server.name(), connection);
                // A fresh request-id table per server, shared by the mcp_message handler and its
                // cancellation path.
                inProcessMcpRequestIds.put(server.name(), new ConcurrentHashMap<>());
            }
        }
        if (!inProcessMcpServers.isEmpty()) {
            dispatcher.registerAsyncHandler("mcp_message", new ControlDispatcher.AsyncInboundHandler() {
                @Override
                public CompletionStage<JsonObject> handle(String requestId, JsonObject request,
                                                          CancellationToken cancellation) {
                    return invokeInProcessMcp(requestId, request, cancellation);
                }
            });
        }
        // Token providers are wired according to the auth in use.
        if (auth instanceof ServiceAccountTokenProviderAuth) {
            final ServiceAccountTokenProvider provider =
                    ((ServiceAccountTokenProviderAuth) auth).provider();
            dispatcher.registerAsyncHandler("fetch_service_account_token",
                    new ControlDispatcher.AsyncInboundHandler() {
                        @Override
                        public CompletionStage<JsonObject> handle(String requestId, JsonObject request,
                                                                  CancellationToken cancellation) {
                            return invokeTokenProvider("fetch_service_account_token",
                                    "service_account_token_unavailable", cancellation,
                                    new CallbackInvocation<SecretValue>() {
                                        @Override
                                        public CompletionStage<SecretValue> invoke() throws Exception {
                                            return provider.fetchServiceAccountToken();
                                        }
                                    });
                        }
                    });
        }
        if (auth instanceof JobTokenProviderAuth) {
            final JobTokenProvider provider = ((JobTokenProviderAuth) auth).provider();
            dispatcher.registerAsyncHandler("fetch_job_token",
                    new ControlDispatcher.AsyncInboundHandler() {
                        @Override
                        public CompletionStage<JsonObject> handle(String requestId, JsonObject request,
                                                                  CancellationToken cancellation) {
                            return invokeTokenProvider("fetch_job_token", "job_token_unavailable",
                                    cancellation, new CallbackInvocation<SecretValue>() {
                                        @Override
                                        public CompletionStage<SecretValue> invoke() throws Exception {
                                            return provider.fetchJobToken();
                                        }
                                    });
                        }
                    });
        }
    }

    /** Maps a host token provider result to the wire response. */
    private CompletionStage<JsonObject> invokeTokenProvider(String what, String errorCode,
                                                            CancellationToken cancellation,
                                                            CallbackInvocation<SecretValue> fetch) {
        // A failed or null token maps to the given error code without the host's exception
        // attached. A token is registered for redaction before it goes into the response, so it
        // cannot reach diagnostics unredacted.
        CompletionStage<SecretValue> outcome = invokeOnExecutor(callbackExecutor, cancellation, fetch);
        CompletableFuture<JsonObject> mapped = new CompletableFuture<>();
        outcome.whenComplete(new BiConsumer<SecretValue, Throwable>() {
            @Override
            public void accept(SecretValue token, Throwable t) {
                if (t != null || token == null) {
                    mapped.completeExceptionally(new AlnevioException(errorCode,
                            "the host token provider did not supply a token", false));
                } else {
                    String revealed = new String(token.reveal());
                    registerControlSecret(revealed);
                    mapped.complete(JsonObject.builder().put("token", JsonString.of(revealed)).build());
                }
            }
        });
        // The control request timeout bounds the whole fetch, including the hop through the
        // callback lane.
        return withTimeout(mapped, options.controlRequestTimeoutMs(),
                timeoutSupplier(what, options.controlRequestTimeoutMs()));
    }

    /** Reveals a control-plane SecretValue and registers it for redaction. */
    public String revealControlSecret(SecretValue secret) {
        // Revealing after close throws instead of registering a literal that the final drain would
        // never unregister.
        synchronized (secretLeaseLock) {
            if (secretLeasesClosed) {
                throw new SessionClosedException("control secret lease is closed");
            }
            String revealed = new String(secret.reveal());
            registerControlSecret(revealed);
            return revealed;
        }
    }

    private void registerControlSecret(String revealed) {
        // After the leases close, a literal is neither registered nor recorded, so the final drain
        // never misses one.
        synchronized (secretLeaseLock) {
            if (!secretLeasesClosed) {
                Redaction.registerSecretLiteral(revealed);
                revealedSecretLiterals.add(revealed);
            }
        }
    }

    private void registerStartupProxySecrets() {
        // Registers proxy URLs from the session proxy environment and from each MCP server's
        // environment. A plain env entry is skipped when the secret env has the same key, because
        // the secret value is the one registered.
        for (SecretValue proxy : options.proxyEnvironment().values()) {
            revealProxySecret(proxy);
        }
        for (McpServerConfig server : options.mcpServers()) {
            for (Map.Entry<String, String> entry : server.env().entrySet()) {
                if (ProxySecrets.isProxyVariable(entry.getKey())
                        && !server.secretEnv().containsKey(entry.getKey())) {
                    revealProxySecret(SecretValue.of(entry.getValue()));
                }
            }
            for (Map.Entry<String, SecretValue> entry : server.secretEnv().entrySet()) {
                if (ProxySecrets.isProxyVariable(entry.getKey())) {
                    revealProxySecret(entry.getValue());
                }
            }
        }
    }

    private String revealProxySecret(SecretValue proxy) {
        // The whole reveal runs under secretLeaseLock, so the literal and the parts ProxySecrets
        // derives from it are all registered before close can drain.
        synchronized (secretLeaseLock) {
            if (secretLeasesClosed) {
                throw new SessionClosedException("control secret lease is closed");
            }
            String url = new String(proxy.reveal());
            ProxySecrets.register(url, this::registerControlSecret);
            return url;
        }
    }

    /** Changes the proxy settings; an empty proxy URL clears the proxy. */
    public CompletionStage<JsonObject> setProxy(ProxySettings proxy) {
        // An empty URL is sent as JSON null, which clears the proxy. A reveal after close becomes
        // a failed stage instead of a thrown exception.
        try {
            String url = revealProxySecret(proxy.proxyUrlSecret());
            return controlCall("set_proxy", JsonObject.builder().put("proxy",
                    url.isEmpty() ? JsonNull.INSTANCE : JsonString.of(url)).build());
        } catch (SessionClosedException closed) {
            return failedStage(closed);
        }
    }

    /**
     * The wire request is decoded on the calling lane. The handler runs through invokeOnExecutor,
     * and its result is checked against the offered options before it is encoded, so an invalid
     * choice fails the control request rather than reaching the CLI.
     */
    private CompletionStage<JsonObject> invokeCanUseTool(ToolPermissionHandler handler,
                                                         JsonObject request,
                                                         CancellationToken cancellation) {
        final ToolPermissionRequest permissionRequest = ToolPermissionRequest.fromWire(request);
        CompletionStage<PermissionResult> outcome =
                invokeOnExecutor(callbackExecutor, cancellation, new CallbackInvocation<PermissionResult>() {
                    @Override
                    public CompletionStage<PermissionResult> invoke() throws Exception {
                        return handler.canUseTool(permissionRequest, cancellation);
                    }
                });
        CompletionStage<JsonObject> mapped = outcome.thenApply(new Function<PermissionResult, JsonObject>() {
            @Override
            public JsonObject apply(PermissionResult result) {
                validatePermissionScope(permissionRequest, result);
                return encodePermissionResult(result);
            }
        });
        return withTimeout(mapped, options.controlRequestTimeoutMs(),
                timeoutSupplier("can_use_tool", options.controlRequestTimeoutMs()));
    }

    private static void validatePermissionScope(
            ToolPermissionRequest request, PermissionResult result) {
        // Validation applies only to allowed results on requests that carry an options list;
        // denials and option-less requests pass unchecked.
        if (result == null || !result.isAllowed() || !request.raw().contains("options")) {
            return;
        }
        // No scope means ONCE. For example, an allowed result without a scope is valid only if
        // some allowed option's outcome equals ONCE's outcome string.
        String desired = result.scope().orElse(PermissionScope.ONCE).outcome();
        boolean available = false;
        for (PermissionOption option : request.options()) {
            if (desired.equals(option.outcome().orElse(null)) && option.allowed()) {
                available = true;
                break;
            }
        }
        if (!available) {
            throw new InvalidOptionsException("permission result selects an unavailable approval option");
        }
    }

    /**
     * A deny result sends its reason as message; an allowed result may add a permission scope and
     * replacement tool input.
     */
    private static JsonObject encodePermissionResult(PermissionResult result) {
        if (result == null) {
            throw new NullPointerException("the permission handler resolved null");
        }
        JsonObject.Builder builder = JsonObject.builder()
                .put("behavior", JsonString.of(result.isAllowed() ? "allow" : "deny"));
        if (result.isAllowed()) {
            if (result.scope().isPresent()) {
                builder.put("permissionScope",
                        JsonString.of(result.scope().get().wireValue()));
            }
            if (result.updatedInput().isPresent()) {
                builder.put("updatedInput", result.updatedInput().get());
            }
        } else if (result.denyReason().isPresent()) {
            builder.put("message", JsonString.of(result.denyReason().get()));
        }
        return builder.build();
    }

    /** Dispatches a hook callback on the hook lane. */
    private CompletionStage<JsonObject> invokeHook(JsonObject request, CancellationToken cancellation) {
        // An unknown callback id fails the control request instead of invoking any handler.
        String callbackId = WireCodec.optString(request, "callback_id");
        final HookRegistration registration = hookCallbacks.get(callbackId);
        if (registration == null) {
            return failedStage(new AlnevioException("UNKNOWN_HOOK_CALLBACK",
                    "unknown hook callback_id '" + callbackId + "'", false));
        }
        // The payload is read from input and, failing that, from payload. The event name comes
        // from the request, then from the payload's hook_event_name, then from the registration.
        JsonValue payload = request.get("input");
        if (payload == null) {
            payload = request.get("payload");
        }
        String eventName = WireCodec.optString(request, "event_name");
        if (eventName == null && payload != null && payload.isObject()) {
            eventName = WireCodec.optString(payload.asObject(), "hook_event_name");
        }
        final HookEvent event = HookEvent.of(
                eventName != null ? eventName : registration.event(),
                WireCodec.optString(request, "matcher"),
                payload);
        // Hook handlers run on the hook lane itself: the lane hop and the run happen on the same
        // thread, and the host callback executor is not used.
        CompletionStage<JsonValue> outcome =
                invokeOnExecutor(hookLane, cancellation, new CallbackInvocation<JsonValue>() {
                    @Override
                    public CompletionStage<JsonValue> invoke() throws Exception {
                        return registration.handler().onHookEvent(event);
                    }
                });
        // An object result is sent unchanged; any other value, including null, is wrapped under
        // output.
        CompletionStage<JsonObject> mapped = outcome.thenApply(new Function<JsonValue, JsonObject>() {
            @Override
            public JsonObject apply(JsonValue value) {
                if (value != null && value.isObject()) {
                    return value.asObject();
                }
                return JsonObject.builder().put("output", value != null ? value
                        : JsonNull.INSTANCE).build();
            }
        });
        // A positive per-registration timeout overrides the session's control request timeout for
        // that hook.
        long timeoutMs = registration.timeoutMs() > 0 ? registration.timeoutMs() : options.controlRequestTimeoutMs();
        return withTimeout(mapped, timeoutMs, timeoutSupplier("hook_callback", timeoutMs));
    }

    /**
     * The timeout comes from resolveModelTimeoutMs, and a non-positive value disables it. Expiry
     * fails with MODEL_RESOLUTION_TIMEOUT rather than a control timeout.
     */
    private CompletionStage<JsonObject> invokeResolveModel(
            final ModelDecisionProvider provider,
            final ModelRequestContext context,
            CancellationToken cancellation) {
        CompletionStage<ModelPolicyResult> outcome =
            invokeOnExecutor(callbackExecutor, cancellation,
                new CallbackInvocation<ModelPolicyResult>() {
                @Override
                public CompletionStage<ModelPolicyResult> invoke() throws Exception {
                    return provider.resolve(context);
                }
            });
        CompletionStage<JsonObject> mapped = outcome.thenApply(
            new Function<ModelPolicyResult, JsonObject>() {
                @Override
                public JsonObject apply(ModelPolicyResult result) {
                    if (result == null) {
                        throw new NullPointerException("the model policy provider resolved null");
                    }
                    JsonObject.Builder encoded = JsonObject.builder();
                    if (result.model().isPresent()) {
                        encoded.put("model", JsonString.of(result.model().get().value()));
                    }
                    if (result.parameters().isPresent()) {
                        encoded.put("parameters", result.parameters().get());
                    }
                    if (result.taskId().isPresent()) {
                        encoded.put("task_id", JsonString.of(result.taskId().get()));
                    }
                    if (result.subTask().isPresent()) {
                        encoded.put("sub_task", JsonString.of(result.subTask().get()));
                    }
                    return encoded.build();
                }
            });
        final long timeoutMs = options.resolveModelTimeoutMs();
        return withTimeout(mapped, timeoutMs, new Supplier<AlnevioException>() {
            @Override
            public AlnevioException get() {
                return new AlnevioException("MODEL_RESOLUTION_TIMEOUT",
                    "dynamic model resolution exceeded " + timeoutMs
                        + " ms; the requesting turn fails fatally without fallback", false);
            }
        });
    }

    private static ModelDecisionProvider decisionProvider(
        ModelSelection selection) {
        // A policy selection already yields a decision provider; a dynamic one is adapted by
        // mapping each resolved model through ModelPolicyResult::select.
        if (selection instanceof PolicyModelSelection) {
            return ((PolicyModelSelection) selection).provider();
        }
        if (selection instanceof DynamicModelSelection) {
            final ModelPolicyProvider policyProvider =
                ((DynamicModelSelection) selection).provider();
            return new ModelDecisionProvider() {
                @Override
                public CompletionStage<ModelPolicyResult> resolve(
                    ModelRequestContext context) throws Exception {
                    return policyProvider.resolveModel(context).thenApply(
                        ModelPolicyResult::select);
                }
            };
        }
        return null;
    }

    private CompletionStage<JsonObject> invokeElicitation(ElicitationHandler handler, JsonObject request,
                                                          CancellationToken cancellation) {
        // The server name falls back from mcp_server_name to server_name to an empty string, so
        // the handler never receives null.
        String serverName = WireCodec.optString(request, "mcp_server_name");
        if (serverName == null) {
            serverName = WireCodec.optString(request, "server_name");
        }
        final ElicitationRequest elicitation = ElicitationRequest.of(serverName != null ? serverName : "",
                WireCodec.optString(request, "message"),
                request.get("requested_schema"),
                request);
        CompletionStage<ElicitationResult> outcome =
                invokeOnExecutor(callbackExecutor, cancellation, new CallbackInvocation<ElicitationResult>() {
                    @Override
                    public CompletionStage<ElicitationResult> invoke() throws Exception {
                        return handler.onElicitation(elicitation);
                    }
                });
        CompletionStage<JsonObject> mapped = outcome.thenApply(new Function<ElicitationResult, JsonObject>() {
            @Override
            public JsonObject apply(ElicitationResult result) {
                if (result == null) {
                    throw new NullPointerException("the elicitation handler resolved null");
                }
                JsonObject.Builder builder = JsonObject.builder()
                        .put("action", JsonString.of(result.action()));
                if (result.content().isPresent()) {
                    builder.put("content", result.content().get());
                }
                return builder.build();
            }
        });
        return withTimeout(mapped, options.controlRequestTimeoutMs(),
                timeoutSupplier("elicitation", options.controlRequestTimeoutMs()));
    }

    /**
     * Only the exception's class name is reported, so handler messages never reach diagnostics.
     */
    private void reportMcpCancelNotificationFailure(Throwable failure) {
        emit(DiagnosticEvent.builder("mcp_cancel_notification_failed")
                .detail(Redaction.redact(failure.getClass().getName())));
    }

    /**
     * Ordinary JSON-RPC messages run through the callback path with duplicate-id and capacity
     * checks. A cancellation notification without an id instead cancels the matching in-flight
     * control request and is forwarded on its own bounded lane, and it receives an immediate null
     * response.
     */
    private CompletionStage<JsonObject> invokeInProcessMcp(String requestId, JsonObject request,
                                                           CancellationToken cancellation) {
        String serverName = WireCodec.optString(request, "server_name");
        final InProcessMcpHandler handler = serverName != null ? inProcessMcpServers.get(serverName) : null;
        if (handler == null) {
            return failedStage(new AlnevioException("UNKNOWN_MCP_SERVER",
                    "no in-process MCP server named '" + serverName + "'", false));
        }
        JsonValue message = request.get("message");
        final JsonValue rpc = message != null ? message : JsonObject.empty();
        final ConcurrentHashMap<JsonValue, String> ids = inProcessMcpRequestIds.get(serverName);
        JsonObject object = rpc.isObject() ? rpc.asObject() : JsonObject.empty();
        String method = WireCodec.optString(object, "method");
        if ("notifications/cancelled".equals(method) && !object.contains("id")) {
            JsonValue params = object.get("params");
            JsonValue target = params != null && params.isObject()
                    ? params.asObject().get("requestId") : null;
            // Only string or numeric JSON-RPC ids are tracked, so other id types cannot match.
            if (target != null && (target.isString() || target.isNumber())) {
                // Looks up the control request currently serving that JSON-RPC id; the dispatcher
                // then cancels it as if the CLI had sent a cancel.
                String controlId = ids.get(target);
                if (controlId != null) {
                    dispatcher.onCancelRequest(controlId);
                }
            }
            try {
                // Runs on the cancellation-notification lane, so a slow handler cannot delay the
                // immediate response below.
                cancelNotificationLane.execute(() -> {
                    try {
                        // cancellation notifications go to the handler on their own bounded lane
                        CompletionStage<JsonValue> stage = handler.handle(rpc, cancellation);
                        if (stage == null) {
                            reportMcpCancelNotificationFailure(new NullPointerException());
                        } else {
                            stage.whenComplete((ignored, stageFailure) -> {
                                if (stageFailure != null) {
                                    reportMcpCancelNotificationFailure(stageFailure);
                                }
                            });
                        }
                    } catch (Throwable failure) {
                        reportMcpCancelNotificationFailure(failure);
                    }
                });
            } catch (RejectedExecutionException bounded) {
                // lane full or closed: the notification is dropped
            }
            return CompletableFuture.completedFuture(
                    JsonObject.builder().put("mcp_response", JsonNull.INSTANCE).build());
        }
        // The initialize method and non-scalar ids are not tracked, so they skip both the
        // duplicate check and the 128-id cap.
        JsonValue rpcId = object.get("id");
        boolean tracked = rpcId != null && (rpcId.isString() || rpcId.isNumber())
                && !"initialize".equals(method);
        if (tracked) {
            // Locking the table makes the duplicate check, the size check and the insertion one
            // atomic step; removal relies on the map's own atomic remove.
            synchronized (ids) {
                if (ids.containsKey(rpcId)) {
                    return failedStage(new AlnevioException("DUPLICATE_MCP_REQUEST_ID",
                            "MCP request id is already in progress", false));
                }
                if (ids.size() >= 128) {
                    // bound the unfinished request ids tracked per connection
                    return failedStage(new AlnevioException("MCP_REQUEST_CAPACITY_EXCEEDED",
                            "MCP connection has 128 unfinished request ids; retry after a handler completes", false));
                }
                ids.put(rpcId, requestId);
            }
        }
        CompletionStage<JsonValue> outcome = invokeOnExecutor(callbackExecutor, cancellation,
                new CallbackInvocation<JsonValue>() {
                    @Override
                    public CompletionStage<JsonValue> invoke() throws Exception {
                        return handler.handle(rpc, cancellation);
                    }
                });
        CompletionStage<JsonObject> mapped = outcome.thenApply(new Function<JsonValue, JsonObject>() {
            @Override
            public JsonObject apply(JsonValue value) {
                return JsonObject.builder().put("mcp_response", value != null ? value
                        : JsonNull.INSTANCE).build();
            }
        });
        CompletionStage<JsonObject> timed = withTimeout(mapped, options.controlRequestTimeoutMs(),
                timeoutSupplier("mcp_message", options.controlRequestTimeoutMs()));
        // Removal waits for the handler's outcome, not for the timed stage, so a timed-out request
        // keeps its id until the handler finishes. The two-argument remove keeps a newer mapping
        // for the same id.
        outcome.whenComplete((value, failure) -> {
            if (tracked) {
                ids.remove(rpcId, requestId);
            }
        });
        return timed;
    }

    /**
     * Groups registrations by event in first-seen order. For example, registrations with events
     * E1, E2, E1 encode as {"E1":[{hook_1},{hook_3}],"E2":[{hook_2}]}, each entry holding its
     * matcher and single callback id.
     */
    private JsonObject encodeHookRegistrations() {
        Map<String, List<JsonValue>> byEvent = new LinkedHashMap<>();
        for (Map.Entry<String, HookRegistration> entry : hookCallbacks.entrySet()) {
            HookRegistration registration = entry.getValue();
            JsonObject.Builder wire = JsonObject.builder();
            if (registration.matcher().isPresent()) {
                wire.put("matcher", JsonString.of(registration.matcher().get()));
            }
            wire.put("hookCallbackIds", JsonArray.of(Collections.<JsonValue>singletonList(
                    JsonString.of(entry.getKey()))));
            List<JsonValue> list = byEvent.get(registration.event());
            if (list == null) {
                list = new ArrayList<>();
                byEvent.put(registration.event(), list);
            }
            list.add(wire.build());
        }
        JsonObject.Builder hooks = JsonObject.builder();
        for (Map.Entry<String, List<JsonValue>> entry : byEvent.entrySet()) {
            hooks.put(entry.getKey(), JsonArray.of(entry.getValue()));
        }
        return hooks.build();
    }

    /**
     * Runs a host callback on the given executor after a hop through the SDK hook or callback
     * lane; the returned stage completes with the callback's own stage.
     */
    private <T> CompletionStage<T> invokeOnExecutor(final Executor executor,
                                                    CallbackInvocation<T> invocation) {
        // Convenience form with no cancellation token: the callback always starts.
        return invokeOnExecutor(executor, null, invocation);
    }

    /**
     * The SDK lane is the hook lane when the target is the hook lane, otherwise the callback lane.
     * The hop there keeps the caller, usually the control lane, from running host code. The host
     * callback then runs on the SDK lane or on the target executor, and its stage's outcome is
     * copied into the returned future.
     */
    private <T> CompletionStage<T> invokeOnExecutor(final Executor executor,
                                                     final CancellationToken cancellation,
                                                     CallbackInvocation<T> invocation) {
        final CompletableFuture<T> outcome = new CompletableFuture<>();
        final Executor sdkLane = executor == hookLane ? hookLane : callbackLane;
        try {
            sdkLane.execute(() -> {
                try {
                    final Runnable callback = new Runnable() {
                        @Override
                        public void run() {
                            boolean cancelledBeforeStart;
                            // tryStart atomically claims the start, so a cancellation racing it
                            // either prevents the callback or arrives after it has started, never
                            // both.
                            if (cancellation instanceof MutableCancellationToken) {
                                cancelledBeforeStart =
                                        !((MutableCancellationToken) cancellation).tryStart();
                            } else {
                                cancelledBeforeStart = cancellation != null
                                        && cancellation.isCancelled();
                            }
                            if (cancelledBeforeStart) {
                                outcome.completeExceptionally(new CancellationException(
                                        "cancelled before the host callback started"));
                                return;
                            }
                            try {
                                CompletionStage stage = invocation.invoke();
                                // A null stage fails with NullPointerException instead of leaving
                                // the request unanswered.
                                if (stage == null) {
                                    outcome.completeExceptionally(new NullPointerException(
                                            "host callback returned a null stage"));
                                    return;
                                }
                                stage.whenComplete(new BiConsumer<Object, Throwable>() {
                                    @Override
                                    public void accept(Object value, Throwable t) {
                                        if (t != null) {
                                            outcome.completeExceptionally(t);
                                        } else {
                                            outcome.complete((T) value);
                                        }
                                    }
                                });
                            } catch (Throwable t) {
                                outcome.completeExceptionally(t);
                            }
                        }
                    };
                    // When the target executor is the SDK lane itself, run the callback directly.
                    if (executor == sdkLane) {
                        callback.run();
                    } else {
                        executor.execute(callback);
                    }
                } catch (RejectedExecutionException rejected) {
                    // Rejection by the host executor becomes a CallbackRejectedException, so the
                    // CLI receives an error reply instead of waiting until the timeout.
                    outcome.completeExceptionally(new CallbackRejectedException(
                        "host callback executor rejected the handoff", rejected));
                } catch (Throwable submissionFailure) {
                    outcome.completeExceptionally(submissionFailure);
                }
            });
        } catch (RejectedExecutionException rejected) {
            outcome.completeExceptionally(new CallbackRejectedException(
                "host callback executor rejected the handoff", rejected));
        }
        return outcome;
    }

    private interface CallbackInvocation<T> {
        CompletionStage<T> invoke() throws Exception;
    }

    /** Fails the stage with the supplied exception after timeoutMs; non-positive disables it. */
    private <T> CompletionStage<T> withTimeout(final CompletionStage<T> stage, long timeoutMs,
                                               final Supplier<AlnevioException> onTimeout) {
        // Returns the same future the stage converts to; the deadline completes it exceptionally,
        // and a completion that comes later has no effect.
        if (timeoutMs <= 0) {
            return stage;
        }
        final CompletableFuture<T> future = stage.toCompletableFuture();
        final Runnable deadline = new Runnable() {
            @Override
            public void run() {
                future.completeExceptionally(onTimeout.get());
            }
        };
        ScheduledFuture<?> task;
        try {
            // If the scheduler has shut down, the stage is returned without a deadline, so callers
            // still get a result.
            task = scheduler.schedule(deadline, timeoutMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closed) {
            // scheduler already shut down: no deadline
            return future;
        }
        future.whenComplete(new BiConsumer<T, Throwable>() {
            @Override
            public void accept(T ignored, Throwable outcome) {
                // Cancels the deadline once the stage completes either way, so no timer outlives
                // its request.
                task.cancel(false);
            }
        });
        // test hook observing armed deadlines
        if (settings.callbackTimeoutListener != null) {
            // Gives tests the deadline runnable so they can fire it without waiting.
            settings.callbackTimeoutListener.accept(deadline);
        }
        return future;
    }

    /**
     * Builds a fresh exception on each call, so every timeout carries its own stack trace and the
     * configured duration.
     */
    private Supplier<AlnevioException> timeoutSupplier(final String what, final long timeoutMs) {
        return new Supplier<AlnevioException>() {
            @Override
            public AlnevioException get() {
                return new ControlRequestTimeoutException(
                        what + " host callback timed out after " + timeoutMs + " ms");
            }
        };
    }

    // --- stdout reader and routing ------------------------------------------------------------

    private void startReader() {
        // The framer bounds each stdout line by settings.maxFrameBytes; the router decodes
        // envelopes and calls the ReaderListener.
        final BoundedUtf8JsonlFramer framer = new BoundedUtf8JsonlFramer(
                runtime.stdout(), settings.maxFrameBytes);
        final EnvelopeRouter router = new EnvelopeRouter(codec, new ReaderListener());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(framer, router);
            }
        }, "alnevio-sdk-stdout-reader-" + engineId);
        reader.setDaemon(true);
        sdkThreads.add(reader);
        // Published before start; cleared again if the thread cannot start.
        readerThread = reader;
        try {
            reader.start();
        } catch (RuntimeException | Error startFailure) {
            readerThread = null;
            throw startFailure;
        }
    }

    /** Reads and routes frames until EOF; framing and protocol failures are fatal. */
    private void readLoop(BoundedUtf8JsonlFramer framer, EnvelopeRouter router) {
        // Stays null for a normal EOF or an expected shutdown; only a non-null failure fails the
        // engine.
        AlnevioException failure = null;
        try {
            String frame;
            while ((frame = framer.nextFrame()) != null) {
                router.route(frame);
            }
        } catch (IOException io) {
            // Shutdown is checked again after readerExitFailure, which can wait up to two seconds,
            // because a close may be requested during that wait.
            if (!expectedReaderShutdown()) {
                failure = readerExitFailure("stdout read failed: " + io.getMessage(), io);
                if (expectedReaderShutdown()) {
                    failure = null; // a close raced the read failure
                }
            }
        } catch (AlnevioException protocolFailure) {
            // at EOF, wait briefly for the exit status before classifying the failure
            if (!expectedReaderShutdown()) {
                // At EOF the protocol error may be a symptom of the process exiting, so the exit
                // status is awaited before the failure is classified.
                if (framer.isAtEof()) {
                    awaitReaderExitStatus();
                }
                if (!expectedReaderShutdown()) {
                    failure = preferKnownAuthenticationFailure(protocolFailure);
                    // The process-exit detail is attached only when no authentication failure
                    // replaced the protocol failure, and only when an exit code is known.
                    if (failure == protocolFailure && framer.isAtEof()
                            && runtime.exitCode() != null) {
                        failure.addSuppressed(new CliProcessException(
                                "CLI exited while decoding stdout", runtime.exitCode(),
                                runtime.stderrTail()));
                    }
                }
            }
        } catch (Throwable otherFailure) {
            // Any other throwable, including an Error, is wrapped, so the engine always fails with
            // an SDK exception.
            failure = new AlnevioException("READER_FAILED",
                    "stdout reader failed (" + otherFailure.getClass().getName() + ")", false,
                    otherFailure);
        } finally {
            try {
                // Runs in a finally block so every reader exit, normal or not, reaches failure
                // handling and completion signalling.
                onReaderExit(failure);
            } finally {
                // Set before the completion task is queued, so the control lane's terminated hook
                // sees it if the lane shuts down in between.
                stdoutReaderFinished = true;
                // Completes after every stdout-derived control task; if the control lane already
                // terminated, complete here.
                if (!submitToControlLane(new Runnable() {
                    @Override
                    public void run() {
                        completeStdoutConsumption();
                    }
                }) && controlRoutingFinished) {
                    completeStdoutConsumption();
                }
            }
        }
    }

    /** Only an unexpected reader exit fails the engine. */
    private void onReaderExit(AlnevioException failure) {
        // A failure found by readLoop fails the engine regardless of close state.
        if (failure != null) {
            failEngine(failure);
            return;
        }
        if (expectedReaderShutdown()) {
            // The spool is sealed here only for a producer-side close, marking the end of the
            // stream after the last routed message.
            if (producerClosed.get() || producerCloseQueued) {
                spool.seal();
            }
            return;
        }
        // EOF with no close of any kind means the CLI ended on its own, which is a failure.
        failEngine(readerExitFailure("CLI exited before the session ended", null));
    }

    /**
     * Returns a known runtime authentication failure at once. Otherwise it waits up to two seconds
     * for the exit status and re-reads the runtime failure. Only when none exists does it build a
     * CliProcessException with the exit code (or -1), the stderr tail and the read error.
     */
    private AlnevioException readerExitFailure(String message, IOException readFailure) {
        AlnevioException cause = runtime.failure();
        if (cause instanceof AuthenticationException) {
            return cause;
        }
        // Reader EOF and process exit are separate events; wait briefly so a failure reported
        // with the exit is not lost behind a generic process error.
        awaitReaderExitStatus();
        cause = runtime.failure();
        if (cause == null) {
            cause = new CliProcessException(message, exitCodeOrDefault(), runtime.stderrTail(), readFailure);
        }
        return cause;
    }

    private void awaitReaderExitStatus() {
        // A bounded wait: if the process has not exited after two seconds, classification proceeds
        // with what is known.
        try {
            runtime.awaitExit(2_000L);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Authentication failures reported by the process take precedence over generic write, protocol
     * or exit errors, which are often their side effects.
     */
    private AlnevioException preferKnownAuthenticationFailure(AlnevioException fallback) {
        ProcessRuntime process = runtime;
        AlnevioException observed = process == null ? null : process.failure();
        return observed instanceof AuthenticationException ? observed : fallback;
    }

    private boolean expectedReaderShutdown() {
        // A memory drain during close still needs stdout, so EOF while draining is unexpected even
        // after a close request.
        return producerClosed.get() || producerCloseQueued
                || (closeRequested.get() && !memory.draining());
    }

    private int exitCodeOrDefault() {
        // -1 stands for an unknown exit code, both in diagnostics and in CliProcessException.
        Integer code = runtime != null ? runtime.exitCode() : null;
        return code != null ? code : -1;
    }

    /** Routes decoded stdout events into the spool and the control lane. */
    private final class ReaderListener implements EnvelopeRouter.Listener {
        /**
         * The first system:init seen before the initialize response; it becomes the
         * initialization metadata when that response arrives.
         */
        private JsonObject firstSystemInit;

        /** Set once the initialize response has been seen. */
        private boolean initializeResponseSeen;

        /**
         * Only the first system:init seen before the initialize response is held; later ones do
         * not replace it.
         */
        @Override
        public void onSystemInit(JsonObject message) {
            if (!initializeResponseSeen && firstSystemInit == null) {
                firstSystemInit = message;
            }
        }

        @Override
        public void onAgentMessage(SdkMessage message) {
            // The first session id seen on an agent message is kept until the initialization
            // metadata supplies an authoritative one.
            if (sessionId == null && message.sessionId().isPresent()) {
                sessionId = message.sessionId().get();
            }
            // Lifecycle frames change outbound accounting, which is control-lane-only, so they are
            // settled there and still flow on to the spool below.
            if ("command_lifecycle".equals(message.wireType())) {
                // command lifecycle frames settle outbound entries on the control lane
                submitToControlLane(new Runnable() {
                    @Override
                    public void run() {
                        settleCommandLifecycle(message);
                    }
                });
            }
            // Assistant and partial messages prove execution. The confirmation is queued behind
            // earlier control tasks so it sees state up to this output.
            if (message instanceof AssistantMessage
                || message instanceof PartialMessage) {
                // output proves the CLI processed every earlier write
                confirmOutputOnLane();
            }
            if (message instanceof CommandsChangedMessage) {
                catalogs.commands(
                    ((CommandsChangedMessage) message).commands());
            } else if (message instanceof AvailableModelsUpdateMessage) {
                catalogs.models(
                    ((AvailableModelsUpdateMessage) message).catalog());
            } else if (message instanceof SystemMessage) {
                String subtype = ((SystemMessage) message).subtype().orElse("");
                // A system message carrying a catalog subtype here failed to decode into its typed
                // message, so the previous catalog is kept and only a diagnostic is emitted.
                if ("commands_changed".equals(subtype) || "available_models_update".equals(subtype)) {
                    // a catalog update that did not decode keeps the prior snapshot
                    emit(DiagnosticEvent.builder("invalid_catalog_update").sessionId(sessionId)
                            .detail("invalid authoritative catalog; prior snapshot retained"));
                }
            }
            // Hook events reach consumers only when includeHookEvents is set.
            if ((message instanceof HookEventMessage
                || message instanceof HookStartedMessage
                || message instanceof HookProgressMessage
                || message instanceof HookResponseMessage)
                && !SessionEngine.this.options.includeHookEvents()) {
                // Hook event frames are dropped before spooling and before memory observes them
                // when the options exclude hook events.
                return;
            }
            boolean terminatesTurn = message instanceof TurnTerminalMessage
                && ((TurnTerminalMessage) message).terminatesTurn();
            // Settlement is queued on the control lane before the message is offered to the spool,
            // so turn accounting is scheduled even if the spool rejects it.
            if (terminatesTurn) {
                phase(PhaseListener.Phase.TERMINAL_SETTLEMENT);
                submitToControlLane(new Runnable() {
                    @Override
                    public void run() {
                        settleTerminalOnLane();
                    }
                });
            }
            // The raw JSON is handed over with the decoded message, so the spool can spill the
            // original text.
            boolean accepted = spool.offer(message,
                    message.rawJson().orElse(null));
            if (!accepted) {
                // the spool rejected the message; surface its failure if it has one
                AlnevioException cause = spool.failure();
                // A rejection without a spool failure drops the message silently; only a spool
                // failure fails the engine.
                if (cause != null) {
                    failEngineAsync(cause);
                }
                return;
            }
            // Memory observes only messages the spool accepted.
            memory.observe(message);
            // In QUERY mode the terminal ends the producer side: after a memory drain when memory
            // is enabled, otherwise right away. producerCloseQueued is set on this thread, so an
            // EOF that follows immediately counts as expected.
            if (terminatesTurn && mode == Mode.QUERY) {
                if (memory.enabled()) {
                    submitToControlLane(() -> {
                        // The drain is skipped when a close or failure has already taken over
                        // teardown.
                        if (closeRequested.get() || failureCause.get() != null) {
                            return;
                        }
                        memory.drain().whenComplete((ignored, error) -> {
                            reportMemoryDrain(error);
                            if (!closeRequested.get() && failureCause.get() == null) {
                                closeProducerAsync();
                            }
                        });
                    });
                } else {
                    producerCloseQueued = true;
                    submitToControlLane(() -> {
                        if (!closeRequested.get() && failureCause.get() == null) {
                            closeProducerAsync();
                        }
                    });
                }
            }
        }

        @Override public void onControlRequest(final String requestId, final String requestType, final JsonObject request) {
            // Inbound requests are handed to the dispatcher on the control lane in arrival order.
            submitToControlLane(new Runnable() {
                @Override
                public void run() {
                    dispatcher.onInboundRequest(requestId, requestType, request);
                }
            });
        }

        @Override public void onControlResponse(final String requestId, final JsonObject response) {
            // The held metadata is bound on the reader thread before the response is queued, so it
            // is visible to the startup thread when the initialize future completes.
            if (!initializeResponseSeen && requestId.equals(initializeRequestId)) {
                // bind the held system:init to the initialize response
                initializationMetadata = firstSystemInit;
                initializeResponseSeen = true;
            }
            submitToControlLane(new Runnable() {
                @Override
                public void run() {
                    dispatcher.onControlResponse(requestId, response);
                }
            });
        }

        @Override public void onControlCancelRequest(final String requestId) {
            submitToControlLane(new Runnable() {
                @Override
                public void run() {
                    dispatcher.onCancelRequest(requestId);
                }
            });
        }

        /** Keep-alive frames need no action. */
        @Override public void onKeepAlive() {
        }

        @Override public void onTranscriptMirror(JsonObject message, String rawJson) {
            // Mirror frames are ignored when no external store is configured.
            if (mirrorLane == null) {
                return;
            }
            acceptMirror(message, rawJson);
        }
    }

    private void settleCommandLifecycle(SdkMessage message) {
        // Only completed, cancelled and discarded frames are acted on. Frames without raw JSON or
        // a known command_uuid, and malformed frames, are ignored.
        String rawJson = message.rawJson().orElse(null);
        if (rawJson == null) {
            return;
        }
        JsonObject frame;
        try {
            frame = WireCodec.requireObject(rawJson);
        } catch (RuntimeException malformed) {
            return;
        }
        String state = WireCodec.optString(frame, "state");
        if (!"completed".equals(state)
                && !"cancelled".equals(state)
                && !"discarded".equals(state)) {
            return;
        }
        String commandUuid = WireCodec.optString(frame, "command_uuid");
        OutboundEntry entry = commandUuid == null ? null : outboundById.get(commandUuid);
        if (entry == null) {
            return;
        }
        // Completed frames complete the entry. Cancelled or discarded frames first try to confirm
        // a remote cancel, then fall back to completing it, depending on which transition the
        // state machine accepts.
        boolean settled = "completed".equals(state)
                ? entry.sm.markCompletedByLifecycle()
                : entry.sm.onCancelConfirmed() || entry.sm.markCompletedByLifecycle();
        // A cancel-settled entry never opened a turn and is abandoned. A completed entry that
        // owned the provisional turn confirms it, so that turn can no longer be abandoned.
        if (settled && !"completed".equals(state)) {
            abandonOutbound(entry);
        } else if (settled && entry.settleGeneration == provisionalTurnGeneration) {
            provisionalTurnGeneration = 0L;
        }
        // Removal waits until write accounting has finished and the entry either has a turn or was
        // abandoned; otherwise onOutboundWritten still needs it.
        if ((settled || entry.sm.isTerminal()) && !entry.writeAccountingPending
                && (entry.abandonedBeforeTurn
                        || entry.settleGeneration != OutboundEntry.TURN_UNASSIGNED)) {
            // write accounting is finished and the entry is settled or abandoned
            outboundById.remove(commandUuid);
        }
    }

    /** Returns false when the control lane rejects the task. */
    private boolean submitToControlLane(Runnable task) {
        // Rejection only happens after the lane has shut down. Callers fall back or drop the task
        // based on the returned flag.
        try {
            controlLane.execute(task);
            return true;
        } catch (RejectedExecutionException closed) {
            return false;
        }
    }

    // --- external SessionStore mirror ---------------------------------------------------------

    private void acceptMirror(JsonObject frame, String rawJson) {
        // The identity ignores everything up to the last /projects/ segment, so differently rooted
        // paths to the same transcript are treated as one mirror.
        String path = mirrorPathIdentity(stringField(frame, "filePath"));
        long bytes = rawJson.getBytes(StandardCharsets.UTF_8).length;
        Throwable overload = null;
        boolean schedule = false;
        synchronized (mirrorLock) {
            // Frames that arrive after a stop, close or per-path failure are dropped without an
            // error, because the failure was already reported once.
            if (!mirrorAccepting || mirrorStopped || stoppedMirrorPaths.contains(path)) {
                return;
            }
            // Written as bytes > max - pending so that adding to the pending total cannot
            // overflow. For example, with a 1000-byte budget and 900 pending, a 150-byte frame
            // fails because 150 > 100, and that stops every mirror.
            if (pendingMirrors.size() >= options.sessionMirrorOptions().maxPendingBatches()
                    || bytes > options.sessionMirrorOptions().maxPendingBytes() - mirrorPendingBytes) {
                overload = new AlnevioException("MIRROR_BUDGET_EXCEEDED",
                        "external session mirror pending batch/byte budget exceeded", false);
                stopAllMirrorsLocked(overload);
            } else {
                MirrorBatch batch = new MirrorBatch(frame, bytes, path);
                pendingMirrors.add(batch);
                mirrorPendingBytes += bytes;
                mirrorIngress.addLast(batch);
                // At most one drain task is queued; later frames join the ingress queue it is
                // already consuming.
                if (!mirrorIngressScheduled) {
                    mirrorIngressScheduled = true;
                    schedule = true;
                }
            }
        }
        // The error is published outside mirrorLock, because spool offers and diagnostics must not
        // run while holding it.
        if (overload != null) {
            publishMirrorError(null, sessionId, overload);
        }
        if (schedule) {
            try {
                mirrorLane.execute(this::drainMirrorIngress);
            } catch (RejectedExecutionException closed) {
                // A closed mirror lane stops every mirror, releasing the pending batches with the
                // rejection.
                stopAllMirrors(closed);
            }
        }
    }

    /** Path relative to the "/projects/" segment with forward slashes, or the whole path. */
    private static String mirrorPathIdentity(String filePath) {
        // A null path stays null, and HashSet lookups accept null, so frames without filePath
        // share one identity.
        if (filePath == null) {
            return null;
        }
        String path = filePath.replace('\\', '/');
        int marker = path.lastIndexOf("/projects/");
        // For example, /home/u/app/projects/demo/s1.jsonl becomes demo/s1.jsonl; lastIndexOf picks
        // the innermost projects segment.
        return marker < 0 ? path : path.substring(marker + "/projects/".length());
    }

    /**
     * Drains queued mirror frames on the mirror lane, decoding their entries and queuing them per
     * session key in arrival order.
     */
    private void drainMirrorIngress() {
        while (true) {
            MirrorBatch batch;
            JsonObject frame;
            // Each frame is polled under the lock and decoded outside it, so the reader's
            // acceptMirror is never blocked by decoding.
            synchronized (mirrorLock) {
                batch = mirrorIngress.pollFirst();
                if (batch == null) {
                    mirrorIngressScheduled = false;
                    return;
                }
                // A batch released while queued, by failMirror or a stop, is skipped.
                if (batch.released) {
                    continue;
                }
                frame = batch.frame;
            }
            try {
                // The session key is derived from the raw filePath and the working directory, not
                // from the normalized path identity.
                SessionKey key = TranscriptPaths.key(
                        stringField(frame, "filePath"), options.workingDirectory().orElse(null));
                JsonValue values = frame.get("entries");
                if (values == null || !values.isArray()) {
                    throw new ProtocolException("transcript mirror entries must be an array");
                }
                List<SessionStoreEntry> entries = new ArrayList<>();
                for (JsonValue value : values.asArray().values()) {
                    // Every entry must be an object with a string type; one bad entry fails the
                    // whole frame.
                    if (!value.isObject() || stringField(value.asObject(), "type") == null) {
                        throw new ProtocolException("transcript mirror entry must be a typed object");
                    }
                    entries.add(SessionStoreEntry.of(value.toJson()));
                }
                MirrorState state;
                synchronized (mirrorLock) {
                    // Checked again after decoding, because a failure or stop can release the
                    // batch while the lock is not held.
                    if (batch.released) {
                        continue;
                    }
                    batch.frame = null;
                    // An empty frame completes at once without creating state or consuming
                    // sequence numbers.
                    if (entries.isEmpty()) {
                        releaseMirrorLocked(batch, null);
                        continue;
                    }
                    mirrorEntryCount += entries.size();
                    state = mirrors.get(key);
                    if (state == null) {
                        state = new MirrorState(key, batch.path);
                        mirrors.put(key, state);
                    }
                    // A key whose mirror already failed stops this path too and releases the batch
                    // with the earlier failure.
                    if (state.failure != null) {
                        stoppedMirrorPaths.add(batch.path);
                        releaseMirrorLocked(batch, state.failure);
                        continue;
                    }
                    batch.state = state;
                    batch.entries = entries;
                    // The sequence is assigned at enqueue, so the store sees entries numbered in
                    // frame arrival order even across retries.
                    batch.sequence = state.sequence;
                    state.sequence += entries.size();
                    state.queue.addLast(batch);
                }
                // Pumping outside the lock lets the first store call start without holding
                // mirrorLock.
                pumpMirror(state);
            } catch (Throwable failure) {
                // A decoding failure is stored as the ingress failure, which fails any fork
                // barrier. The batch is released and the error published, and the loop continues
                // with the next frame.
                synchronized (mirrorLock) {
                    if (batch.released) {
                        continue;
                    }
                    mirrorIngressFailure = failure;
                    releaseMirrorLocked(batch, failure);
                }
                publishMirrorError(null, sessionId, failure);
            }
        }
    }

    /** Starts the next queued batch of this state under an operation deadline. */
    private void pumpMirror(MirrorState state) {
        MirrorBatch batch;
        synchronized (mirrorLock) {
            // Nothing starts while all mirrors are stopped, while a fork still holds its writes,
            // after this key failed, or while one of its batches is active.
            if (mirrorStopped || mirrorHolding || state.failure != null || state.active != null) {
                return;
            }
            batch = state.queue.pollFirst();
            if (batch == null) {
                return;
            }
            state.active = batch;
            batch.startedNanos = System.nanoTime();
            // The deadline fails the batch via failMirror; it is armed under the lock so release
            // can cancel it.
            Runnable deadline = () -> failMirror(batch, new TimeoutException(
                    "external session mirror operation timed out after "
                            + options.sessionMirrorOptions().operationTimeoutMs() + " ms"));
            batch.timeout = scheduler.schedule(deadline,
                    options.sessionMirrorOptions().operationTimeoutMs(), TimeUnit.MILLISECONDS);
            if (settings.mirrorTimeoutListener != null) {
                settings.mirrorTimeoutListener.accept(deadline);
            }
        }
        // The first batch of a key loads the store version; later batches reuse the version from
        // the previous append result.
        if (state.version == null) {
            bindMirrorVersion(batch);
        } else {
            doMirrorAppend(batch);
        }
    }

    private boolean liveMirror(MirrorBatch batch) {
        synchronized (mirrorLock) {
            // A batch is live only while unreleased, mirrors run, and it is still its state's
            // active batch.
            return !batch.released && !mirrorStopped && batch.state.active == batch;
        }
    }

    private boolean withinMirrorDeadline(MirrorBatch batch) {
        if (!liveMirror(batch)) {
            return false;
        }
        // Elapsed time is checked directly as well, so a step that starts after the budget fails
        // even if the scheduled deadline has not run yet.
        if (System.nanoTime() - batch.startedNanos >= TimeUnit.MILLISECONDS.toNanos(
                options.sessionMirrorOptions().operationTimeoutMs())) {
            failMirror(batch, new TimeoutException("external session mirror operation timed out"));
            return false;
        }
        return true;
    }

    private void onMirrorLane(MirrorBatch batch, Runnable task) {
        if (!liveMirror(batch)) {
            return;
        }
        try {
            // Store callbacks may complete on any thread; hopping back to the mirror lane keeps
            // every mirror step on one thread, and the deadline is checked before the step runs.
            mirrorLane.execute(() -> {
                if (withinMirrorDeadline(batch)) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException closed) {
            failMirror(batch, closed);
        }
    }

    /** Loads the current store version before appending. */
    private void bindMirrorVersion(MirrorBatch batch) {
        // Loads the stored snapshot to learn the version the first append must expect; an absent
        // snapshot means an initial version.
        if (!withinMirrorDeadline(batch)) {
            return;
        }
        try {
            CompletionStage<Optional<SessionSnapshot>> stage = options.sessionStorage()
                    .externalStore().get().load(batch.state.key);
            // A null stage from the store is treated as a failure of this batch.
            if (stage == null) {
                throw new NullPointerException("SessionStore.load returned null");
            }
            stage.whenComplete((snapshot, failure) -> onMirrorLane(batch, () -> {
                if (failure != null || snapshot == null) {
                    failMirror(batch, failure != null ? failure
                            : new NullPointerException("SessionStore.load returned null snapshot"));
                    return;
                }
                synchronized (mirrorLock) {
                    if (!liveMirror(batch)) {
                        return;
                    }
                    batch.state.version = snapshot.isPresent()
                            ? snapshot.get().version() : VersionToken.initial();
                }
                doMirrorAppend(batch);
            }));
        } catch (Throwable failure) {
            failMirror(batch, failure);
        }
    }

    private void doMirrorAppend(MirrorBatch batch) {
        if (!withinMirrorDeadline(batch)) {
            return;
        }
        try {
            AppendBatch append;
            // The append is built under the lock, because release can clear entries and the
            // version can change concurrently.
            synchronized (mirrorLock) {
                if (!liveMirror(batch)) {
                    return;
                }
                append = AppendBatch.builder().operationId(batch.operation)
                        .firstSequence(batch.sequence).expectedVersion(batch.state.version)
                        .addEntries(batch.entries).build();
            }
            CompletionStage<AppendResult> stage = options.sessionStorage()
                    .externalStore().get().append(batch.state.key, append);
            if (stage == null) {
                throw new NullPointerException("SessionStore.append returned null");
            }
            stage.whenComplete((result, failure) -> onMirrorLane(batch, () -> {
                if (failure != null) {
                    handleMirrorAppendFailure(batch, failure);
                } else if (result == null || result.newVersion() == null) {
                    failMirror(batch, new NullPointerException("SessionStore.append returned no version"));
                } else {
                    synchronized (mirrorLock) {
                        if (!liveMirror(batch)) {
                            return;
                        }
                        // On success the version advances to the store's new one, the state is
                        // freed, and the next queued batch of the same key starts.
                        batch.state.version = result.newVersion();
                        batch.state.active = null;
                        releaseMirrorLocked(batch, null);
                    }
                    pumpMirror(batch.state);
                }
            }));
        } catch (Throwable failure) {
            handleMirrorAppendFailure(batch, failure);
        }
    }

    private void handleMirrorAppendFailure(MirrorBatch batch, Throwable failure) {
        // The failure is unwrapped first, so a conflict wrapped in a CompletionException is still
        // recognized.
        Throwable cause = unwrap(failure);
        if (!withinMirrorDeadline(batch)) {
            return;
        }
        // With MAX_MIRROR_CAS_RETRIES of 3, the first two conflicts retry and the third fails the
        // mirror, so at most three appends are tried per batch.
        if (cause instanceof SessionStoreConflictException
                && ++batch.attempt < MAX_MIRROR_CAS_RETRIES) {
            SessionStoreConflictException conflict = (SessionStoreConflictException) cause;
            // A conflict that reports the current version retries directly with it; otherwise the
            // version is reloaded from the store.
            if (conflict.currentVersion().isPresent()) {
                synchronized (mirrorLock) {
                    if (!liveMirror(batch)) {
                        return;
                    }
                    batch.state.version = VersionToken.of(conflict.currentVersion().get());
                }
                doMirrorAppend(batch);
            } else {
                bindMirrorVersion(batch);
            }
        } else {
            failMirror(batch, cause);
        }
    }

    private void failMirror(MirrorBatch batch, Throwable failure) {
        // Failing one batch fails its whole path: every pending batch for the path is released,
        // the state queue is cleared, and released batches are purged from ingress. Other paths
        // continue.
        synchronized (mirrorLock) {
            if (batch.released) {
                return;
            }
            MirrorState state = batch.state;
            state.failure = failure;
            state.active = null;
            stoppedMirrorPaths.add(state.path);
            for (MirrorBatch pending : new ArrayList<>(pendingMirrors)) {
                if (state.path.equals(pending.path)) {
                    releaseMirrorLocked(pending, failure);
                }
            }
            state.queue.clear();
            mirrorIngress.removeIf(queued -> queued.released);
        }
        // one error per failed path; later frames for that path are dropped
        publishMirrorError(null, batch.state.key.sessionId(), failure);
    }

    private void releaseMirrorLocked(MirrorBatch batch, Throwable failure) {
        // Idempotent: only the first release frees the payload, cancels the deadline, returns the
        // bytes to the budget and completes the completion.
        if (batch.released) {
            return;
        }
        batch.released = true;
        batch.frame = null;
        batch.entries = null;
        if (batch.timeout != null) {
            batch.timeout.cancel(false);
            batch.timeout = null;
        }
        pendingMirrors.remove(batch);
        mirrorPendingBytes -= batch.bytes;
        if (failure == null) {
            batch.completion.complete(null);
        } else {
            batch.completion.completeExceptionally(failure);
        }
    }

    private void stopAllMirrorsLocked(Throwable failure) {
        // A global stop releases every pending batch, clears ingress and marks every state failed,
        // so nothing else reaches the store.
        mirrorStopped = true;
        mirrorAccepting = false;
        mirrorIngressFailure = failure;
        for (MirrorBatch batch : new ArrayList<>(pendingMirrors)) {
            releaseMirrorLocked(batch, failure);
        }
        mirrorIngress.clear();
        for (MirrorState state : mirrors.values()) {
            state.failure = failure;
            state.active = null;
            state.queue.clear();
        }
    }

    private void stopAllMirrors(Throwable failure) {
        synchronized (mirrorLock) {
            stopAllMirrorsLocked(failure);
        }
    }

    /**
     * Runs on the mirror lane, so batches accepted before it are already known. Its result
     * completes once the completions of all currently pending batches have completed, and fails
     * when any of them failed. With releaseFork it first checks the bootstrap, lifts the hold and
     * pumps each state.
     */
    private CompletableFuture<Void> mirrorBarrier(boolean releaseFork) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        try {
            mirrorLane.execute(() -> {
                List<MirrorState> ready = new ArrayList<>();
                synchronized (mirrorLock) {
                    if (releaseFork) {
                        // A fork bootstrap needs at least one decoded entry and no ingress
                        // failure; otherwise the fork is refused.
                        if (mirrorIngressFailure != null || mirrorEntryCount == 0L) {
                            result.completeExceptionally(mirrorIngressFailure != null
                                    ? mirrorIngressFailure : new ProtocolException(
                                    "fork bootstrap mirror is missing or invalid"));
                            return;
                        }
                        mirrorHolding = false;
                        ready.addAll(mirrors.values());
                    }
                    List<CompletableFuture<?>> pending = new ArrayList<>();
                    for (MirrorBatch batch : pendingMirrors) {
                        pending.add(batch.completion);
                    }
                    CompletableFuture.allOf(pending.toArray(new CompletableFuture<?>[0]))
                            .whenComplete((value, failure) -> {
                                if (failure == null) {
                                    result.complete(null);
                                } else {
                                    result.completeExceptionally(failure);
                                }
                            });
                }
                // States are pumped outside mirrorLock, now that holding is cleared.
                for (MirrorState state : ready) {
                    pumpMirror(state);
                }
            });
        } catch (RejectedExecutionException closed) {
            result.completeExceptionally(closed);
        }
        return result;
    }

    private void publishMirrorError(String uuid, String mirrorSessionId, Throwable failure) {
        // Until stdout consumption completes, the exception message is used; after that, only the
        // class name. The final text is redacted either way before it reaches the spool and
        // diagnostics.
        Throwable cause = failure instanceof CompletionException
                && failure.getCause() != null ? failure.getCause() : failure;
        boolean detailsAvailable;
        synchronized (secretLeaseLock) {
            detailsAvailable = !mirrorDetailsUnavailable;
        }
        String externalDetail = cause.getClass().getName();
        // Once stdout consumption completed only the exception type is exposed; the detail is
        // redacted in every case.
        if (detailsAvailable) {
            String message = cause.getMessage();
            externalDetail = message != null ? message : String.valueOf(cause);
        }
        String detail;
        synchronized (secretLeaseLock) {
            detail = Redaction.redact(mirrorDetailsUnavailable
                    ? cause.getClass().getName() : externalDetail);
        }
        // A mirror error without a caller-provided uuid gets a random one, so every error message
        // has a distinct uuid.
        String errorUuid = uuid != null ? uuid : "mirror_err_" + UUID.randomUUID();
        JsonObject.Builder raw = JsonObject.builder().put("type", JsonString.of("mirror_error"))
                .put("uuid", JsonString.of(errorUuid)).put("error", JsonString.of(detail));
        if (mirrorSessionId != null) {
            raw.put("session_id", JsonString.of(mirrorSessionId));
        }
        String rawJson = raw.build().toJson();
        spool.offer(new MirrorErrorMessage(errorUuid, mirrorSessionId, rawJson), rawJson);
        emit(DiagnosticEvent.builder("mirror_append_failed").sessionId(sessionId)
                .detail(Redaction.redact(detail)));
    }

    private void awaitMirrorDrain() {
        // Stops intake first. A fork that is still holding discards its writes instead of draining
        // them, since they were never confirmed.
        if (mirrorLane == null) {
            return;
        }
        try {
            synchronized (mirrorLock) {
                mirrorAccepting = false;
                if (mirrorHolding) {
                    stopAllMirrorsLocked(new SessionClosedException(
                            "fork bootstrap mirror discarded before initialization"));
                    return;
                }
            }
            // Waits for every pending batch, bounded by closeDrainTimeoutMs. Batch failures were
            // published already, and the finally block stops all mirrors regardless of the
            // outcome.
            mirrorBarrier(false).get(
                    options.sessionMirrorOptions().closeDrainTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException timedOut) {
            reportMirrorDrainTimeout("transcript mirror drain exceeded "
                    + options.sessionMirrorOptions().closeDrainTimeoutMs()
                    + " ms on close; undrained mirror frames are dropped");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            reportMirrorDrainTimeout("transcript mirror drain interrupted on close; "
                    + "undrained mirror frames are dropped");
        } catch (ExecutionException ignored) {
            // batch failures were already published as mirror errors
        } finally {
            stopAllMirrors(new SessionClosedException("external session mirror closed"));
        }
    }

    private void reportMirrorDrainTimeout(String detail) {
        // Reports the drain timeout to consumers through the spool as well as to diagnostics,
        // using the engine's session id.
        String errorUuid = "mirror_err_" + UUID.randomUUID();
        String mirrorSessionId = sessionId;
        JsonObject.Builder raw = JsonObject.builder().put("type", JsonString.of("mirror_error"))
                .put("uuid", JsonString.of(errorUuid)).put("error", JsonString.of(detail));
        if (mirrorSessionId != null) {
            raw.put("session_id", JsonString.of(mirrorSessionId));
        }
        String rawJson = raw.build().toJson();
        spool.offer(new MirrorErrorMessage(errorUuid, mirrorSessionId, rawJson), rawJson);
        emit(DiagnosticEvent.builder("mirror_drain_timeout").sessionId(mirrorSessionId)
                .detail(detail));
    }

    private static String stringField(JsonObject object, String name) {
        // Returns null for missing or non-string fields, which the callers treat as absent.
        JsonValue value = object.get(name);
        return value != null && value.isString() ? value.asString() : null;
    }

    // --- public surface -----------------------------------------------------------------------

    /** @return the current mode */
    public Mode mode() {
        return mode;
    }

    /** @return this engine's message spool */
    public MessageSpool spool() {
        return spool;
    }

    /** @return the delivery lane */
    public Executor deliveryLane() {
        return deliveryLane;
    }

    /** @return the stage notification endpoints */
    public StageNotifications notifications() {
        return notifications;
    }

    /** @return completes (or fails) when initialize has completed */
    public CompletionStage<InitializationResult> initialization() {
        return initFuture;
    }

    /** @return session id once seen; null until then */
    public String sessionId() {
        return sessionId;
    }

    /** @return the spawn working directory, or this JVM's working directory if none was set */
    public Path workingDirectory() {
        // Falls back to the JVM's user.dir property when the options set no directory.
        return options.workingDirectory().orElse(Paths.get(System.getProperty("user.dir")));
    }

    /** @return the negotiated capability state, UNKNOWN if undeclared */
    public CapabilityState capability(String name) {
        // An undeclared capability reads as UNKNOWN, never as null.
        CapabilityState state = capabilities.get(name);
        return state != null ? state : CapabilityState.UNKNOWN;
    }

    /** Latest authoritative command catalog. */
    public List<CommandInfo> commandCatalog() {
        return catalogs.commands();
    }

    /** Latest authoritative model catalog. */
    public Optional<ModelCatalogSnapshot> modelCatalogSnapshot() {
        return catalogs.models();
    }

    /** Reloads skills and returns the refreshed commands. */
    public CompletionStage<List<CommandInfo>> reloadSkills() {
        // Requires the reload capability; the refreshed commands are read from the skills field of
        // the reply.
        return controlCallRequiringCapability("reload_skills_v1",
                "reload_skills", JsonObject.empty())
                .thenApply(payload -> CatalogCodec.commands(payload, "skills"));
    }

    /** Reads the Plan Mode state. */
    public CompletionStage<PlanModeSnapshot> getPlanMode() {
        return controlCallRequiringCapability("plan_mode_v1", "get_plan_mode",
                JsonObject.builder().put("subtype", JsonString.of("get_plan_mode")).build())
                .thenApply(CatalogCodec::plan);
    }

    /** Sets Plan Mode and returns the effective state. */
    public CompletionStage<PlanModeSnapshot> setPlanMode(boolean active) {
        // The effective Plan Mode state comes from the CLI's reply, not from the requested flag.
        return controlCallRequiringCapability("plan_mode_v1", "set_plan_mode", planPayload(active))
                .thenApply(CatalogCodec::plan);
    }

    private static JsonObject planPayload(boolean active) {
        return JsonObject.builder().put("subtype", JsonString.of("set_plan_mode")).put("active",
                JsonBoolean.of(active)).build();
    }

    /** Names from the latest command catalog. */
    public List<String> supportedCommands() {
        // Names come from the latest authoritative command catalog and change when a commands
        // update arrives.
        return catalogs.names();
    }

    /** Requests the available model catalog with default options. */
    public CompletionStage<List<ModelInfo>> getAvailableModels() {
        return getAvailableModels(ModelCatalogOptions.defaults());
    }

    /** Requests the available model catalog. */
    public CompletionStage<List<ModelInfo>> getAvailableModels(ModelCatalogOptions options) {
        if (options == null) {
            // A null options object is rejected synchronously instead of through the returned
            // stage.
            throw new NullPointerException("options");
        }
        // Only strategy and uid values that are present are sent; an empty payload asks for the
        // CLI's defaults.
        JsonObject.Builder payload = JsonObject.builder();
        if (options.fetchStrategy().isPresent()) {
            payload.put("fetchStrategy", JsonString.of(options.fetchStrategy().get().wireValue()));
        }
        if (options.uid().isPresent()) {
            payload.put("uid", JsonString.of(options.uid().get()));
        }
        return controlCall("get_models", payload.build()).thenApply(
            new Function<JsonObject, List<ModelInfo>>() {
                @Override
                public List<ModelInfo> apply(JsonObject response) {
                    return ModelCatalogCodec.parseResponse(response);
                }
            });
    }

    // --- message input ------------------------------------------------------------------------

    /**
     * Queues the input for writing.
     *
     * @return completes with the message id once the frame is written; fails if it never
     *     reached the CLI
     */
    public CompletionStage<MessageId> send(UserInput input) {
        // Plain sends never open a turn by themselves; a turn is assigned when their write is
        // accounted.
        return send(input, false);
    }

    private CompletionStage<MessageId> send(UserInput input, boolean opensTurn) {
        return submit(input, opensTurn).written();
    }

    /** An accepted input's id together with its write completion. */
    public static final class Submission {
        private final MessageId id;
        private final CompletionStage<MessageId> written;

        /**
         * Pairs the id, known synchronously, with the write completion, so callers can cancel by
         * id before the write finishes.
         */
        private Submission(MessageId id, CompletionStage<MessageId> written) {
            this.id = id;
            this.written = written;
        }

        public MessageId id() { return id; }
        public CompletionStage<MessageId> written() { return written; }
    }

    /** Accepts one user input and returns its id with its write completion. */
    public Submission submit(UserInput input) {
        return submit(input, false);
    }

    private Submission submit(UserInput input, boolean opensTurn) {
        if (input == null) {
            throw new NullPointerException("input");
        }
        // The id is generated before any check, so even a refused submission returns an id
        // together with a failed stage.
        MessageId id = MessageId.of("msg_" + UUID.randomUUID());
        // A fast check outside the lock; the check is repeated under outboundLock because close
        // may start in between.
        if (closeRequested.get() || sessionSm.state() != SessionStateMachine.SessionState.OPEN) {
            return new Submission(id, failedStage(closedCause()));
        }
        phase(PhaseListener.Phase.OUTBOUND_SEND_FAST_CHECK_PASSED);
        // The frame is encoded before taking the lock, keeping encoding out of the critical
        // section.
        OutboundEntry entry = new OutboundEntry(id, input, opensTurn, codec,
                options.customContext().orElse(null));
        synchronized (outboundLock) {
            // re-check under the lock so admission is atomic with close and interrupt
            if (closeRequested.get() || sessionSm.state() != SessionStateMachine.SessionState.OPEN) {
                return new Submission(id, failedStage(closedCause()));
            }
            try {
                // A capability violation fails only this submission, not the engine.
                validateInputCapabilities(input);
            } catch (UnsupportedCliCapabilityException unsupported) {
                return new Submission(id, failedStage(unsupported));
            }
            // A negative sequence means completeInput has started, and the input is refused.
            long sequence = inputSm.acceptInput();
            if (sequence < 0L) { // input side completing or completed
                return new Submission(id, failedStage(new SessionClosedException(
                        "input side already completed")));
            }
            entry.acceptanceSequence = sequence;
            outboundById.put(entry.id.value(), entry);
            // NOW and LATER have their own queues; any other priority, including NEXT, goes to the
            // next queue.
            switch (input.priority()) {
                case NOW: nowQueue.add(entry); break;
                case LATER: laterQueue.add(entry); break;
                default: nextQueue.add(entry); break;
            }
            phase(PhaseListener.Phase.OUTBOUND_ACCEPTED);
            if (settings.acceptedInputListener != null) {
                settings.acceptedInputListener.accept(entry.id);
            }
        }
        // Control lane closed: withdraw the accepted entry and fail it with the closed cause.
        if (!submitToControlLane(new Runnable() {
            @Override
            public void run() {
                pumpOutbound();
            }
        })) {
            synchronized (outboundLock) {
                nowQueue.remove(entry);
                nextQueue.remove(entry);
                laterQueue.remove(entry);
            }
            outboundById.remove(entry.id.value());
            entry.sm.reject();
            entry.future.completeExceptionally(closedCause());
        }
        return new Submission(id, entry.future);
    }

    /**
     * Completes the input side once every input accepted so far has been written or failed.
     * Repeated calls return the same barrier.
     */
    public CompletionStage<Void> completeInput() {
        // The barrier waits for inputs accepted up to the cutoff, whether they succeed or fail. It
        // resolves with the first failure found in the order of the collected list, and the input
        // side completes when the barrier settles either way.
        List<CompletableFuture<MessageId>> pending;
        CompletableFuture<Void> barrier;
        synchronized (outboundLock) {
            // Repeated calls return the first barrier, even after it has completed.
            if (completionBarrier != null) {
                return completionBarrier;
            }
            if (closeRequested.get() || sessionSm.state() != SessionStateMachine.SessionState.OPEN) {
                return failedStage(closedCause());
            }
            long cutoff = inputSm.beginCompleting();
            // A cutoff of -1 means the input side had already completed, so a fresh completed
            // stage is returned and not stored.
            if (cutoff == -1L) {
                return CompletableFuture.completedFuture(null);
            }
            pending = new ArrayList<>();
            for (OutboundEntry entry : outboundById.values()) {
                // Only unfinished writes accepted at or before the cutoff are waited for; inputs
                // accepted later are refused anyway by the negative sequence.
                if (entry.acceptanceSequence <= cutoff && !entry.future.isDone()) {
                    pending.add(entry.future);
                }
            }
            barrier = new CompletableFuture<>();
            completionBarrier = barrier;
        }
        barrier.whenComplete(new BiConsumer<Void, Throwable>() {
            @Override
            public void accept(Void ignored, Throwable failure) {
                inputSm.complete();
            }
        });
        // With nothing pending, the barrier completes at once, which also completes the input side
        // through the listener above.
        if (pending.isEmpty()) {
            barrier.complete(null);
            return barrier;
        }
        CompletableFuture<?>[] writes = new CompletableFuture<?>[pending.size()];
        for (int index = 0; index < pending.size(); index++) {
            // contain each failure so allOf waits for every write; the barrier reports the first
            writes[index] = pending.get(index).handle(new BiFunction<MessageId, Throwable, Void>() {
                @Override
                public Void apply(MessageId id, Throwable failure) {
                    return null;
                }
            });
        }
        CompletableFuture.allOf(writes).whenComplete(new BiConsumer<Void, Throwable>() {
            @Override
            public void accept(Void ignored, Throwable never) {
                settleCompletionBarrier(barrier, pending);
            }
        });
        return barrier;
    }

    private static void settleCompletionBarrier(CompletableFuture<Void> barrier,
                                                List<CompletableFuture<MessageId>> writes) {
        // Completed writes are checked in list order and the first failure wins; a cancelled write
        // reports its CancellationException unchanged.
        for (CompletableFuture<MessageId> write : writes) {
            if (!write.isCompletedExceptionally()) {
                continue;
            }
            try {
                write.join();
            } catch (CompletionException failure) {
                barrier.completeExceptionally(unwrap(failure));
                return;
            } catch (CancellationException failure) {
                barrier.completeExceptionally(failure);
                return;
            }
        }
        barrier.complete(null);
    }

    // --- cancellation -------------------------------------------------------------------------

    /**
     * Best-effort cancellation of one queued input.
     *
     * @return true once the message was cancelled locally or the CLI confirmed its cancellation
     */
    public CompletionStage<Boolean> cancelQueuedMessage(MessageId id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // After a close request, cancellation reports false without inspecting any state.
        if (closeRequested.get()) {
            return CompletableFuture.completedFuture(Boolean.FALSE);
        }
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        // cancellation state is read only on the control lane
        try {
            controlLane.execute(new Runnable() {
                @Override
                public void run() {
                    cancelOnLane(id, result);
                }
            });
        } catch (RejectedExecutionException closed) {
            result.complete(Boolean.FALSE);
        }
        return result;
    }

    private void cancelOnLane(MessageId id, final CompletableFuture<Boolean> result) {
        // Unknown and already terminal entries cannot be cancelled.
        OutboundEntry entry = outboundById.get(id.value());
        if (entry == null || entry.sm.isTerminal()) {
            result.complete(Boolean.FALSE);
            return;
        }
        boolean removed;
        synchronized (outboundLock) {
            // Step one: an entry still in a queue is removed and cancelled locally, and its future
            // is cancelled.
            removed = nowQueue.remove(entry) || nextQueue.remove(entry) || laterQueue.remove(entry);
        }
        if (removed && entry.sm.tryCancelLocal()) {
            entry.future.cancel(false);
            outboundById.remove(id.value());
            result.complete(Boolean.TRUE);
            return;
        }
        PriorityStdinWriter.WriteTicket ticket = entry.ticket;
        // Step two: a plain write handed to the writer but not started can be withdrawn through
        // its ticket; turn-opening writes are excluded because their turn has already begun.
        if (ticket != null && !entry.opensTurn) {
            // Set before tryCancel, so the resulting CancellationException on the write completion
            // is recognized as a local withdrawal and not a write failure.
            entry.locallyCancelledBeforeWrite = true;
            if (ticket.tryCancel()) {
                // the writer never started this frame
                entry.sm.cancelBeforeWrite();
                entry.future.cancel(false);
                outboundById.remove(id.value());
                result.complete(Boolean.TRUE);
                return;
            }
            // The writer had already started the frame, so the flag is cleared and remote
            // cancellation is the only option left.
            entry.locallyCancelledBeforeWrite = false;
        }
        // Step three: the CLI is asked to cancel, but only when it declared the capability and the
        // state machine accepts a remote cancel request.
        if (capability("interrupt_cancel_queued_v1") == CapabilityState.SUPPORTED
                && entry.sm.requestRemoteCancel()) {
            dispatcher.sendRequest("cancel_async_message",
                    JsonObject.builder().put("message_uuid", JsonString.of(id.value())).build())
                 .whenComplete(new BiConsumer<JsonObject, Throwable>() {
                @Override
                public void accept(JsonObject reply, Throwable t) {
                    try {
                        // The reply is handled on the control lane, because it changes outbound
                        // accounting.
                        controlLane.execute(() -> {
                            boolean cancelled = false;
                            if (t == null && "success".equals(WireCodec.optString(reply, "subtype"))) {
                                JsonValue payloadValue = reply.get("response");
                                JsonValue flag = payloadValue != null && payloadValue.isObject()
                                    ? payloadValue.asObject().get("cancelled") : null;
                                cancelled = flag != null && flag.isBoolean() && flag.asBoolean();
                            }
                            // Success requires a boolean cancelled flag in the reply. An entry
                            // already in CANCELLED_REMOTE, for example settled by a lifecycle
                            // frame first, also counts as cancelled.
                            if (cancelled && (entry.sm.onCancelConfirmed()
                                    || entry.sm.state() == OutboundMessageStateMachine.OutboundState.CANCELLED_REMOTE)) {
                                abandonOutbound(entry);
                                outboundById.remove(entry.id.value());
                                result.complete(Boolean.TRUE);
                            } else {
                                // refused, failed or already completed: the input stays accountable
                                entry.sm.onCancelRefused();
                                result.complete(Boolean.FALSE);
                            }
                        });
                    } catch (RejectedExecutionException closed) {
                        result.complete(Boolean.FALSE);
                    }
                }
            });
            return;
        }
        result.complete(Boolean.FALSE);
    }

    /**
     * Asks the CLI to interrupt the running turn.
     *
     * @return completes with whether an interrupt was sent and the resulting turn state
     */
    public CompletionStage<InterruptResult> interrupt() {
        final CompletableFuture<InterruptResult> result = new CompletableFuture<>();
        // The decision runs on the control lane, because it depends on outbound and turn state
        // owned there.
        if (!submitToControlLane(new Runnable() {
            @Override
            public void run() {
                interruptOnLane(result);
            }
        })) {
            return failedStage(closedCause());
        }
        return result;
    }

    private void interruptOnLane(CompletableFuture<InterruptResult> result) {
        // Interrupts are accepted on an open session and also after a QUERY producer closed on its
        // own, when a turn may still need stopping.
        if (sessionSm.state() != SessionStateMachine.SessionState.OPEN && !producerClosedItself()) {
            result.completeExceptionally(closedCause());
            return;
        }
        // A write still being accounted could open a turn; defer the decision until it is.
        if (hasUnaccountedInFlightWrite()) {
            synchronized (outboundLock) {
                // Re-checked under outboundLock because failQueuedOutbound clears
                // pendingInterrupts under the same lock; a waiter added after that clear would
                // never complete.
                if (failureCause.get() == null && !closeRequested.get()) {
                    pendingInterrupts.add(result);
                    return;
                }
            }
            result.completeExceptionally(closedCause());
            return;
        }
        settleInterruptDecision(Collections.singletonList(result));
    }

    /** Sends one interrupt and resolves every waiter of the batch with its outcome. */
    private void settleInterruptDecision(final List<CompletableFuture<InterruptResult>> waiters) {
        // A zero generation means no turn is running, so no frame is sent. Otherwise one interrupt
        // request is sent for the whole batch, and the outcome is applied on the control lane.
        final long generation = turnSm.beginInterruptGeneration();
        if (generation == 0L) {
            // no running turn: resolve locally without sending an interrupt
            String state = turnSm.state().name();
            for (CompletableFuture<InterruptResult> waiter : waiters) {
                waiter.complete(new InterruptResult(false, state));
            }
            releaseDrainingBatch(waiters);
            return;
        }
        controlCall("interrupt", JsonObject.empty()).whenComplete(new BiConsumer<JsonObject, Throwable>() {
            @Override
            public void accept(JsonObject reply, Throwable t) {
                if (!submitToControlLane(() -> {
                    if (t != null) {
                        // A failed interrupt rolls the turn machine back, so the generation is not
                        // treated as interrupted.
                        turnSm.rollbackInterrupt(generation);
                    } else if (generation == provisionalTurnGeneration) {
                        // Records that the CLI acknowledged the interrupt for the provisional
                        // turn, which abandonTurn receives below.
                        confirmedProvisionalInterruptGeneration = generation;
                    }
                    // An interrupt can leave a provisional turn with no writes on the wire; it is
                    // abandoned here instead of waiting for a terminal that may never come.
                    abandonEmptyProvisionalTurn(generation);
                    for (CompletableFuture<InterruptResult> waiterFuture : waiters) {
                        if (t != null) {
                            waiterFuture.completeExceptionally(t);
                            continue;
                        }
                        waiterFuture.complete(new InterruptResult(true, turnSm.state().name()));
                    }
                    releaseDrainingBatch(waiters);
                })) {
                    // control lane closed: fail with the closed cause
                    for (CompletableFuture<InterruptResult> waiterFuture : waiters) {
                        waiterFuture.completeExceptionally(closedCause());
                    }
                    releaseDrainingBatch(waiters);
                }
            }
        });
    }

    /** Clears the draining batch once its futures have been resolved. */
    private void releaseDrainingBatch(List<CompletableFuture<InterruptResult>> waiters) {
        synchronized (outboundLock) {
            // Compared by identity, so a newer draining batch installed after this one is left
            // alone.
            if (drainingPendingInterrupts == waiters) {
                drainingPendingInterrupts = null;
            }
        }
    }

    /**
     * Settles interrupts deferred behind an in-flight write. The batch stays reachable through
     * {@link #drainingPendingInterrupts} so that a racing close can fail it.
     *
     * @param writeFailureCause null for an accounted write, else the failure to report
     */
    private void consumePendingInterrupts(AlnevioException writeFailureCause) {
        // Moves the waiting interrupts into a draining batch under the lock, then decides for all
        // of them with one interrupt.
        List<CompletableFuture<InterruptResult>> waiters;
        synchronized (outboundLock) {
            if (pendingInterrupts.isEmpty()) {
                return;
            }
            waiters = new ArrayList<>(pendingInterrupts);
            pendingInterrupts.clear();
            drainingPendingInterrupts = waiters;
        }
        if (writeFailureCause != null) {
            for (CompletableFuture<InterruptResult> waiter : waiters) {
                waiter.completeExceptionally(writeFailureCause);
            }
            synchronized (outboundLock) {
                if (drainingPendingInterrupts == waiters) {
                    drainingPendingInterrupts = null;
                }
            }
            return;
        }
        settleInterruptDecision(waiters);
    }

    /** The producer closed on its own, without a failure or a requested close. */
    private boolean producerClosedItself() {
        // True only for a producer close without a failure or close request, such as the close
        // after a QUERY terminal.
        return producerClosed.get() && failureCause.get() == null && !closeRequested.get();
    }

    /**
     * Whether a write handed to the writer still awaits accounting and could open a turn ahead
     * of an interrupt.
     */
    private boolean hasUnaccountedInFlightWrite() {
        // Any pending turn-opening write, including the startup query write, defers the interrupt.
        // A plain write defers it only while no turn runs; for example, a plain write pending
        // during a running turn joins that turn and does not delay the interrupt.
        boolean certainWrite = false;
        synchronized (outboundLock) {
            if (startupQueryWriteAccountingPending) {
                certainWrite = true;
            }
        }
        boolean sawNormal = false;
        for (OutboundEntry entry : outboundById.values()) {
            if (!entry.writeAccountingPending) {
                continue;
            }
            if (entry.opensTurn) {
                certainWrite = true;
            } else {
                sawNormal = true;
            }
        }
        if (certainWrite) {
            return true;
        }
        // a plain write can open a turn only while no turn is running
        return sawNormal && turnSm.state() == TurnStateMachine.TurnState.IDLE;
    }

    /** Changes the permission mode while keeping Plan Mode. */
    public CompletionStage<JsonObject> setPermissionModePreservingPlan(PermissionMode mode) {
        // PLAN cannot be set through this path. The mode passes the dangerous-permissions policy
        // check before a capability-gated request asks the CLI to keep Plan Mode.
        if (PermissionMode.PLAN.equals(mode)) {
            return failedStage(new InvalidOptionsException("plan is not an independent permission mode"));
        }
        try {
            PermissionPolicy.validate(
                    mode, options.allowDangerouslySkipPermissions());
        } catch (InvalidOptionsException denied) {
            return failedStage(denied);
        }
        return controlCallRequiringCapability("plan_mode_v1", "set_permission_mode",
                JsonObject.builder()
                        .put("mode", JsonString.of(mode.value()))
                        .put("preservePlanMode", JsonBoolean.of(true))
                        .build());
    }

    /** Changes the permission mode. */
    public CompletionStage<JsonObject> setPermissionMode(PermissionMode mode) {
        // Policy violations fail the returned stage instead of throwing.
        try {
            PermissionPolicy.validate(
                mode, options.allowDangerouslySkipPermissions());
        } catch (InvalidOptionsException denied) {
            return failedStage(denied);
        }
        return controlCall("set_permission_mode",
            JsonObject.builder().put("mode", JsonString.of(mode.value())).build());
    }

    /** Generic control call on an open session. */
    public CompletionStage<JsonObject> controlCall(String requestType, JsonObject payload) {
        // Public control calls need an OPEN session; internal callers use dispatchControlCall to
        // reach the CLI during startup or memory work.
        if (sessionSm.state() != SessionStateMachine.SessionState.OPEN) {
            return failedStage(closedCause());
        }
        return dispatchControlCall(requestType, payload, null);
    }

    /** Sends a control request only if the CLI declared the capability as supported. */
    public CompletionStage<JsonObject> controlCallRequiringCapability(
            String capabilityName, String requestType, JsonObject payload) {
        if (sessionSm.state() != SessionStateMachine.SessionState.OPEN) {
            return failedStage(closedCause());
        }
        // UNKNOWN is refused as firmly as UNSUPPORTED: an undeclared method is never sent to probe
        // for support.
        CapabilityState state = capability(capabilityName);
        if (state != CapabilityState.SUPPORTED) {
            return failedStage(state == CapabilityState.UNSUPPORTED
                    ? new UnsupportedCliCapabilityException(
                    "the CLI does not support the feature capability '" + capabilityName + "'",
                    CapabilityState.UNSUPPORTED)
                    : new UnsupportedCliCapabilityException(
                    "the CLI did not declare the feature capability '" + capabilityName
                            + "'; undeclared capabilities are never probed",
                    CapabilityState.UNKNOWN));
        }
        return dispatchControlCall(requestType, payload, capabilityName);
    }

    private CompletionStage<JsonObject> dispatchControlCall(
            String requestType, JsonObject payload, String capabilityName) {
        // Duration is measured from the send and reported in the success diagnostic.
        final long startedAt = System.nanoTime();
        final CompletableFuture<JsonObject> unwrapped = new CompletableFuture<>();
        dispatcher.sendRequest(requestType, payload).whenComplete(new BiConsumer<JsonObject, Throwable>() {
            @Override
            public void accept(JsonObject reply, Throwable t) {
                long durationMs = (System.nanoTime() - startedAt) / 1_000_000L;
                // Transport and timeout failures are unwrapped, so callers see the dispatcher's
                // exception rather than a CompletionException.
                if (t != null) {
                    unwrapped.completeExceptionally(unwrap(t));
                    return;
                }
                String subtype = WireCodec.optString(reply, "subtype");
                if ("success".equals(subtype)) {
                    JsonValue payloadValue = reply.get("response");
                    // A success without an object payload completes with an empty object.
                    unwrapped.complete(payloadValue != null && payloadValue.isObject()
                            ? payloadValue.asObject() : JsonObject.empty());
                    emit(DiagnosticEvent.builder("control_request_completed").sessionId(sessionId)
                            .requestType(requestType).durationMs(durationMs));
                    return;
                }
                String error = WireCodec.optString(reply, "error");
                String errorCode = WireCodec.optString(reply, "code");
                // When the CLI rejects a capability-gated method, the capability is downgraded to
                // UNSUPPORTED, so later calls fail locally without a round trip.
                if (isUnsupportedControlResponse(errorCode, error)) {
                    if (capabilityName != null) {
                        capabilities.put(capabilityName, CapabilityState.UNSUPPORTED);
                        emit(DiagnosticEvent.builder("capability_downgraded").sessionId(sessionId)
                                .requestType(requestType).capability(capabilityName));
                    }
                    unwrapped.completeExceptionally(new UnsupportedCliCapabilityException(
                            "the CLI rejected the control method '" + requestType + "' as unsupported",
                            CapabilityState.UNSUPPORTED));
                    return;
                }
                // Other errors become CONTROL_REQUEST_FAILED with the CLI's error text redacted.
                unwrapped.completeExceptionally(new AlnevioException("CONTROL_REQUEST_FAILED",
                        requestType + " failed: " + Redaction.redact(error), false));
            }
        });
        return unwrapped;
    }

    private static boolean isUnsupportedControlResponse(String code, String error) {
        // The CLI can signal an unsupported method by code, by error text or by an error prefix;
        // any of the three counts.
        return "unsupported_control_request".equals(code)
                || "unsupported_control_request".equals(error)
                || (error != null && error.startsWith("Unsupported control request type:"));
    }

    public CompletionStage<Void> flushMemory() { return memoryCall(true); }
    public CompletionStage<Void> refreshMemory() { return memoryCall(false); }

    /**
     * Waits for initialization first, so a memory call made early is not rejected; a startup
     * failure is passed on unwrapped. The call itself runs on the control lane and is refused once
     * close or failure has begun.
     */
    private CompletionStage<Void> memoryCall(boolean flush) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        initFuture.whenComplete((initialized, startupError) -> {
            if (startupError != null) {
                result.completeExceptionally(unwrap(startupError));
                return;
            }
            if (!submitToControlLane(() -> {
                if (closeRequested.get() || failureCause.get() != null) {
                    result.completeExceptionally(closedCause());
                    return;
                }
                CompletionStage<Void> operation = flush ? memory.flush() : memory.refresh();
                operation.whenComplete((ignored, error) -> {
                    if (error == null) {
                        result.complete(null);
                    } else {
                        result.completeExceptionally(unwrap(error));
                    }
                });
            })) {
                result.completeExceptionally(closedCause());
            }
        });
        return result;
    }

    private boolean memoryCloseIsIdle() {
        // Runs on the control lane. Idle needs no running turn and every tracked entry settled at
        // or below the watermark; for example, an entry of generation 4 with watermark 3 means not
        // idle. An unassigned entry also counts as busy.
        if (turnSm.state() != TurnStateMachine.TurnState.IDLE) {
            return false;
        }
        for (OutboundEntry entry : outboundById.values()) {
            if (entry.settleGeneration != OutboundEntry.TURN_UNASSIGNED
                    && entry.settleGeneration <= settledGenerationWatermark) {
                continue;
            }
            return false;
        }
        synchronized (outboundLock) {
            // a startup QUERY write still being accounted means its turn may not be settled yet
            return !startupQueryWriteAccountingPending || settledGenerationWatermark > 0L;
        }
    }

    private void reportMemoryDrain(Throwable error) {
        // Drain errors are not reported after an engine failure, which has already reported the
        // real cause.
        if (error == null || failureCause.get() != null) {
            return;
        }
        if (memoryDrainReported.compareAndSet(false, true)) {
            Throwable cause = unwrap(error);
            emit(DiagnosticEvent.builder(cause instanceof ControlRequestTimeoutException
                    ? "memory_drain_timeout" : "memory_drain_failed")
                    .sessionId(sessionId).detail(Redaction.redact(cause.getMessage())));
        }
    }

    /**
     * Switches to QUERY mode, sends the input as a turn-opening message and completes the input
     * side. A failed write fails the engine unless the failure is a requested close.
     */
    public CompletionStage<MessageId> commitAsQuery(UserInput input) {
        // The mode changes before the send, so the reader applies QUERY close rules to this
        // input's terminal.
        mode = Mode.QUERY;
        CompletionStage<MessageId> sent = send(input, true);
        sent.whenComplete((id, failure) -> {
            if (failure == null) {
                return;
            }
            AlnevioException cause = toAlnevioException(unwrap(failure));
            // A closed-session failure caused by a requested close is expected; any other write
            // failure fails the engine.
            if (cause instanceof SessionClosedException && closeRequested.get()) {
                return;
            }
            failEngine(cause);
        });
        // Completing input right away includes this submission under the cutoff and refuses any
        // later input.
        completeInput();
        return sent;
    }

    /** Switches to SESSION mode. */
    public void commitAsSession() {
        // Only the mode changes; the input side and queues are untouched.
        mode = Mode.SESSION;
    }

    // --- outbound pump (control lane; one input write in flight at a time) ---------------------

    private void pumpOutbound() {
        // Re-entry is refused while a write is in flight, which keeps one user write on the wire
        // at a time.
        if (pumping) {
            return;
        }
        OutboundEntry entry;
        synchronized (outboundLock) {
            // Strict priority: now before next before later, with FIFO order inside each queue.
            entry = !nowQueue.isEmpty() ? nowQueue.poll()
                    : !nextQueue.isEmpty() ? nextQueue.poll() : laterQueue.poll();
        }
        if (entry == null) {
            return;
        }
        // A false result means the entry was cancelled while queued, so the pump moves on to the
        // next one.
        if (!entry.sm.markSending()) {
            // cancelled while queued
            pumpOutbound();
            return;
        }
        // A turn-opening entry begins its turn before the write so its output has a turn to settle
        // into; a zero result leaves it unassigned.
        if (entry.opensTurn && entry.settleGeneration == OutboundEntry.TURN_UNASSIGNED) {
            try {
                long begun = turnSm.beginTurn();
                if (begun != 0L) {
                    entry.settleGeneration = begun;
                }
            } catch (RuntimeException overflow) {
                // A turn-generation failure fails this entry and the engine; nothing is written.
                failTurnAccounting(entry, overflow);
                return;
            }
        }
        final PriorityStdinWriter.WriteTicket ticket;
        try {
            ticket = writer.enqueueInput(entry.encodedFrame);
        } catch (RuntimeException genericRejection) {
            // A writer that refuses the frame synchronously is handled like a failed write.
            failOutboundWrite(entry, genericRejection);
            return;
        }
        entry.ticket = ticket;
        pumping = true;
        entry.writeAccountingPending = true;
        // The completion callback may run on the writer's thread; accounting moves to the control
        // lane, or is settled off-lane when that lane has shut down.
        ticket.completion().whenComplete(new BiConsumer<Void, Throwable>() {
            @Override
            public void accept(Void v, Throwable t) {
                phase(PhaseListener.Phase.OUTBOUND_WRITE_ACK);
                if (!submitToControlLane(new Runnable() {
                    @Override
                    public void run() {
                        onOutboundWritten(entry, t);
                    }
                })) {
                    completeWrittenOffLane(entry, t);
                }
            }
        });
    }

    private void onOutboundWritten(OutboundEntry entry, Throwable failure) {
        phase(PhaseListener.Phase.OUTBOUND_WRITTEN);
        // Clearing pumping here, before the checks below, means every path that returns can still
        // let the next pump run.
        pumping = false;
        entry.writeAccountingPending = false;
        // A withdrawn write cancels its future. Deferred interrupts are released and the next
        // entry is pumped.
        if (isLocalWriteCancellation(entry, failure)) {
            // the caller withdrew the write before it started
            entry.future.cancel(false);
            outboundById.remove(entry.id.value());
            consumePendingInterrupts(null);
            pumpOutbound();
            return;
        }
        if (failure != null) {
            failOutboundWrite(entry, failure);
            return;
        }
        boolean settledInPlace;
        try {
            // A plain write that has not been abandoned joins a turn only now, once it is known to
            // have been written.
            if (!entry.abandonedBeforeTurn
                    && entry.settleGeneration == OutboundEntry.TURN_UNASSIGNED) {
                long begun = turnSm.beginTurn();
                if (begun != 0L) {
                    entry.settleGeneration = begun;
                    // Without output or a lifecycle completion, the new turn is provisional: it
                    // may be abandoned if the CLI cancels the only write in it.
                    if (!entry.executionConfirmed
                            && entry.sm.state() != OutboundMessageStateMachine.OutboundState.COMPLETED) {
                        provisionalTurnGeneration = begun;
                    }
                }
            }
            entry.sm.markSent();
            long generation = entry.settleGeneration;
            // A terminal may have settled this generation before the write was accounted; for
            // example, with watermark 5, an entry of generation 5 completes here.
            settledInPlace = generation != OutboundEntry.TURN_UNASSIGNED
                    && generation <= settledGenerationWatermark
                    && (entry.sm.markCompleted() || entry.sm.isTerminal());
        } catch (RuntimeException overflow) {
            failTurnAccounting(entry, overflow);
            return;
        }
        entry.future.complete(entry.id);
        // An entry that is abandoned, settled in place, or terminal with a turn is done; otherwise
        // it waits for its turn's terminal.
        if (entry.abandonedBeforeTurn || settledInPlace
                || entry.sm.isTerminal()
                        && entry.settleGeneration != OutboundEntry.TURN_UNASSIGNED) {
            outboundById.remove(entry.id.value());
        }
        consumePendingInterrupts(null);
        pumpOutbound();
    }

    /** Fails an outbound write; unexpected write failures fail the engine. */
    private void failOutboundWrite(OutboundEntry entry, Throwable failure) {
        // A local withdrawal is not a failure, and the engine keeps running.
        if (isLocalWriteCancellation(entry, failure)) {
            entry.future.cancel(false);
            outboundById.remove(entry.id.value());
            return;
        }
        // A plain input rejected by a writer that is already closing reports the close cause and
        // leaves the engine as it is.
        if (!entry.opensTurn && isWriterCloseRejection(failure)) {
            // the writer closed before this input: report the close cause
            if (!entry.future.isDone()) {
                entry.sm.reject();
                entry.future.completeExceptionally(closedCause());
            }
            outboundById.remove(entry.id.value());
            return;
        }
        // Turn-opening writes report as query write failures; other writes prefer a known
        // authentication failure as the cause.
        AlnevioException delivery = entry.opensTurn
                ? queryWriteFailure(failure)
                : preferKnownAuthenticationFailure(toAlnevioException(failure));
        if (!entry.future.isDone()) {
            entry.sm.reject();
            entry.future.completeExceptionally(delivery);
        }
        outboundById.remove(entry.id.value());
        // a failed stdin write leaves the stream in an unknown state
        failEngine(delivery);
    }

    private void completeWrittenOffLane(OutboundEntry entry, Throwable failure) {
        // Used only after the control lane has shut down. It settles the future and drops the
        // entry without turn accounting, since no further settlement will run.
        if (isLocalWriteCancellation(entry, failure)) {
            entry.future.cancel(false);
            outboundById.remove(entry.id.value());
            return;
        }
        if (failure != null) {
            if (!entry.future.isDone()) {
                entry.sm.reject();
                AlnevioException cause;
                if (entry.opensTurn) {
                    cause = queryWriteFailure(failure);
                } else if (isWriterCloseRejection(failure)) {
                    cause = closedCause();
                } else {
                    cause = preferKnownAuthenticationFailure(toAlnevioException(failure));
                }
                entry.future.completeExceptionally(cause);
            }
        } else {
            entry.sm.markSent();
            entry.future.complete(entry.id);
        }
        outboundById.remove(entry.id.value());
    }

    private void completeDeliveredOutbound() {
        // The terminal settles whatever was provisional, so output has implicitly confirmed it.
        provisionalTurnGeneration = 0L;
        TurnStateMachine.Settlement settlement = turnSm.settleTurn();
        phase(PhaseListener.Phase.TERMINAL_SETTLEMENT_VERDICT);
        long settled = settlement.generation();
        // The watermark lets writes accounted later recognize that their turn is over.
        settledGenerationWatermark = settled;
        // Settle the entries of the finished turn; later-generation writes on the wire mean
        // another turn is pending.
        boolean nextTurnPending = false;
        for (Map.Entry<String, OutboundEntry> mapping : outboundById.entrySet()) {
            OutboundEntry entry = mapping.getValue();
            // Outside QUERY mode, entries of later or unassigned generations belong to another
            // turn; any of them on the wire means that turn is pending. In QUERY mode every entry
            // settles with this terminal.
            if (mode != Mode.QUERY && entry.settleGeneration > settled) {
                nextTurnPending |= isOnTheWire(entry);
                continue;
            }
            if (!entry.sm.markCompleted() && !entry.sm.isTerminal()) {
                continue;
            }
            outboundById.remove(mapping.getKey());
        }
        if (!nextTurnPending) {
            return;
        }
        // When the terminal ended a running turn, writes already on the wire start the next turn.
        // When none was running, they belong to the generation just settled.
        if (settlement.terminatedRunningTurn()) {
            // the terminal ended a running turn: open the next one for the pending writes
            long next = turnSm.beginTurn();
            if (next == 0L) {
                return;
            }
            adoptOnTheWire(next);
        } else {
            // no turn was running: unassigned writes on the wire belong to the settled generation
            for (Map.Entry<String, OutboundEntry> mapping : outboundById.entrySet()) {
                OutboundEntry entry = mapping.getValue();
                if (entry.settleGeneration != OutboundEntry.TURN_UNASSIGNED
                        || !isOnTheWire(entry)) {
                    continue;
                }
                entry.settleGeneration = settled;
                if (entry.sm.markCompleted() || entry.sm.isTerminal()) {
                    outboundById.remove(mapping.getKey());
                }
            }
        }
    }

    /** Settles a turn terminal on the control lane. */
    private void settleTerminalOnLane() {
        // Memory learns of the terminal before outbound settlement.
        memory.terminal();
        phase(PhaseListener.Phase.TERMINAL_SETTLEMENT_TASK);
        try {
            completeDeliveredOutbound();
        } catch (RuntimeException overflow) {
            failTurnAccounting(null, overflow);
        }
    }

    private void failTurnAccounting(OutboundEntry entry, RuntimeException overflow) {
        // Turn accounting failures are fatal, because the generations would no longer match the
        // CLI.
        AlnevioException cause = new AlnevioException("TURN_ACCOUNTING_FAILED",
                "turn accounting failed: " + overflow.getMessage(), false, overflow);
        if (entry != null) {
            entry.sm.reject();
            if (!entry.future.isDone()) {
                entry.future.completeExceptionally(cause);
            }
            outboundById.remove(entry.id.value());
        }
        failEngine(cause);
    }

    /** Assigns unassigned writes on the wire to the newly begun turn. */
    private void adoptOnTheWire(long next) {
        // The new turn starts provisional, unless one of its adopted entries has already completed
        // by lifecycle.
        provisionalTurnGeneration = next;
        for (Map.Entry<String, OutboundEntry> mapping : outboundById.entrySet()) {
            OutboundEntry entry = mapping.getValue();
            if (entry.settleGeneration == OutboundEntry.TURN_UNASSIGNED && isOnTheWire(entry)) {
                entry.settleGeneration = next;
                if (entry.sm.state() == OutboundMessageStateMachine.OutboundState.COMPLETED) {
                    provisionalTurnGeneration = 0L;
                }
                // Terminal entries with finished write accounting are dropped once they have a
                // turn.
                if (!entry.writeAccountingPending && entry.sm.isTerminal()) {
                    outboundById.remove(mapping.getKey());
                }
            }
        }
    }

    /** Marks a CLI-cancelled entry as never opening a turn, unless its execution was confirmed. */
    private void abandonOutbound(OutboundEntry entry) {
        // Output-confirmed writes were executed, so a later cancel frame does not abandon them.
        if (entry.executionConfirmed) {
            return;
        }
        entry.abandonedBeforeTurn = true;
        abandonEmptyProvisionalTurn(entry.settleGeneration);
    }

    // --- provisional turn abandonment ---------------------------------------------------------

    /**
     * Abandons the provisional turn of this generation when no write on the wire still belongs
     * to it, then opens a turn for later unassigned writes already on the wire.
     */
    private void abandonEmptyProvisionalTurn(long generation) {
        // Example: provisional generation 7. A remaining on-wire write of generation 7 keeps the
        // turn. If only unassigned on-wire writes remain, turn 7 is abandoned, the watermark rises
        // to at least 7, and a new turn adopts those writes.
        if (generation != provisionalTurnGeneration || generation == 0L) {
            return;
        }
        boolean laterOnTheWire = false;
        for (OutboundEntry remaining : outboundById.values()) {
            if (!isOnTheWire(remaining)) {
                continue;
            }
            if (remaining.settleGeneration == generation) {
                return; // another write still belongs to this turn
            }
            laterOnTheWire |= remaining.settleGeneration == OutboundEntry.TURN_UNASSIGNED;
        }
        // The turn machine may refuse; then nothing changes.
        if (!turnSm.abandonTurn(generation, generation == confirmedProvisionalInterruptGeneration)) {
            return;
        }
        settledGenerationWatermark = Math.max(settledGenerationWatermark, generation);
        provisionalTurnGeneration = 0L;
        if (!laterOnTheWire) {
            return;
        }
        try {
            long next = turnSm.beginTurn();
            if (next != 0L) {
                adoptOnTheWire(next);
            }
        } catch (RuntimeException overflow) {
            failTurnAccounting(null, overflow);
        }
    }

    /** Whether the CLI may have received this entry's frame. */
    private static boolean isOnTheWire(OutboundEntry entry) {
        // Abandoned entries never count. Entries being written count only once the writer has
        // started their frame, since a queued frame cannot have been received yet.
        if (entry.abandonedBeforeTurn) {
            return false;
        }
        OutboundMessageStateMachine.OutboundState state = entry.sm.state();
        boolean eligible = state == OutboundMessageStateMachine.OutboundState.SENDING
                || state == OutboundMessageStateMachine.OutboundState.SENT
                || state == OutboundMessageStateMachine.OutboundState.CANCEL_PENDING
                || state == OutboundMessageStateMachine.OutboundState.COMPLETED
                || state == OutboundMessageStateMachine.OutboundState.CANCELLED_REMOTE;
        // while the write is still being accounted, only a started write counts
        return eligible
                && (!entry.writeAccountingPending
                        || entry.ticket != null && entry.ticket.hasStartedWriting());
    }

    // --- close convergence --------------------------------------------------------------------

    /**
     * Producer-side close: seals the spool and releases the process scope on the closer lane.
     * Only the first call acts.
     */
    public void closeProducerAsync() {
        // Only the first call acts. The spool is sealed at once; process release and state
        // transitions run on the closer lane. Those transitions apply only from OPEN, so a failure
        // state is left as it is.
        if (!producerClosed.compareAndSet(false, true)) {
            return;
        }
        spool.seal();
        closerLane.execute(new Runnable() {
            @Override
            public void run() {
                releaseProcessScope(new SessionClosedException("producer closed"));
                sessionSm.tryTransition(SessionStateMachine.SessionState.OPEN,
                        SessionStateMachine.SessionState.CLOSING);
                sessionSm.tryTransition(SessionStateMachine.SessionState.CLOSING,
                        SessionStateMachine.SessionState.CLOSED);
                phase(PhaseListener.Phase.PRODUCER_CLOSED);
            }
        });
    }

    /**
     * Requests close: fails queued input, drains memory when it is enabled and the session is
     * idle, then converges on the closer lane. Only the first call acts.
     */
    public CompletionStage<Void> closeAsync() {
        // Later calls return the same future. With memory enabled and the producer still open, the
        // control lane decides between a drain and a stop before the close runs.
        if (!closeRequested.compareAndSet(false, true)) {
            return closeFuture;
        }
        enterClosing();
        if (memory.enabled() && !producerClosed.get()) {
            if (!submitToControlLane(() -> {
                // Idleness is read before queued inputs are failed, so the decision reflects the
                // session as it stood when close began.
                boolean idle = memoryCloseIsIdle();
                failQueuedOutbound(closedCause());
                if (failureCause.get() == null && idle) {
                    memory.drain().whenComplete((ignored, error) -> {
                        reportMemoryDrain(error);
                        closerLane.execute(() -> runClose());
                    });
                } else {
                    // A busy or failed session skips the drain; memory is stopped with the close
                    // cause.
                    memory.stop(closedCause());
                    closerLane.execute(() -> runClose());
                }
            })) {
                // If the control lane has shut down, the close proceeds without any memory
                // handling.
                closerLane.execute(() -> runClose());
            }
        } else {
            closerLane.execute(() -> runClose());
        }
        return closeFuture;
    }

    /** @return completes when close has converged, without requesting a close */
    public CompletionStage<Void> termination() {
        return closeFuture;
    }

    private void runClose() {
        SessionClosedException cause = new SessionClosedException("session closed");
        // Waits for any in-flight startup phase. Queued inputs and initialization fail either way;
        // convergence runs here only if this thread owns it.
        boolean owned = awaitStartupLeaseOrHandOff();
        failQueuedOutbound(cause);
        initFuture.completeExceptionally(cause);
        if (!owned) {
            // the startup thread completes the close after releasing its lease
            return;
        }
        converge(cause);
    }

    /**
     * Teardown shared by the user close and failure convergence.
     *
     * @param cause the failure or close cause
     */
    private void converge(AlnevioException cause) {
        // Order matters: the process scope is released first so stdout and the mirror feed stop,
        // then mirrors drain and the spool closes, and lanes shut down last.
        try {
            releaseProcessScope(cause);
            awaitMirrorDrain();
            if (!spool.closeAndAwaitStorageRelease()) {
                emit(DiagnosticEvent.builder("spool_cleanup_deferred").sessionId(sessionId)
                        .detail("spill storage was still in use when the close budget ran out; "
                                + "its segments are deleted once the blocked read or write returns"));
            }
            shutdownLanes();
            sessionSm.tryTransition(SessionStateMachine.SessionState.CLOSING,
                    SessionStateMachine.SessionState.CLOSED);
            sessionSm.tryTransition(SessionStateMachine.SessionState.FAILED,
                    SessionStateMachine.SessionState.CLOSED);
        } finally {
            // Runs even when teardown throws, so secrets are released and close waiters are always
            // released.
            releaseRevealedSecretLiterals();
            closeFuture.complete(null);
        }
    }

    private void releaseRevealedSecretLiterals() {
        // From now on reveals throw and registrations are skipped.
        synchronized (secretLeaseLock) {
            secretLeasesClosed = true;
        }
        ProcessRuntime process = runtime;
        // With no runtime owning the secrets, the literals are drained here; otherwise the
        // runtime's post-reader callback drains them.
        if (process == null && !runtimeOwnsSecrets) {
            drainRevealedSecretLiterals();
            return;
        }
        // otherwise the process runtime drains them once its readers have finished
    }

    private void completeStdoutConsumption() {
        // After this point, mirror errors expose only class names; the runtime is told that stdout
        // has been fully consumed.
        synchronized (secretLeaseLock) {
            mirrorDetailsUnavailable = true;
        }
        ProcessRuntime process = runtime;
        if (process != null) {
            process.stdoutConsumed();
        }
    }

    /** Called by the process runtime after its readers finished; unregisters revealed secrets. */
    private void drainRevealedSecretLiteralsAfterReaders() {
        // Invoked by the runtime; closing the leases first means no literal registered afterwards
        // escapes the drain.
        synchronized (secretLeaseLock) {
            secretLeasesClosed = true;
        }
        drainRevealedSecretLiterals();
    }

    private void drainRevealedSecretLiterals() {
        // Each literal is polled and unregistered once, so concurrent drains never unregister the
        // same literal twice.
        String literal;
        while ((literal = revealedSecretLiterals.poll()) != null) {
            Redaction.unregisterSecretLiteral(literal);
        }
    }

    private void enterClosing() {
        // Retries until a transition sticks. NEW goes to STARTING first; states that are already
        // closing, closed or failed are left unchanged.
        while (true) {
            SessionStateMachine.SessionState state = sessionSm.state();
            if (state == SessionStateMachine.SessionState.CLOSING
                    || state == SessionStateMachine.SessionState.CLOSED
                    || state == SessionStateMachine.SessionState.FAILED) {
                return;
            }
            if (state == SessionStateMachine.SessionState.NEW) {
                sessionSm.tryTransition(SessionStateMachine.SessionState.NEW,
                        SessionStateMachine.SessionState.STARTING);
                continue;
            }
            if (sessionSm.tryTransition(state, SessionStateMachine.SessionState.CLOSING)) {
                return;
            }
        }
    }

    @Override
    public void close() {
        // On an SDK thread or inside a message handler the close is still requested, but the call
        // throws instead of waiting for a convergence that may need this thread.
        if (isSdkThread()) {
            closeAsync();
            throw new IllegalBlockingCloseException("blocking close() on an SDK-owned thread"
                    + " or inside a message handler is prohibited; use closeAsync()");
        }
        try {
            closeAsync().toCompletableFuture().get();
        } catch (InterruptedException interrupted) {
            // An interrupt ends the wait early with the flag restored; the close keeps running in
            // the background.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            // the close future never fails
        }
    }

    /** @return true on an SDK-owned thread or inside a message handler */
    public boolean isSdkThread() {
        // A message handler's thread counts as an SDK thread even when it belongs to the host.
        return MessageHandlerContext.isActive(spool) || sdkThreads.contains(Thread.currentThread())
                || isLaneThread(Thread.currentThread());
    }

    /** Whether the thread is one of this engine's named SDK threads. */
    private boolean isLaneThread(Thread thread) {
        return thread.getName().startsWith("alnevio-sdk-") && sdkThreads.contains(thread);
    }

    /**
     * Releases the CLI-scoped resources: dispatcher, stdin writer, process, reader, session store
     * restore and, when no runtime owns them, the materialized secrets.
     */
    private void releaseProcessScope(AlnevioException cause) {
        // New control requests are refused first, so nothing else is queued to the writer during
        // teardown.
        dispatcher.beginClose(cause); // no new control requests
        boolean writerStopped = true;
        long graceStart = System.nanoTime();
        PriorityStdinWriter activeWriter = writer;
        if (activeWriter != null) {
            try {
                // A writer that fails to stop in time may leave a partial frame, so every
                // outstanding write is failed and process termination is escalated.
                writerStopped = activeWriter.closeAndAwaitStop();
            } catch (RuntimeException unexpectedFailure) {
                writerStopped = false;
            }
            if (!writerStopped) {
                emit(DiagnosticEvent.builder("stdin_writer_stop_timeout").sessionId(sessionId)
                        .detail("the stdin writer thread did not stop within the close stop budget;"
                                + " the frame it was writing may reach the CLI truncated and the"
                                + " process termination is escalated"));
                // fail every outstanding write with the close cause
                for (OutboundEntry entry : outboundById.values()) {
                    entry.future.completeExceptionally(cause);
                }
                outboundById.clear();
            }
        }
        ProcessRuntime process = runtime;
        if (process != null) {
            // The process gets what is left of the close grace after the writer stop; for example,
            // a 3000 ms grace with a 1200 ms writer stop leaves 1800 ms, and an overrun leaves 0.
            long graceLeftMs = settings.processSettings.closeGraceMs()
                    - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - graceStart);
            boolean exited = true;
            try {
                // a writer that did not stop escalates termination immediately
                exited = process.close(!writerStopped, Math.max(0L, graceLeftMs));
            } catch (RuntimeException ignored) {
            }
            if (!exited) {
                emit(DiagnosticEvent.builder("cli_process_alive_after_close").sessionId(sessionId)
                        .detail("the CLI process was still alive after the close escalation "
                                + process.closeEscalations() + "; it may exit later or remain running"));
            }
        }
        // Closing the dispatcher after the process has stopped means no reply can still arrive for
        // a request it fails.
        dispatcher.close(cause);
        // The reader gets up to two seconds to finish routing the remaining frames.
        joinReader(2000L);
        SessionStoreRestore restore = sessionStoreRestore;
        if (restore != null) {
            try {
                restore.close();
            } catch (IOException cleanupFailure) {
                emit(DiagnosticEvent.builder("session_store_cleanup_failed")
                        .detail(Redaction.redact(cleanupFailure.getMessage())));
            }
        }
        // Secrets are cleaned here only if no process was started and no runtime took ownership. A
        // process without a reader completes stdout consumption here, since no reader will.
        if (process == null) {
            SecretMaterializer materializer = secrets;
            if (materializer != null && !runtimeOwnsSecrets) {
                materializer.cleanup();
            }
        } else if (readerThread == null) {
            // no reader was started, so stdout consumption completes here
            completeStdoutConsumption();
        }
    }

    private void joinReader(long millis) {
        Thread reader = readerThread;
        // Nothing to join when no reader exists or when the close runs on the reader thread.
        if (reader == null || reader == Thread.currentThread()) {
            return;
        }
        try {
            reader.join(millis); // the close may itself run on the reader thread
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fails queued outbound entries and pending interrupts with the cause. */
    private void failQueuedOutbound(AlnevioException cause) {
        // Only queued entries fail; writes already handed to the writer settle through their write
        // completion. Pending and draining interrupts fail with the same cause.
        List<OutboundEntry> entries = new ArrayList<>();
        List<CompletableFuture<InterruptResult>> interrupts;
        List<CompletableFuture<InterruptResult>> draining;
        synchronized (outboundLock) {
            entries.addAll(nowQueue);
            entries.addAll(nextQueue);
            entries.addAll(laterQueue);
            nowQueue.clear();
            nextQueue.clear();
            laterQueue.clear();
            interrupts = new ArrayList<>(pendingInterrupts);
            pendingInterrupts.clear();
            draining = drainingPendingInterrupts != null
                    ? new ArrayList<>(drainingPendingInterrupts) : Collections.emptyList();
            drainingPendingInterrupts = null;
            // Clearing the flag stops later interrupts from deferring behind a startup write that
            // may never be accounted.
            startupQueryWriteAccountingPending = false;
        }
        for (OutboundEntry entry : entries) {
            entry.sm.reject();
            entry.future.completeExceptionally(cause);
            outboundById.remove(entry.id.value());
        }
        for (CompletableFuture<InterruptResult> waiter : interrupts) {
            waiter.completeExceptionally(cause);
        }
        for (CompletableFuture<InterruptResult> waiter : draining) {
            waiter.completeExceptionally(cause);
        }
    }

    /**
     * Shuts the lanes down within the lane shutdown budget and reports lanes that did not stop in
     * time instead of blocking the close.
     */
    private void shutdownLanes() {
        // Example: a 5000 ms budget gives the working lanes until 4500 ms, and the diagnostics and
        // closer lanes until 5000 ms.
        long budget = TimeUnit.MILLISECONDS.toNanos(settings.laneShutdownBudgetMs);
        long deadline = System.nanoTime() + budget;
        // the last tenth of the budget is left for the diagnostics and closer lanes
        long laneDeadline = deadline - budget / 10L;
        List<String> timedOut = new ArrayList<>();
        List<String> unawaited = new ArrayList<>();
        shutdownLane(mirrorLane, "mirror", laneDeadline, timedOut, unawaited);
        shutdownLane(controlLane, "control", laneDeadline, timedOut, unawaited);
        // If the reader finished and the control lane has now terminated, stdout consumption
        // completes here as well.
        if (stdoutReaderFinished && controlLane.isTerminated() && runtime != null) {
            completeStdoutConsumption();
        }
        shutdownLane(hookLane, "hook", laneDeadline, timedOut, unawaited);
        shutdownLane(callbackLane, "callback", laneDeadline, timedOut, unawaited);
        shutdownLane(cancelLane, "cancel", laneDeadline, timedOut, unawaited);
        shutdownLane(
                cancelNotificationLane, "cancel-notification", laneDeadline, timedOut, unawaited);
        shutdownLane(deliveryLane, "delivery", laneDeadline, timedOut, unawaited);
        shutdownLane(scheduler, "scheduler", laneDeadline, timedOut, unawaited);
        if (!timedOut.isEmpty() || !unawaited.isEmpty()) {
            emit(DiagnosticEvent.builder("lane_shutdown_timeout").sessionId(sessionId)
                    .detail("lanes timed out " + timedOut
                            + ", not awaited after the budget ran out " + unawaited
                            + "; queued tasks were discarded and running tasks interrupted,"
                            + " which may outlive the close"));
        }
        // The diagnostics lane goes after the timeout report, so that report can still be
        // delivered.
        shutdownLane(diagnosticsLane, "diagnostics", deadline, null, null);
        // last: the convergence itself may be running on it
        shutdownLane(closerLane, "closer", deadline, null, null);
    }

    private void shutdownLane(ExecutorService lane, String name, long deadlineNanos,
                              List<String> timedOut, List<String> unawaited) {
        // Absent lanes, such as diagnostics without a listener or mirror without a store, are
        // skipped.
        if (lane == null) {
            return;
        }
        lane.shutdown();
        // A lane shutting itself down is only told to stop; awaiting its own termination would
        // wait out the whole budget.
        if (isCurrentThreadOfLane(name)) {
            return; // a lane cannot await its own termination
        }
        try {
            long remaining = deadlineNanos - System.nanoTime();
            // A spent budget forces shutdownNow and records lanes that are still running; a wait
            // that times out is recorded separately.
            if (remaining <= 0) {
                lane.shutdownNow();
                if (unawaited != null && !lane.isTerminated()) {
                    unawaited.add(name);
                }
            } else if (!lane.awaitTermination(remaining, TimeUnit.NANOSECONDS)) {
                lane.shutdownNow();
                if (timedOut != null) {
                    timedOut.add(name);
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            lane.shutdownNow();
            if (unawaited != null && !lane.isTerminated()) {
                unawaited.add(name);
            }
        }
    }

    /** Whether the current thread belongs to the named lane of this engine. */
    private boolean isCurrentThreadOfLane(String name) {
        // Matches this engine's first thread of the lane and its replacements, which the thread
        // factory names with a dot suffix.
        String base = "alnevio-sdk-" + name + "-" + engineId;
        String current = Thread.currentThread().getName();
        // Matches "alnevio-sdk-control-7" and later threads such as "alnevio-sdk-control-7.1" of the
        // same engine, but not those of engine 70.
        return current.equals(base) || current.startsWith(base + ".");
    }

    /**
     * Fails the engine: the first failure owns the cause, and close convergence starts exactly
     * once.
     */
    private void failEngine(AlnevioException proposedCause) {
        // For process, write and startup-IO failures, a known authentication failure replaces the
        // proposed cause, because those failures are often its side effects.
        AlnevioException cause = !(proposedCause instanceof ProtocolException)
                && !(proposedCause instanceof CliProcessException)
                && !"QUERY_WRITE_FAILED".equals(proposedCause.getCode())
                && !"CONTROL_WRITE_FAILED".equals(proposedCause.getCode())
            && !"STDIN_WRITER_FAILED".equals(proposedCause.getCode())
                && !("SESSION_STARTUP_FAILED".equals(proposedCause.getCode())
                && proposedCause.getCause() instanceof IOException)
                ? proposedCause : preferKnownAuthenticationFailure(proposedCause);
        // Only the first failure proceeds; later ones may only finish a handed-off close.
        if (!failureCause.compareAndSet(null, cause)) {
            maybeConvergeHandedOff(failureCause.get());
            return;
        }
        // Marking the producer closed makes the reader's EOF expected, so a second failure is not
        // raised from it.
        producerClosed.set(true);
        sessionSm.fail(cause);
        // Memory is stopped on the control lane, where its state is owned.
        submitToControlLane(() -> memory.stop(cause));
        initFuture.completeExceptionally(cause);
        spool.fail(cause);
        failQueuedOutbound(cause);
        emit(DiagnosticEvent.builder("session_failed").sessionId(sessionId)
                .exitCode(exitCodeOrDefault()).detail(Redaction.redact(cause.getMessage())));
        // If a close was already requested, that close converges, unless it handed off to the
        // startup thread, which this call finishes.
        if (!closeRequested.compareAndSet(false, true)) {
            maybeConvergeHandedOff(cause);
            return;
        }
        // converge on the closer lane, or on this thread if the lane is gone
        try {
            closerLane.execute(new Runnable() {
                @Override
                public void run() {
                    convergeFailed(cause);
                }
            });
        } catch (RejectedExecutionException laneClosed) {
            convergeFailed(cause);
        }
    }

    private void convergeFailed(AlnevioException cause) {
        // Gives startup the same chance to finish as a user close, and stops if the convergence
        // was handed off.
        if (!awaitStartupLeaseOrHandOff()) {
            return;
        }
        converge(cause);
    }

    private void failEngineAsync(AlnevioException cause) {
        // Runs the failure on the closer lane, so the reporting thread never converges; if that
        // lane has shut down, the failure is dropped.
        try {
            closerLane.execute(new Runnable() {
                @Override
                public void run() {
                    failEngine(cause);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // closer lane already shut down
        }
    }

    /** A failed startup QUERY write is fatal; success releases deferred interrupts. */
    private void watchTurnOpeningWrite(final PriorityStdinWriter.WriteTicket ticket) {
        // A failed startup query write fails the engine. A successful one clears the pending flag
        // and releases deferred interrupts on the control lane, or just clears the flag if that
        // lane has shut down.
        ticket.completion().whenComplete(new BiConsumer<Void, Throwable>() {
            @Override
            public void accept(Void v, Throwable t) {
                if (t != null) {
                    failEngineAsync(queryWriteFailure(t));
                    return;
                }
                boolean submitted = submitToControlLane(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (outboundLock) {
                            startupQueryWriteAccountingPending = false;
                        }
                        consumePendingInterrupts(null);
                    }
                });
                if (!submitted) {
                    synchronized (outboundLock) {
                        startupQueryWriteAccountingPending = false;
                    }
                }
            }
        });
    }

    private AlnevioException queryWriteFailure(Throwable t) {
        // Authentication failures and existing QUERY_WRITE_FAILED causes pass through; anything
        // else is wrapped as QUERY_WRITE_FAILED.
        Throwable cause = unwrap(t);
        if (cause instanceof AuthenticationException) {
            return (AuthenticationException) cause;
        }
        if (cause instanceof AlnevioException
                && "QUERY_WRITE_FAILED".equals(((AlnevioException) cause).getCode())) {
            return preferKnownAuthenticationFailure((AlnevioException) cause);
        }
        return preferKnownAuthenticationFailure(new AlnevioException("QUERY_WRITE_FAILED",
                "the query input never reached the CLI", false, cause));
    }

    private AlnevioException controlWriteFailure(Throwable cause) {
        return preferKnownAuthenticationFailure(new AlnevioException("CONTROL_WRITE_FAILED",
                "the control frame never reached the CLI", false, cause));
    }

    private CompletionStage<Void> watchControlWrite(PriorityStdinWriter.WriteTicket ticket) {
        CompletableFuture<Void> mapped = new CompletableFuture<>();
        ticket.completion().whenComplete(new BiConsumer<Void, Throwable>() {
            @Override
            public void accept(Void v, Throwable t) {
                if (t == null) {
                    mapped.complete(null);
                    return;
                }
                Throwable cause = unwrap(t);
                // Closed-writer and cancellation failures are returned as they are and do not fail
                // the engine, because they come from teardown or withdrawal.
                if (cause instanceof PriorityStdinWriter.WriterClosedException
                        || cause instanceof CancellationException) {
                    mapped.completeExceptionally(cause);
                    return;
                }
                AlnevioException failure = controlWriteFailure(cause);
                // fail the engine unless a requested close (other than a memory drain) is underway
                if ((!closeRequested.get() || memory.draining()) && failureCause.get() == null) {
                    failEngineAsync(failure);
                }
                mapped.completeExceptionally(failure);
            }
        });
        return mapped;
    }

    private AlnevioException closedCause() {
        // The recorded failure is preferred, so callers see why the session ended and not only
        // that it is not open.
        AlnevioException failure = failureCause.get();
        return failure != null ? failure
                : new SessionClosedException("session is not open (state=" + sessionSm.state() + ")");
    }

    private static AlnevioException toAlnevioException(Throwable t) {
        if (t instanceof AlnevioException) {
            return (AlnevioException) t;
        }
        if (t instanceof ExecutionException && t.getCause() instanceof AlnevioException) {
            return (AlnevioException) t.getCause();
        }
        // Any non-SDK throwable becomes SESSION_STARTUP_FAILED, including on paths outside
        // startup.
        return new AlnevioException("SESSION_STARTUP_FAILED", "session startup failed", false, t);
    }

    private static boolean isWriterCloseRejection(Throwable t) {
        return unwrap(t) instanceof PriorityStdinWriter.WriterClosedException;
    }

    private static boolean isLocalWriteCancellation(OutboundEntry entry, Throwable failure) {
        // Only plain writes with the local-withdrawal flag and a cancellation failure count;
        // turn-opening writes never do.
        return !entry.opensTurn && entry.locallyCancelledBeforeWrite
                && unwrap(failure) instanceof CancellationException;
    }

    private static Throwable unwrap(Throwable t) {
        // Peels nested CompletionException and ExecutionException wrappers until a wrapper without
        // a cause or a different exception type remains.
        while ((t instanceof CompletionException
                || t instanceof ExecutionException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static <T> CompletionStage<T> failedStage(Throwable cause) {
        // Exceptionally completed future for returning errors through a stage instead of throwing.
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(cause);
        return future;
    }

    private void requireInputCapability(String capability) {
        // UNKNOWN fails just like UNSUPPORTED, and the exception carries the actual state.
        CapabilityState state = capability(capability);
        if (state != CapabilityState.SUPPORTED) {
            throw new UnsupportedCliCapabilityException(
                    "the CLI must declare capability '" + capability + "'", state);
        }
    }

    private void validateInputCapabilities(UserInput input) {
        // Custom context needs the capability whether it comes from the input or from the session
        // defaults.
        if (input.customContext().isPresent() || options.customContext().isPresent()) {
            requireInputCapability("custom_context_v1");
        }
        if (!input.selectedSkills().isEmpty()) {
            requireInputCapability("selected_skills_v1");
        }
    }

    // --- payload encoding ---------------------------------------------------------------------

    private static List<JsonValue> contentBlocks(UserInput input) {
        // Content blocks are encoded in order; a block type not listed here is skipped without
        // error.
        List<JsonValue> blocks = new ArrayList<>();
        for (UserInput.Content block : input.content()) {
            if (block instanceof UserInput.TextContent) {
                blocks.add(JsonObject.builder().put("type", JsonString.of("text"))
                        .put("text", JsonString.of(((UserInput.TextContent) block).text())).build());
            } else if (block instanceof UserInput.ImageContent) {
                UserInput.ImageContent image = (UserInput.ImageContent) block;
                blocks.add(JsonObject.builder().put("type", JsonString.of("image"))
                        .put("source", JsonObject.builder().put("type", JsonString.of("base64"))
                                .put("media_type", JsonString.of(image.mediaType()))
                                .put("data", JsonString.of(image.base64Data())).build())
                        .build());
            } else if (block instanceof UserInput.UrlImageContent) {
                blocks.add(JsonObject.builder().put("type", JsonString.of("image"))
                        .put("source", JsonObject.builder().put("type", JsonString.of("url"))
                                .put("url", JsonString.of(((UserInput.UrlImageContent) block).url().toASCIIString()))
                                .build())
                        .build());
            } else if (block instanceof UserInput.ToolResultContent) {
                UserInput.ToolResultContent toolResult = (UserInput.ToolResultContent) block;
                blocks.add(JsonObject.builder().put("type", JsonString.of("tool_result"))
                        .put("tool_use_id", JsonString.of(toolResult.toolUseId()))
                        .put("content", JsonString.of(toolResult.content())).build());
            }
        }
        return blocks;
    }

    static String encodeUserFrame(WireCodec codec, UserInput input, MessageId id) {
        // Encodes without a session custom context, so only the input's own context is sent.
        return encodeUserFrame(codec, input, id, null);
    }
    /** The input's own custom context takes precedence over the session default. */
    private static String encodeUserFrame(WireCodec codec, UserInput input, MessageId id,
            Map<String, String> sessionCustomContext) {
        // An input context replaces the session context as a whole; the two maps are not merged.
        Map<String, String> effective = input.customContext().orElse(sessionCustomContext);
        JsonObject context = null;
        if (effective != null) {
            JsonObject.Builder fields = JsonObject.builder();
            for (Map.Entry<String, String> entry : effective.entrySet()) {
                fields.put(entry.getKey(), JsonString.of(entry.getValue()));
            }
            context = fields.build();
        }
        List<JsonValue> skills = new ArrayList<>();
        for (SelectedSkill skill : input.selectedSkills()) {
            JsonObject.Builder encoded = JsonObject.builder().put("name", JsonString.of(skill.name()));
            if (skill.arguments().isPresent()) {
                encoded.put("arguments", JsonString.of(skill.arguments().get()));
            }
            skills.add(encoded.build());
        }
        return codec.encodeUserInputFrame(toWireMessage(input), id.value(),
                wirePriority(input.priority()), input.shouldQuery(), context,
                input.clientComposed().orElse(null), JsonArray.of(skills));
    }

    /** Wire name of a send priority. */
    static String wirePriority(SendPriority priority) {
        // NOW and NEXT have their own names; every other priority is sent as later.
        switch (priority) {
            case NOW:
                return "now";
            case NEXT:
                return "next";
            default:
                return "later";
        }
    }

    /** Converts user input into the wire message shape. */
    static JsonObject toWireMessage(UserInput input) {
        // Always sends role user, with the encoded content blocks.
        return JsonObject.builder().put("role", JsonString.of("user"))
            .put("content", JsonArray.of(contentBlocks(input))).build();
    }

    // --- diagnostics --------------------------------------------------------------------------

    private void emit(DiagnosticEvent.Builder builder) {
        // With no listener, the builder is discarded unbuilt.
        if (diagnosticsListener == null) {
            return;
        }
        final DiagnosticEvent event = builder.build();
        // the listener runs only on the bounded diagnostics lane; events are dropped when it is full
        try {
            // The event is built on the caller's thread; listener exceptions are swallowed so
            // diagnostics never affect the session.
            diagnosticsLane.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        diagnosticsListener.onDiagnostic(event);
                    } catch (Throwable listenerFailure) {
                        // a listener failure must never affect the session
                    }
                }
            });
        } catch (RejectedExecutionException closed) {
            // lane full or shut down: the event is dropped
        }
    }

    // --- lanes --------------------------------------------------------------------------------

    /** Single-thread lane with SDK-named daemon threads. */
    private ExecutorService newLane(final String role) {
        // Each lane has one thread; a replacement thread after a crash gets a dotted name from the
        // factory.
        return Executors.newSingleThreadExecutor(threadFactory(role));
    }

    private ThreadFactory threadFactory(final String role) {
        // The first thread is named with the role and engine id; later ones add a dot suffix with
        // the count, for example control-3 then control-3.1. Each is a daemon and is registered in
        // sdkThreads.
        return new ThreadFactory() {
            private final AtomicLong seq = new AtomicLong();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "alnevio-sdk-" + role + "-" + engineId
                        + (seq.get() > 0 ? "." + seq.get() : ""));
                seq.incrementAndGet();
                thread.setDaemon(true);
                sdkThreads.add(thread);
                return thread;
            }
        };
    }

    /** Sends control frames through the stdin writer. */
    private final class StdinFrameSender implements ControlDispatcher.FrameSender {
        @Override
        public CompletionStage<Void> sendControlRequest(String requestId, JsonObject request) {
            // Records the initialize request id before the frame is queued, so the reader can
            // match the response.
            if ("initialize".equals(codec.controlDiscriminant(request))) {
                initializeRequestId = requestId;
            }
            return watchControlWrite(writer.enqueueControl(codec.encodeControlRequest(requestId, request)));
        }

        @Override
        public CompletionStage<Void> sendControlCancel(String requestId) {
            // With no writer, cancel and response frames fail as closed writes;
            // watchControlWrite-style handling treats them as teardown, not as engine failures.
            PriorityStdinWriter activeWriter = writer;
            if (activeWriter == null) {
                return failedStage(new PriorityStdinWriter.WriterClosedException(
                        "stdin writer is gone; the cancel frame was dropped"));
            }
            try {
                return watchControlWrite(activeWriter.enqueueControl(
                        codec.encodeControlCancelRequest(requestId)));
            } catch (RuntimeException enqueueFailure) {
                return failedStage(enqueueFailure);
            }
        }

        @Override
        public CompletionStage<Void> sendControlResponse(String requestId, JsonObject response) {
            PriorityStdinWriter activeWriter = writer;
            if (activeWriter == null) {
                return failedStage(new PriorityStdinWriter.WriterClosedException(
                        "stdin writer is gone; the control response was dropped"));
            }
            try {
                return watchControlWrite(activeWriter.enqueueControl(
                        codec.encodeControlResponse(requestId, response)));
            } catch (RuntimeException enqueueFailure) {
                return failedStage(enqueueFailure);
            }
        }
    }

    /** Forwards dispatcher diagnostics to the engine sink. */
    private final class DispatcherDiagnostics implements ControlDispatcher.Diagnostics {
        @Override
        public void onDiagnostic(String event, String detail) {
            // Dispatcher details are redacted before they reach the listener.
            emit(DiagnosticEvent.builder(event).sessionId(sessionId)
                    .detail(Redaction.redact(detail)));
        }
    }

    /** Default inbound frame size limit (32 MiB). */
    public static final int DEFAULT_MAX_FRAME_BYTES = BoundedUtf8JsonlFramer.DEFAULT_MAX_FRAME_BYTES;

    /** Engine overrides, mainly for tests. */
    public static final class Settings {
        private BrandProfile brand = GeneratedBrandProfile.INSTANCE;
        /** Parent environment used by startup; defaults to the process environment. */
        private Map<String, String> parentEnvironment = System.getenv();
        /**
         * Read from the user.home system property when the settings object is created.
         */
        private Path userHome = Paths.get(System.getProperty("user.home"));
        private ManagedRuntimeOptions managedRuntime = ManagedRuntimeOptions.defaults();
        /**
         * Null uses the shipped lock table.
         */
        private RuntimeLockTable lockTable;
        /**
         * Null detects the platform at startup.
         */
        private PlatformTarget platform;
        private SpoolConfig spoolConfig = SpoolConfig.defaults();
        /**
         * Passed as is to the spool; null leaves the choice to the spool.
         */
        private SpillFile.Factory spillFactory;
        /** Process cleanup bounds. */
        private ProcessRuntime.Settings processSettings = new ProcessRuntime.Settings();
        /** Inbound frame size limit. */
        private int maxFrameBytes = DEFAULT_MAX_FRAME_BYTES;
        private NativeLauncher launcher = new NativeLauncher();
        /** Runs host callbacks; null uses the callback lane. */
        private Executor callbackExecutor;
        private DiagnosticsListener diagnosticsListener;
        private StageNotifications notifications;
        /** Optional stdin wrapper; production leaves it null. */
        private StdinInterceptor stdinInterceptor;
        /** Receives each accepted input's id after it is queued. */
        Consumer<MessageId> acceptedInputListener;
        /** Receives every armed callback-timeout deadline. */
        Consumer<Runnable> callbackTimeoutListener;
        /** Receives every armed mirror operation deadline. */
        Consumer<Runnable> mirrorTimeoutListener;
        /** Phase observer; production leaves it null. */
        private PhaseListener phaseListener;
        /** How long a close waits for an in-flight startup phase. */
        private long startupLeaseBudgetMs = 5_000L;
        /** Budget for shutting down the lanes on close. */
        private long laneShutdownBudgetMs = LANE_SHUTDOWN_BUDGET_MS;
        /** Initial turn generation. */
        private long initialTurnGeneration;

        /**
         * @param brand brand profile (default generated)
         * @return this settings
         */
        public Settings brand(BrandProfile brand) {
            this.brand = brand;
            return this;
        }

        /** @param environment parent environment used by startup
         * @return this settings */
        public Settings parentEnvironment(Map<String, String> environment) {
            this.parentEnvironment = environment;
            return this;
        }

        /** @param userHome user home directory
         * @return this settings */
        public Settings userHome(Path userHome) {
            this.userHome = userHome;
            return this;
        }

        /** @param options managed runtime options; null restores the defaults
         * @return this settings */
        public Settings managedRuntime(ManagedRuntimeOptions options) {
            // Null restores the defaults instead of storing null.
            this.managedRuntime = options != null ? options : ManagedRuntimeOptions.defaults();
            return this;
        }

        /** @param table managed-runtime lock table
         * @return this settings */
        public Settings lockTable(RuntimeLockTable table) {
            this.lockTable = table;
            return this;
        }

        /** @param target platform target
         * @return this settings */
        public Settings platform(PlatformTarget target) {
            this.platform = target;
            return this;
        }

        /**
         * @param spoolConfig spool budgets and storage
         * @return this settings
         */
        public Settings spoolConfig(SpoolConfig spoolConfig) {
            this.spoolConfig = spoolConfig;
            return this;
        }

        /**
         * @param spillFactory spill file factory
         * @return this settings
         */
        public Settings spillFactory(SpillFile.Factory spillFactory) {
            this.spillFactory = spillFactory;
            return this;
        }

        /** @param settings process timeout bounds
         * @return this settings */
        public Settings processSettings(ProcessRuntime.Settings settings) {
            this.processSettings = settings;
            return this;
        }

        /**
         * @param bytes inbound frame size limit in bytes
         * @return this settings
         */
        public Settings maxFrameBytes(int bytes) {
            this.maxFrameBytes = bytes;
            return this;
        }

        /** @param launcher process launcher
         * @return this settings */
        public Settings launcher(NativeLauncher launcher) {
            this.launcher = launcher;
            return this;
        }

        /**
         * @param callbackExecutor executor for host callbacks
         * @return this settings
         */
        public Settings callbackExecutor(Executor callbackExecutor) {
            this.callbackExecutor = callbackExecutor;
            return this;
        }

        /** @param notifications stage notification endpoints
         * @return this settings */
        public Settings notifications(StageNotifications notifications) {
            this.notifications = notifications;
            return this;
        }

        /**
         * @param listener diagnostics listener
         * @return this settings
         */
        public Settings diagnosticsListener(DiagnosticsListener listener) {
            this.diagnosticsListener = listener;
            return this;
        }

        /**
         * @param listener phase callback
         * @return this settings
         */
        Settings phaseListener(PhaseListener listener) {
            this.phaseListener = listener;
            return this;
        }

        /**
         * @param interceptor stdin wrapper
         * @return this settings
         */
        Settings stdinInterceptor(StdinInterceptor interceptor) {
            this.stdinInterceptor = interceptor;
            return this;
        }

        /**
         * @param ms startup lease wait in milliseconds
         * @return this settings
         */
        Settings startupLeaseBudgetMs(long ms) {
            this.startupLeaseBudgetMs = ms;
            return this;
        }

        /** Overrides the lane shutdown budget. */
        Settings laneShutdownBudgetMs(long ms) {
            this.laneShutdownBudgetMs = ms;
            return this;
        }

        /** Sets the initial turn generation. */
        Settings initialTurnGeneration(long generation) {
            this.initialTurnGeneration = generation;
            return this;
        }
    }

    /** Test hook wrapping the CLI stdin stream. */
    interface StdinInterceptor {
        OutputStream wrap(OutputStream stdin);
    }

    /**
     * Default for laneShutdownBudgetMs; shutdownLanes keeps its last tenth for the diagnostics and
     * closer lanes.
     */
    private static final long LANE_SHUTDOWN_BUDGET_MS = 5_000L;
}
