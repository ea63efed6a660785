package com.alnevio.sdk.session;

import java.util.List;
import java.util.concurrent.CompletionStage;

/** A session store that can enumerate the transcripts of a project. */
public interface ListableSessionStore extends SessionStore {
    /**
     * Every stored key of the project, subagent transcripts (non-empty subpath) included.
     */
    CompletionStage<List<SessionKey>> listSessions(String projectKey);
}
