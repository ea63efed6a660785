/*
 * Exposes one session engine as a one-shot query: messages come from a single stream over the
 * engine's spool and delivery lane, and every control call delegates to the engine and returns its
 * stage wrapped through the engine's notifications.
 */
package com.alnevio.sdk;

/**
 * An owned one-shot query: follow progress through {@link #messages()}.
 */
public final class AlnevioQuery implements AutoCloseable {

    private final com.alnevio.sdk.internal.session.SessionEngine engine;
    private final MessageStream stream;

    AlnevioQuery(com.alnevio.sdk.internal.session.SessionEngine engine) {
        this.engine = engine;
        // The stream's close hook closes this query.
        this.stream = new MessageStream(engine.spool(), engine.deliveryLane(), new Runnable() {
            @Override
            public void run() {
                closeAsync();
            }
        }, engine.notifications());
    }

    /** Forward-only message delivery. */
    public MessageStream messages() {
        // Every call returns the same stream instance, so all callers share one forward-only
        // stream.
        return stream;
    }

    public java.util.concurrent.CompletionStage<InitializationResult> initialization() {
        return engine.notifications().observe(engine.initialization());
    }

    public java.util.concurrent.CompletionStage<InterruptResult> interrupt() {
        return engine.notifications().observe(engine.interrupt());
    }

    public java.util.concurrent.CompletionStage<Void> flushMemory() {
        return engine.notifications().observe(engine.flushMemory());
    }

    public java.util.concurrent.CompletionStage<Void> refreshMemory() {
        return engine.notifications().observe(engine.refreshMemory());
    }

    /** End this query's resources asynchronously. */
    public java.util.concurrent.CompletionStage<Void> closeAsync() {
        return engine.notifications().observe(engine.closeAsync());
    }

    @Override
    public void close() {
        // Unlike closeAsync, this delegates directly to the engine's close, with no stage to wrap.
        engine.close();
    }
}
