/*
 * Declares asynchronous append and load of transcripts by SessionKey; load completes with an
 * optional snapshot.
 */
package com.alnevio.sdk.session;

import java.util.Optional;
import java.util.concurrent.CompletionStage;

/** Asynchronous session transcript storage contract. */
public interface SessionStore {
    CompletionStage<AppendResult> append(SessionKey key, AppendBatch batch);

    CompletionStage<Optional<SessionSnapshot>> load(SessionKey key);
}
