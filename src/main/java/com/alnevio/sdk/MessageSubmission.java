/*
 * Pairs a prompt's id, which is known at once, with a stage that completes when the frame has been
 * written. The given stage is wrapped by the stage notifications once, at construction, and
 * written() returns that same wrapped stage on every call.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.internal.session.StageNotifications;

import java.util.concurrent.CompletionStage;

/**
 * An accepted prompt: its id is known at once, and {@link #written()} completes once the frame
 * has reached the CLI.
 */
public final class MessageSubmission {
    private final MessageId id;
    private final CompletionStage<MessageId> written;

    MessageSubmission(final MessageId id, final CompletionStage<MessageId> written,
                      final StageNotifications notifications) {
        this.id = id;
        this.written = notifications.observe(written);
    }

    public MessageId id() {
        return id;
    }

    /** Completes with the id once written; fails if the prompt never reached the CLI. */
    public CompletionStage<MessageId> written() {
        return written;
    }
}
