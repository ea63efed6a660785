/*
 * Optional store capability that extends SessionStore with one asynchronous deletion of a session
 * and its subagent transcripts.
 */
package com.alnevio.sdk.session;

import java.util.concurrent.CompletionStage;

/** A session store that can delete a session together with its subagent transcripts. */
public interface SessionDeletionStore extends SessionStore {
    CompletionStage<Void> deleteSessionTree(String projectKey, String sessionId);
}
