/*
 * Holds one session's memory state. It encodes the initialize extension, checks the CLI's
 * initialize reply, runs flush, refresh and the final close drain as control requests, and runs
 * the user's generation gate and result callbacks. Flush and drain share the plain fields
 * inFlight, finalDrain, terminalEpoch, flushEpoch and stopped; continuations that change them are
 * posted back to the control executor through onControl. enabled and draining are volatile because
 * other threads read them. initialize must run before flush or refresh can succeed, because
 * enabled starts false. User code runs through invoke, which hops through handoff and then
 * callbacks and settles one future for the call.
 */
package com.alnevio.sdk.internal.memory;

import com.alnevio.sdk.CallbackExecutionException;
import com.alnevio.sdk.CallbackRejectedException;
import com.alnevio.sdk.CapabilityState;
import com.alnevio.sdk.ControlRequestTimeoutException;
import com.alnevio.sdk.SessionClosedException;
import com.alnevio.sdk.UnsupportedCliCapabilityException;
import com.alnevio.sdk.json.JsonBoolean;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.memory.EffectiveMemoryConfig;
import com.alnevio.sdk.memory.MemoryGenerationGateInput;
import com.alnevio.sdk.memory.MemoryGenerationGateResult;
import com.alnevio.sdk.memory.MemoryGenerationOptions;
import com.alnevio.sdk.memory.MemoryOptions;
import com.alnevio.sdk.memory.MemoryTurnCompleteOptions;
import com.alnevio.sdk.message.MemoryConsumptionMessage;
import com.alnevio.sdk.message.MemoryGenerationMessage;
import com.alnevio.sdk.message.SdkMessage;
import com.alnevio.sdk.permission.CancellationToken;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/** Serialized memory state for one session. */
public final class MemoryRuntime {
    private final MemoryOptions options;
    /**
     * Executor on which flush and drain continuations update shared state.
     */
    private final Executor control;
    private final Executor handoff;
    private final Executor callbacks;
    /**
     * Consulted just before a cancellable callback runs; false makes the callback count as
     * cancelled.
     */
    private final Predicate<CancellationToken> startCallback;
    private final ScheduledExecutorService scheduler;
    /**
     * Sends a control request given its subtype name and payload.
     */
    private final BiFunction<String, JsonObject, CompletionStage<JsonObject>> request;
    private final BiConsumer<String, String> diagnostic;
    /**
     * Set only by initialize, and true only when local config and the CLI reply both enable SDK
     * memory.
     */
    private volatile boolean enabled;
    /**
     * True from the start of drain until finalDrain completes in any way.
     */
    private volatile boolean draining;
    /**
     * Incremented by each terminal() call. A flush whose flushEpoch is below this value started
     * before the latest terminal event and does not cover it.
     */
    private long terminalEpoch;
    private long flushEpoch;
    /**
     * The current flush, shared by concurrent flush callers and by drain.
     */
    private CompletableFuture<Void> inFlight;
    /**
     * Set once by drain and never cleared, so later flush calls return it and later refresh calls
     * fail.
     */
    private CompletableFuture<Void> finalDrain;
    /**
     * Overwritten by each stop call; while non-null, new flush and refresh calls fail with it.
     */
    private Throwable stopped;

    /** Creates runtime state bound to one session. */
    public MemoryRuntime(final MemoryOptions options,
                         final Executor control,
                         final Executor handoff,
                         final Executor callbacks,
                         final ScheduledExecutorService scheduler,
                         final BiFunction<String, JsonObject, CompletionStage<JsonObject>> request,
                         final BiConsumer<String, String> diagnostic,
                         final Predicate<CancellationToken> startCallback) {
        this.options = options;
        this.control = control;
        this.handoff = handoff;
        this.callbacks = callbacks;
        this.scheduler = scheduler;
        this.request = request;
        this.diagnostic = diagnostic;
        this.startCallback = startCallback;
    }

    /** Reports whether memory is configured. */
    public boolean configured() {
        return options.mode() != MemoryOptions.Mode.DISABLED;
    }

    /** Reports whether the CLI confirmed SDK memory for this session. */
    public boolean enabled() {
        return enabled;
    }

    /** Reports whether final close drain currently owns the runtime. */
    public boolean draining() {
        return draining;
    }

    /** Returns the initialize request extension. */
    public JsonObject configuration() {
        return MemoryCodec.encode(options);
    }

    /** Decodes and enforces the memory initialize response. */
    public EffectiveMemoryConfig initialize(final JsonObject result) {
        final JsonValue value = MemoryJson.value(result, "memory");
        // A memory field that is present but is not an object throws a ProtocolException here.
        final JsonObject object = value == null ? null : MemoryJson.object(result, "memory");
        // The reply is enforced only when memory is configured. When the mode is DISABLED, a
        // memory reply is still decoded but enabled stays false.
        if (configured()) {
            if (object == null) {
                throw new UnsupportedCliCapabilityException(
                        "CLI did not confirm SDK memory", CapabilityState.UNKNOWN);
            }
            if (!MemoryJson.bool(object, "enabled") || !"sdk".equals(MemoryJson.string(object, "requester"))) {
                throw new UnsupportedCliCapabilityException(
                        "CLI did not enable SDK memory", CapabilityState.UNSUPPORTED);
            }
        }
        final EffectiveMemoryConfig effective = object == null ? null : new EffectiveMemoryConfig(object);
        this.enabled = configured() && effective != null && effective.enabled() && "sdk".equals(effective.requester());
        return effective;
    }

    /** Advances the terminal epoch. */
    public void terminal() {
        terminalEpoch++;
    }

    /** Starts or reuses manual flush. */
    public CompletionStage<Void> flush() {
        if (stopped != null) {
            return failed(stopped);
        }
        if (!enabled) {
            return failed(new UnsupportedCliCapabilityException(
                    "SDK memory is not enabled for this session", CapabilityState.UNKNOWN));
        }
        // Once the final drain has begun, manual flush joins it instead of starting another flush.
        final CompletableFuture<Void> drain = finalDrain;
        return drain == null ? startFlush() : drain;
    }

    private CompletionStage<Void> startFlush() {
        if (stopped != null) {
            return failed(stopped);
        }
        // Concurrent flush calls share the same future until the control request completes.
        if (inFlight != null) {
            return inFlight;
        }
        final CompletableFuture<Void> result = new CompletableFuture<Void>();
        inFlight = result;
        // For example, a flush started at terminal epoch 3 records 3. If terminal() then runs
        // twice, the epoch becomes 5, and drain sees 3 < 5, so this flush is stale.
        flushEpoch = terminalEpoch;
        request.apply("flush_memory", JsonObject.empty()).whenComplete((ignored, error) ->
                onControl(() -> {
                    // The identity check keeps this completion from clearing a different flush
                    // that is stored in inFlight.
                    if (inFlight == result) {
                        inFlight = null;
                    }
                    // If stop already failed this future, this completion has no effect.
                    complete(result, error);
                }, result));
        return result;
    }

    /** Requests a memory refresh. */
    public CompletionStage<Void> refresh() {
        if (stopped != null) {
            return failed(stopped);
        }
        if (!enabled) {
            return failed(new UnsupportedCliCapabilityException(
                    "SDK memory is not enabled for this session", CapabilityState.UNKNOWN));
        }
        // Refresh is refused once the final drain has started, even after the drain finishes.
        // Refresh also skips inFlight, so concurrent refreshes are not merged.
        if (finalDrain != null) {
            return failed(new SessionClosedException("memory is draining for close"));
        }
        return request.apply("refresh_memory", JsonObject.empty()).thenApply(ignored -> null);
    }

    /** Starts final close drain once. */
    public CompletionStage<Void> drain() {
        // Idempotent: every later call returns this same future, even after it has failed.
        if (finalDrain != null) {
            return finalDrain;
        }
        // Checked after finalDrain so that a stop during a drain returns the drain's failed
        // future.
        if (stopped != null) {
            return failed(stopped);
        }
        finalDrain = new CompletableFuture<Void>();
        draining = true;
        final CompletableFuture<Void> result = finalDrain;
        // The timeout completion is posted through onControl like the other state changes, failing
        // the drain if it is not done within drainTimeoutMs.
        final ScheduledFuture<?> deadline = scheduler.schedule(() -> onControl(
                () -> result.completeExceptionally(new ControlRequestTimeoutException("memory drain timed out")),
                result), options.drainTimeoutMs(), TimeUnit.MILLISECONDS);
        // Runs on any settlement, whether success, flush error, timeout or stop, so the draining
        // flag and the timer are always released.
        result.whenComplete((ignored, error) -> {
            draining = false;
            deadline.cancel(false);
        });
        // A stale flush is allowed to finish, and then a fresh flush runs. A current flush is
        // reused through startFlush.
        if (inFlight != null && flushEpoch < terminalEpoch) {
            inFlight.whenComplete((ignored, error) -> onControl(() -> {
                // Skips the new flush if a timeout or stop has already settled the drain.
                if (!result.isDone()) {
                    // Only the fresh flush's outcome settles the drain; the stale flush's own
                    // error is ignored.
                    startFlush().whenComplete((flushResult, flushError) -> complete(result, flushError));
                }
            }, result));
        } else {
            startFlush().whenComplete((ignored, error) -> complete(result, error));
        }
        return result;
    }

    /** Stops the runtime and settles all local waiters. */
    public void stop(final Throwable throwable) {
        // Only local futures are failed; control requests already sent are left running.
        this.stopped = throwable;
        if (inFlight != null) {
            inFlight.completeExceptionally(throwable);
        }
        if (finalDrain != null) {
            finalDrain.completeExceptionally(throwable);
        }
    }

    /** Runs the gate with its timeout and response guard. */
    public CompletionStage<JsonObject> shouldGenerate(
            final JsonObject request, final CancellationToken token) {
        final MemoryTurnCompleteOptions turn = options.generation()
                .flatMap(MemoryGenerationOptions::turnComplete)
                .orElse(null);
        // The gate must be configured and the request's callbackId must equal GATE_CALLBACK_ID. A
        // missing callbackId, or a missing input at the next step, throws synchronously instead of
        // returning a failed stage.
        if (turn == null || !turn.shouldGenerate().isPresent()
                || !MemoryCodec.GATE_CALLBACK_ID.equals(MemoryJson.string(request, "callbackId"))) {
            return failed(new CallbackExecutionException("Unknown memory generation callback"));
        }
        final MemoryGenerationGateInput input = new MemoryGenerationGateInput(
                MemoryJson.object(request, "input"));
        final CompletableFuture<MemoryGenerationGateResult> invocation = invoke(
                token, () -> turn.shouldGenerate().get().shouldGenerate(input, token));
        // The timeout only completes the future; it does not interrupt the user callback, and a
        // result that arrives later is ignored.
        final ScheduledFuture<?> deadline = scheduler.schedule(() -> invocation.completeExceptionally(
                new ControlRequestTimeoutException("memory_should_generate timed out")),
                turn.timeoutMs(), TimeUnit.MILLISECONDS);
        invocation.whenComplete((ignored, error) -> deadline.cancel(false));
        // Replies are shaped as {"run": bool} plus reason when one is given. A null result becomes
        // a failure.
        return invocation.thenApply(value -> {
            if (value == null) {
                throw new CallbackExecutionException("Memory callback returned null");
            }
            final JsonObject.Builder response = JsonObject.builder().put(
                    "run", JsonBoolean.of(value.shouldRun()));
            value.reason().ifPresent(reason -> response.put("reason", JsonString.of(reason)));
            return response.build();
        });
    }

    /** Dispatches memory result messages to the configured handlers. */
    public void observe(final SdkMessage message) {
        // Messages of other types, and messages with no handler configured, are ignored.
        if (message instanceof MemoryGenerationMessage
                && options.onGenerationResult().isPresent()) {
            observe(() -> options.onGenerationResult().get().onResult(
                    ((MemoryGenerationMessage) message).result()));
        } else if (message instanceof MemoryConsumptionMessage
                && options.onConsumptionResult().isPresent()) {
            observe(() -> options.onConsumptionResult().get().onResult(
                    ((MemoryConsumptionMessage) message).result()));
        }
    }

    private void observe(final Invocation<Void> action) {
        // A null token makes the call uncancellable. Handler failures are reported only through
        // diagnostic and are never rethrown.
        invoke(null, action).whenComplete((ignored, error) -> {
            if (error != null) {
                diagnostic.accept("memory_callback_failed",
                        "Memory result callback failed: " + error);
            }
        });
    }

    private <T> CompletableFuture<T> invoke(
            final CancellationToken token,
            final Invocation<T> action) {
        final CompletableFuture<T> result = new CompletableFuture<T>();
        // Cancellation can settle the future before the callback starts, and the isDone check
        // below then skips the callback.
        if (token != null) {
            token.onCancel(() -> result.completeExceptionally(
                    new CancellationException("memory callback cancelled")));
        }
        try {
            // A rejection by the callbacks executor is wrapped as CallbackRejectedException, while
            // a rejection by handoff is passed on as is.
            handoff.execute(() -> {
                try {
                    callbacks.execute(() -> {
                        if (result.isDone()) {
                            return;
                        }
                        if (token != null && !startCallback.test(token)) {
                            result.completeExceptionally(
                                    new CancellationException("memory callback cancelled"));
                            return;
                        }
                        try {
                            final CompletionStage<T> stage = action.call();
                            // A null stage is turned into a failure of the call.
                            if (stage == null) {
                                throw new NullPointerException("memory callback stage");
                            }
                            stage.whenComplete((value, throwable) -> {
                                if (throwable == null) {
                                    result.complete(value);
                                } else {
                                    result.completeExceptionally(throwable);
                                }
                            });
                        } catch (final Throwable throwable) {
                            result.completeExceptionally(throwable);
                        }
                    });
                } catch (final RejectedExecutionException exception) {
                    result.completeExceptionally(new CallbackRejectedException(
                            "memory callback executor rejected the handoff", exception));
                } catch (final Throwable throwable) {
                    result.completeExceptionally(throwable);
                }
            });
        } catch (final RejectedExecutionException exception) {
            result.completeExceptionally(exception);
        }
        return result;
    }

    /**
     * If control rejects the task, the waiting future fails so that it cannot hang.
     */
    private void onControl(final Runnable action, final CompletableFuture<?> result) {
        try {
            control.execute(action);
        } catch (final RejectedExecutionException exception) {
            result.completeExceptionally(exception);
        }
    }

    private static void complete(final CompletableFuture<Void> result, final Throwable throwable) {
        if (throwable == null) {
            result.complete(null);
        } else {
            result.completeExceptionally(throwable);
        }
    }

    private static <T> CompletionStage<T> failed(final Throwable throwable) {
        final CompletableFuture<T> result = new CompletableFuture<T>();
        result.completeExceptionally(throwable);
        return result;
    }

    /**
     * Like Callable, but returns a stage and may throw checked exceptions.
     */
    private interface Invocation<T> {
        CompletionStage<T> call() throws Exception;
    }
}
