package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.ControlRequestTimeoutException;
import com.alnevio.sdk.AlnevioException;
import com.alnevio.sdk.SessionClosedException;
import com.alnevio.sdk.internal.runtime.Redaction;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.permission.CancellationToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/**
 * Correlates outbound control requests with peer responses and dispatches inbound
 * (peer-hosted) requests to registered handlers.
 *
 * <p>The dispatcher is transport-free: it sends frames only through a narrow
 * {@link FrameSender} callback.
 *
 * <p><b>Outbound ({@link #sendRequest})</b>
 * <ul>
 *   <li>Allocates a unique {@code request_id} ({@code req_<n>}), registers it as pending,
 *       arms a per-request timeout, writes the {@code control_request} frame, and returns a
 *       {@link CompletionStage}.</li>
 *   <li>Each pending entry stores ONLY the {@code request_type} — never params or the
 *       response payload.</li>
 *   <li>A peer {@code control_response} resolves the pending future exactly once and records the
 *       id in the tombstone history. Any later/duplicate response for a tombstoned id is logged
 *       as a bounded diagnostic and dropped — never surfaced as a second completion.</li>
 *   <li>Timeout completes the future with {@link ControlRequestTimeoutException}, records a
 *       tombstone of the id, and sends a {@code control_cancel_request} so the other side can
 *       stop the operation. A late response after timeout is treated like a duplicate
 *       (tombstone hit) and dropped.</li>
 *   <li>Pending requests of different request types progress independently; each uses its own
 *       future, timeout timer, and tombstone entry.</li>
 * </ul>
 *
 * <p><b>Inbound ({@link #onInboundRequest})</b>
 * <ul>
 *   <li>Runs the registered asynchronous {@link AsyncInboundHandler} or synchronous
 *       {@link InboundHandler} and answers with a {@code control_response}.</li>
 *   <li>A missing handler yields a structured {@code unsupported_control_request} error — never
 *       a crash.</li>
 * </ul>
 *
 * <p><b>Close ({@link #beginClose} / {@link #close})</b>
 * <ul>
 *   <li>Fails every pending request with the close cause (by default a
 *       {@link SessionClosedException}), so no suspended caller hangs.</li>
 *   <li>Responses that arrive after close never complete a future; they are reported as
 *       diagnostics and dropped.</li>
 * </ul>
 */
public final class ControlDispatcher {

    /** Default per-request timeout in milliseconds. */
    public static final long DEFAULT_CONTROL_REQUEST_TIMEOUT_MS = 60_000L;

    /** Default bound on simultaneously pending requests. */
    public static final int DEFAULT_MAX_PENDING = 256;

    /** Default capacity of the completed-request tombstone history. */
    public static final int DEFAULT_TOMBSTONE_CAPACITY = 1024;

    /** Stable error code for an inbound request with no registered handler. */
    public static final String UNSUPPORTED_CONTROL_REQUEST = "unsupported_control_request";

    /** Error code reported for an inbound request whose handler stage was cancelled. */
    public static final String REQUEST_CANCELLED = "REQUEST_CANCELLED";

    /**
     * Abstract sink through which the dispatcher writes control frames.
     */
    public interface FrameSender {

        /** Queues an outbound {@code control_request} frame. */
        CompletionStage<Void> sendControlRequest(String requestId, JsonObject request);

        /** Queues an outbound {@code control_cancel_request} for a pending id. */
        CompletionStage<Void> sendControlCancel(String requestId);

        /** Queues an outbound {@code control_response} frame (inbound path). */
        CompletionStage<Void> sendControlResponse(String requestId, JsonObject response);
    }

    /**
     * Handles an inbound (peer-hosted) request. The returned object becomes the
     * {@code response} field of the success {@code control_response}.
     */
    public interface InboundHandler {
        JsonObject handle(String requestId, JsonObject request) throws Exception;
    }

    /**
     * Handles an inbound request whose completion is asynchronous, so the dispatcher can honour
     * a peer {@code control_cancel_request} by cancelling the token and the returned stage.
     */
    public interface AsyncInboundHandler {
        /**
         * Starts processing and returns a stage that completes with the inbound response
         * payload, or completes exceptionally to produce an error response — a
         * {@link CancellationException} produces {@code error:"REQUEST_CANCELLED"}.
         */
        CompletionStage<JsonObject> handle(String requestId, JsonObject request,
                CancellationToken cancellation) throws Exception;
    }

    /** Diagnostic sink for control lifecycle events. */
    public interface Diagnostics {
        void onDiagnostic(String type, String summary);
    }

    private static final Diagnostics NO_DIAGNOSTICS = new Diagnostics() {
        @Override
        public void onDiagnostic(String type, String summary) {
            // intentional no-op default
        }
    };

    /**
     * Holds only the request type next to its future; params and the response payload are never
     * kept. The timer handle is volatile because sendRequest sets it under the lock but
     * cancelTimeout reads it from other paths.
     */
    private static final class PendingRequest {
        final String requestType;
        final CompletableFuture<JsonObject> future = new CompletableFuture<JsonObject>();
        volatile ScheduledFuture<?> timeoutTask;

        PendingRequest(String requestType) {
            this.requestType = requestType;
        }
    }

    /**
     * State for one inbound async request. The responded flag lets only one control_response be
     * sent for it, whichever of success, failure, peer cancel or close gets there first.
     */
    private static final class InboundPending {
        final MutableCancellationToken token = new MutableCancellationToken();
        final AtomicBoolean responded = new AtomicBoolean();
        /**
         * Stays null until the handler returns its stage, so a cancel that arrives earlier can
         * only cancel the token.
         */
        volatile CompletableFuture<JsonObject> stage;
    }

    private final FrameSender sender;
    private final ScheduledExecutorService scheduler;
    private final long defaultTimeoutMs;
    private final Map<String, Long> perTypeTimeoutMs;
    private final int maxPending;
    private final Diagnostics diagnostics;
    private final Executor cancelExecutor;

    private final AtomicLong requestIdCounter = new AtomicLong();
    /**
     * Concurrent so pendingCount and onControlResponse can read it outside dispatchLock; every
     * removal that decides an outcome still happens under the lock.
     */
    private final ConcurrentHashMap<String, PendingRequest> pending = new ConcurrentHashMap<String, PendingRequest>();
    /** Bounded, insertion-ordered tombstones keyed by request_id (completed/timed-out history). */
    private final Map<String, Boolean> tombstones;
    private final Map<String, InboundHandler> handlers = new ConcurrentHashMap<String, InboundHandler>();
    private final Map<String, AsyncInboundHandler> asyncHandlers = new ConcurrentHashMap<String, AsyncInboundHandler>();
    private final ConcurrentHashMap<String, InboundPending> inboundPending =
            new ConcurrentHashMap<String, InboundPending>();
    /**
     * Set once; the first installed cause is the only one any caller ever sees.
     */
    private final AtomicReference<AlnevioException> closeCause = new AtomicReference<AlnevioException>();
    /**
     * Serialises send admission, pending registration and close cause installation.
     */
    private final Object dispatchLock = new Object();

    /** Creates a dispatcher with default limits and an inline cancel executor. */
    public ControlDispatcher(FrameSender sender, ScheduledExecutorService scheduler, Diagnostics diagnostics) {
        // Inline executor: token cancellation callbacks run on the thread that cancels, which is
        // either the peer-cancel thread or the closing thread.
        this(sender, scheduler, DEFAULT_CONTROL_REQUEST_TIMEOUT_MS, Collections.<String, Long>emptyMap(),
                DEFAULT_MAX_PENDING, DEFAULT_TOMBSTONE_CAPACITY, diagnostics, new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                });
    }

    public ControlDispatcher(FrameSender sender, ScheduledExecutorService scheduler, long defaultTimeoutMs,
            Map<String, Long> perTypeTimeoutMs, int maxPending, int tombstoneCapacity, Diagnostics diagnostics,
            Executor cancelExecutor) {
        if (sender == null) {
            throw new NullPointerException("sender");
        }
        if (scheduler == null) {
            throw new NullPointerException("scheduler");
        }
        // Zero is allowed and means no timer is armed. Per-type values are not checked, so a zero
        // or negative per-type entry also disables the timer for that type.
        if (defaultTimeoutMs < 0) {
            throw new IllegalArgumentException("defaultTimeoutMs must not be negative");
        }
        if (maxPending <= 0) {
            throw new IllegalArgumentException("maxPending must be positive");
        }
        if (tombstoneCapacity <= 0) {
            throw new IllegalArgumentException("tombstoneCapacity must be positive");
        }
        this.sender = sender;
        this.scheduler = scheduler;
        this.defaultTimeoutMs = defaultTimeoutMs;
        // Copied so later changes to the caller's map cannot alter timeouts; a null map throws
        // from the HashMap constructor.
        this.perTypeTimeoutMs = new HashMap<String, Long>(perTypeTimeoutMs);
        this.maxPending = maxPending;
        this.diagnostics = diagnostics != null ? diagnostics : NO_DIAGNOSTICS;
        this.cancelExecutor = cancelExecutor != null ? cancelExecutor : new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        // Insertion order (accessOrder=false), so the oldest completed id is evicted first. With
        // capacity 1024, the 1025th put drops the first id, and a late response for that id is
        // then reported as unknown rather than late. The map is synchronized because
        // onControlResponse calls containsKey outside dispatchLock.
        this.tombstones = Collections.synchronizedMap(
                new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                        return size() > tombstoneCapacity;
                    }
                });
    }

    /** Registers the handler invoked for inbound requests of {@code requestType}. */
    public void registerHandler(String requestType, InboundHandler handler) {
        if (requestType == null) {
            throw new NullPointerException("requestType");
        }
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        handlers.put(requestType, handler);
    }

    /** Registers an asynchronous inbound handler whose completion may be cancelled by the peer. */
    public void registerAsyncHandler(String requestType, AsyncInboundHandler handler) {
        if (requestType == null) {
            throw new NullPointerException("requestType");
        }
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        asyncHandlers.put(requestType, handler);
    }

    /** Number of requests currently handed to an asynchronous handler. */
    public int inboundPendingCount() {
        return inboundPending.size();
    }

    /** Number of outbound requests awaiting a response. */
    public int pendingCount() {
        return pending.size();
    }

    /**
     * Sends an outbound control request. The returned stage completes with the raw peer
     * {@code control_response} payload, or completes exceptionally with the close cause, a
     * pending-limit {@link AlnevioException}, a {@link ControlRequestTimeoutException} or the
     * write failure.
     */
    public CompletionStage<JsonObject> sendRequest(String requestType, JsonObject request) {
        if (requestType == null) {
            throw new NullPointerException("requestType");
        }
        if (request == null) {
            throw new NullPointerException("request");
        }
        final String requestId;
        final PendingRequest entry;
        final CompletionStage<Void> write;
        synchronized (dispatchLock) {
            AlnevioException closed = closeCause.get();
            if (closed != null) {
                // A closed dispatcher has installed its terminal cause; no new request is stored
                // or written.
                return failedStage(closed);
            }
            // Checked under the same lock as the put, so concurrent senders cannot push the
            // pending count past maxPending.
            if (pending.size() >= maxPending) {
                return failedStage(new AlnevioException("CONTROL_PENDING_LIMIT_EXCEEDED",
                        "pending control request limit reached (maxPending=" + maxPending + ")", false));
            }
            // Ids are allocated only after both admission checks pass, so rejected sends use no
            // number; the first id is req_1.
            requestId = "req_" + requestIdCounter.incrementAndGet();
            entry = new PendingRequest(requestType);
            pending.put(requestId, entry);
            long timeoutMs = timeoutFor(requestType);
            if (timeoutMs > 0) {
                // Armed before the write, so a write that never completes still times out. The
                // callback takes dispatchLock, so even a very short timeout cannot act before this
                // block has finished.
                entry.timeoutTask = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        timeout(requestId, entry);
                    }
                }, timeoutMs, TimeUnit.MILLISECONDS);
            }
            // Written while the lock is held, so close cannot run between registering the id and
            // sending its frame.
            write = sender.sendControlRequest(requestId, withType(requestType, request));
        }
        // A null write stage is accepted; such a request then has no write-failure path and ends
        // only by response, timeout or close.
        if (write != null) {
            write.whenComplete(new BiConsumer<Void, Throwable>() {
                @Override
                public void accept(Void ignored, Throwable failure) {
                    if (failure != null) {
                        failPendingWrite(requestId, entry, failure);
                    }
                }
            });
        }
        return entry.future;
    }

    private void failPendingWrite(String requestId, PendingRequest entry, Throwable failure) {
        synchronized (dispatchLock) {
            // Close has already produced the terminal cause and therefore owns completion.
            if (closeCause.get() != null && pending.get(requestId) == entry) {
                return;
            }
            // The peer response, timeout or close may have removed this exact entry while the
            // writer was reporting failure. Only the remover may report the outcome.
            if (!pending.remove(requestId, entry)) {
                return;
            }
            cancelTimeout(entry);
            tombstones.put(requestId, Boolean.TRUE);
        }
        // Completed outside the lock so that callers' dependent stages never run while
        // dispatchLock is held.
        entry.future.completeExceptionally(unwrapCompletion(failure));
    }

    private long timeoutFor(String requestType) {
        Long specific = perTypeTimeoutMs.get(requestType);
        return specific != null ? specific.longValue() : defaultTimeoutMs;
    }

    /** Scheduled timeout callback for a single request entry. */
    private void timeout(String requestId, PendingRequest entry) {
        boolean removed;
        synchronized (dispatchLock) {
            // After close the sweep owns every remaining entry, so a timer that fires late does
            // nothing.
            if (closeCause.get() != null) {
                return;
            }
            removed = pending.remove(requestId, entry);
            // Near-simultaneous completion, write failure or close wins. A timeout must never
            // publish a cancellation for a request that no longer owns the pending entry.
            if (removed) {
                tombstones.put(requestId, Boolean.TRUE);
                // The cancel is sent only by the path that removed the entry. The returned write
                // stage is ignored.
                sender.sendControlCancel(requestId);
            }
        }

        // timeoutFor gives the same value as when the timer was armed, because the per-type map is
        // a private copy.
        if (removed) {
            entry.future.completeExceptionally(new ControlRequestTimeoutException(
                    "control request " + requestId + " (" + entry.requestType + ") timed out after "
                            + timeoutFor(entry.requestType) + " ms"));
        }
    }

    /**
     * Delivers a peer {@code control_response}. A response for a pending request completes its
     * future exactly once; a response for an already-completed/timed-out id is logged as a
     * bounded diagnostic and dropped (never a second completion).
     */
    public void onControlResponse(String requestId, JsonObject response) {
        PendingRequest entry;
        boolean droppedByClose = false;
        synchronized (dispatchLock) {
            entry = pending.get(requestId);
            if (entry != null) {
                // Once the terminal cause is installed, a late response must not complete the
                // request; close owns its completion.
                if (closeCause.get() != null) {
                    // The entry is left in pending so the close sweep completes it with the close
                    // cause.
                    droppedByClose = true;
                } else {
                    pending.remove(requestId);
                    cancelTimeout(entry);
                    tombstones.put(requestId, Boolean.TRUE);
                }
            }
        }
        if (entry == null) {
            // The tombstone lookup tells a late or duplicate response for a known id from one that
            // was never issued or has already been evicted.
            if (tombstones.containsKey(requestId)) {
                diagnostics.onDiagnostic("late_or_duplicate_control_response",
                        "request_id=" + requestId);
            } else {
                diagnostics.onDiagnostic("unknown_control_response", "request_id=" + requestId);
            }
            return;
        }
        if (droppedByClose) {
            diagnostics.onDiagnostic("control_response_after_close_dropped",
                    "request_id=" + requestId);
            return;
        }
        // Completed outside the lock. The remove above guarantees that only this call completes
        // the entry.
        entry.future.complete(response);
    }

    /**
     * Dispatches an inbound, peer-hosted request to the registered handler and writes the
     * corresponding {@code control_response}. Failures inside a synchronous handler are reported
     * back as a structured error response.
     */
    public void onInboundRequest(final String requestId, final String requestType, final JsonObject request) {
        // When a type has both kinds of handler, the async handler wins and the synchronous one is
        // never called.
        AsyncInboundHandler asyncHandler = asyncHandlers.get(requestType);
        if (asyncHandler != null) {
            dispatchAsync(requestId, request, asyncHandler);
            return;
        }
        InboundHandler handler = handlers.get(requestType);
        if (handler == null) {
            JsonObject response = JsonObject.builder()
                    .put("subtype", JsonString.of("error"))
                    .put("error", JsonString.of(UNSUPPORTED_CONTROL_REQUEST))
                    .put("request_type", JsonString.of(requestType))
                    .build();
            // The synchronous paths do not consult the close cause; they answer even after close.
            sender.sendControlResponse(requestId, response);
            diagnostics.onDiagnostic(UNSUPPORTED_CONTROL_REQUEST,
                    "request_id=" + requestId + " type=" + requestType);
            return;
        }
        try {
            // Runs on the caller's thread. Only Exception is turned into an error response; an
            // Error propagates to the caller. A null message is sent as the text "null" after
            // redaction.
            JsonObject handlerResponse = handler.handle(requestId, request);
            sender.sendControlResponse(requestId, JsonObject.builder()
                    .put("subtype", JsonString.of("success"))
                    .put("response", handlerResponse != null ? handlerResponse : JsonObject.empty())
                    .build());
        } catch (Exception failure) {
            // Redact the message before it leaves the process and answer with a structured error.
            sender.sendControlResponse(requestId, JsonObject.builder()
                    .put("subtype", JsonString.of("error"))
                    .put("error", JsonString.of(Redaction.redact(String.valueOf(failure.getMessage()))))
                    .build());
        }
    }

    /**
     * Handles a peer {@code control_cancel_request} for an inbound asynchronous request: marks it
     * as answered, cancels its token and cancels the handler stage.
     */
    public void onCancelRequest(String requestId) {
        // Removing the slot first means the handler's completion callback and the close sweep no
        // longer find it.
        InboundPending entry = inboundPending.remove(requestId);
        if (entry != null) {
            // Set before cancelling, so the CancellationException that stage.cancel triggers
            // reaches respondInboundFailure without sending a second response; that path still
            // emits its diagnostic.
            entry.responded.set(true);
            entry.token.cancel(cancelExecutor);
            CompletableFuture<JsonObject> stage = entry.stage;
            if (stage != null) {
                stage.cancel(false);
            }
        }
        // Emitted for every cancel, including ids with no async slot, such as synchronous or
        // unknown requests.
        diagnostics.onDiagnostic("peer_control_cancel", "request_id=" + requestId);
    }

    /**
     * Registers an inbound asynchronous request, runs its handler and answers once the returned
     * stage completes. A failed or cancelled stage is reported through
     * {@link #respondInboundFailure}; a request already answered (for example after a peer
     * cancel) gets no second response.
     */
    private void dispatchAsync(final String requestId, final JsonObject request, final AsyncInboundHandler handler) {
        final InboundPending entry = new InboundPending();
        // Registered before the close check, so a close that sweeps in between marks this slot
        // answered and no response is sent for it. A repeated requestId replaces the earlier slot.
        inboundPending.put(requestId, entry);
        AlnevioException closed = closeCause.get();
        if (closed != null) {
            inboundPending.remove(requestId);
            respondInboundFailure(requestId, entry, closed);
            return;
        }
        final CompletionStage<JsonObject> stage;
        try {
            // Throwable is caught here, unlike the synchronous path, so even an Error from the
            // handler becomes an error response.
            stage = handler.handle(requestId, request, entry.token);
        } catch (Throwable failure) {
            // A synchronous user-callback fault must not escape, and it must not leave the
            // inbound slot pinned.
            inboundPending.remove(requestId);
            respondInboundFailure(requestId, entry, failure);
            return;
        }
        if (stage == null) {
            inboundPending.remove(requestId);
            respondInboundFailure(requestId, entry, new NullPointerException("async inbound handler returned a null stage"));
            return;
        }
        CompletableFuture<JsonObject> future = stage.toCompletableFuture();
        // Published after the handler returns. If the stage has already completed, whenComplete
        // runs its callback at once on this thread.
        entry.stage = future;
        future.whenComplete(new BiConsumer<JsonObject, Throwable>() {
            @Override
            public void accept(JsonObject result, Throwable failure) {
                // Removes by id alone, not by entry.
                inboundPending.remove(requestId);
                if (failure != null) {
                    respondInboundFailure(requestId, entry, failure);
                    return;
                }
                if (entry.responded.compareAndSet(false, true)) {
                    sender.sendControlResponse(requestId, JsonObject.builder()
                            .put("subtype", JsonString.of("success"))
                            .put("response", result != null ? result : JsonObject.empty())
                            .build());
                }
            }
        });
    }

    private void respondInboundFailure(String requestId, InboundPending entry, Throwable failure) {
        entry.token.cancel(cancelExecutor);
        Throwable cause = unwrapCompletion(failure);
        String code;
        // A timeout from the handler also sends control_cancel_request for this id, in addition to
        // the error response.
        if (cause instanceof ControlRequestTimeoutException) {
            code = "CONTROL_REQUEST_TIMEOUT";
            sender.sendControlCancel(requestId);
        } else if (cause instanceof CancellationException) {
            code = REQUEST_CANCELLED;
        } else if (cause instanceof AlnevioException) {
            // Preserve the exception's own error code.
            code = ((AlnevioException) cause).getCode();
        } else {
            code = "CALLBACK_EXECUTION_FAILED";
        }
        // Skipped when the request was already answered by a peer cancel or close; the token is
        // still cancelled and the diagnostic is still emitted.
        if (entry.responded.compareAndSet(false, true)) {
            sender.sendControlResponse(requestId, JsonObject.builder()
                    .put("subtype", JsonString.of("error"))
                    .put("error", JsonString.of(code))
                    .put("message", JsonString.of(Redaction.redact(String.valueOf(cause.getMessage()))))
                    .build());
        }
        diagnostics.onDiagnostic("inbound_control_request_failed",
                "request_id=" + requestId + " error=" + code);
    }

    private static Throwable unwrapCompletion(Throwable failure) {
        Throwable current = failure;
        // Peels nested wrappers such as CompletionException(ExecutionException(X)) down to X. A
        // wrapper with no cause is returned as it is.
        while ((current instanceof CompletionException
                || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Begins close while the writer is still usable. It stores the close cause exactly once,
     * removes every pending correlation, sends a {@code control_cancel_request} for each and
     * completes the caller stages.
     */
    public void beginClose(AlnevioException cause) {
        cancelAllPending(cause, true);
    }

    /**
     * Fails every still-pending request with the close cause without contacting the transport.
     * The first supplied cause wins and a later call never replaces it. After this returns, the
     * dispatcher holds no pending entry, so a late response can only reach the diagnostic path
     * - it can never complete a future twice.
     */
    public void close(AlnevioException cause) {
        cancelAllPending(cause, false);
    }

    private AlnevioException installCloseCause(AlnevioException rootCause) {
        // With a null cause a SessionClosedException is used. If a cause is already installed, it
        // is returned instead, so every pending request fails with that same instance.
        AlnevioException cause = rootCause != null ? rootCause : new SessionClosedException("session closed");
        if (!closeCause.compareAndSet(null, cause)) {
            cause = closeCause.get();
        }
        return cause;
    }

    private void cancelAllPending(AlnevioException cause, boolean writerLive) {
        final List<InboundPending> inboundSwept = new ArrayList<InboundPending>();
        final AlnevioException close;
        // First phase: installing the cause makes new sends fail at once, and inbound slots are
        // detached under the lock. Token and stage cancellation run after the lock is released
        // because they call user code.
        synchronized (dispatchLock) {
            close = installCloseCause(cause);

            // Inbound slots never receive an error response after close; they are marked as
            // answered and detached.
            List<String> inboundIds = new ArrayList<String>(inboundPending.keySet());
            for (String requestId : inboundIds) {
                InboundPending entry = inboundPending.remove(requestId);
                if (entry != null) {
                    entry.responded.set(true);
                    inboundSwept.add(entry);
                }
            }
        }
        for (InboundPending entry : inboundSwept) {
            entry.token.cancel(cancelExecutor);
            CompletableFuture<JsonObject> stage = entry.stage;
            if (stage != null) {
                stage.cancel(false);
            }
        }
        final List<PendingRequest> swept = new ArrayList<PendingRequest>();
        final List<String> cancelNotSent = new ArrayList<String>();
        // Second phase, under the lock again. Entries removed concurrently by a response, timeout
        // or write failure are skipped because their remover completes them.
        synchronized (dispatchLock) {
            List<String> ids = new ArrayList<String>(pending.keySet());
            for (String requestId : ids) {
                PendingRequest entry = pending.remove(requestId);
                if (entry == null) {
                    // Already removed (resolved/timed out) — nothing to fail.
                    continue;
                }
                cancelTimeout(entry);
                tombstones.put(requestId, Boolean.TRUE);
                // beginClose sends a cancel for each id while the writer still works; close only
                // reports each id as a diagnostic.
                if (writerLive) {
                    sender.sendControlCancel(requestId);
                } else {
                    // The writer is no longer usable; the cancel is only reported as a diagnostic.
                    cancelNotSent.add(requestId);
                }
                swept.add(entry);
            }
        }
        // Futures are failed outside the lock, after every entry is gone from pending.
        for (PendingRequest entry : swept) {
            entry.future.completeExceptionally(close);
        }
        for (String requestId : cancelNotSent) {
            diagnostics.onDiagnostic("control_cancel_not_sent", "request_id=" + requestId + " reason=writer_closed");
        }
    }

    private void cancelTimeout(PendingRequest entry) {
        ScheduledFuture<?> task = entry.timeoutTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    private static JsonObject withType(String requestType, JsonObject request) {
        // A request that already has type or subtype is sent unchanged, and requestType is not
        // written into it. Otherwise type is placed first, ahead of the original fields.
        if (request.contains("type") || request.contains("subtype")) {
            return request;
        }
        JsonObject.Builder builder = JsonObject.builder().put("type", JsonString.of(requestType));
        for (String name : request.names()) {
            builder.put(name, request.get(name));
        }
        return builder.build();
    }

    private static CompletionStage<JsonObject> failedStage(Throwable cause) {
        CompletableFuture<JsonObject> failed = new CompletableFuture<JsonObject>();
        failed.completeExceptionally(cause);
        return failed;
    }
}
