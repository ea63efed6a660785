/*
 * Thin handle over a session engine whose handshake has finished. Each commit method first tells
 * the engine which mode to run in, then wraps the same engine in the matching query or session
 * object. Both close methods delegate to the engine, and the asynchronous one passes the engine's
 * stage through the engine's notifications.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.internal.session.SessionEngine;

import java.util.concurrent.CompletionStage;

/**
 * A CLI that has finished its handshake and waits to be committed, either as a one-shot query
 * or as an interactive session. Commit once, or close it.
 */
public final class PreparedQuery implements AutoCloseable {
    private final SessionEngine engine;

    PreparedQuery(final SessionEngine engine) {
        this.engine = engine;
    }

    /** Sends the prompt and runs the rest as a one-shot query. */
    public AlnevioQuery commitAsQuery(final UserInput input) {
        if (input == null) {
            throw new NullPointerException("input");
        }
        // The engine commits before the query object is created, so if the commit throws, no
        // AlnevioQuery is returned.
        engine.commitAsQuery(input);
        return new AlnevioQuery(engine);
    }

    /** Continues as an interactive session; nothing is sent. */
    public AlnevioSession commitAsSession() {
        engine.commitAsSession();
        return new AlnevioSession(engine);
    }

    /** Discards the prepared CLI without blocking the caller. */
    public CompletionStage<Void> closeAsync() {
        return engine.notifications().observe(engine.closeAsync());
    }

    /** Discards the prepared CLI, blocking until shutdown finishes. */
    @Override
    public void close() {
        engine.close();
    }
}
