package com.alnevio.sdk;

import com.alnevio.sdk.session.SessionSnapshot;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * Stored sessions of one project directory: list, read, delete, continue and fork. Operations
 * the configured storage cannot serve fail with {@link UnsupportedCliCapabilityException}.
 */
public interface SessionRepository {

    /** Ids of the stored top-level sessions; needs a listable store. */
    CompletionStage<List<String>> list();

    /** The stored transcript and version of one session, if present. */
    CompletionStage<Optional<SessionSnapshot>> get(String sessionId);

    /** Deletes one session with its subagent transcripts; needs a deletion store. */
    CompletionStage<Void> delete(String sessionId);

    /** Resumes the given session, or continues the latest one when {@code sessionId} is null. */
    CompletionStage<AlnevioSession> continueSession(String sessionId, SessionOptions options);

    /** Opens a new session branched from the given stored one. */
    CompletionStage<AlnevioSession> fork(String sessionId, SessionOptions options);
}
