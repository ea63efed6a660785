/*
 * Serves session list, load, delete, continue and fork requests for one project, keyed by the
 * project key computed once from the project directory in the constructor. The list, get and
 * delete operations go to the configured store only when it implements the needed store interface;
 * otherwise they return an already failed stage carrying UnsupportedCliCapabilityException. Every
 * stage returned by list, get, delete and the unsupported helper passes through client.observe.
 * Continue and fork do not touch the store directly: they copy the caller's options, fill in
 * storage and working directory through baseOptions, set the resume/continue/fork flags and hand
 * the result to client.openSession.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.session.ListableSessionStore;
import com.alnevio.sdk.session.SessionDeletionStore;
import com.alnevio.sdk.session.SessionKey;
import com.alnevio.sdk.session.SessionSnapshot;
import com.alnevio.sdk.session.SessionStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

final class DefaultSessionRepository implements SessionRepository {
    private final AlnevioClient client;
    private final SessionStore store;
    private final Path projectDirectory;
    private final String projectKey;

    DefaultSessionRepository(
            final AlnevioClient client, final SessionStore store, final Path projectDirectory) {
        this.client = client;
        this.store = store;
        this.projectDirectory = projectDirectory;
        // The key is derived once here, so every later lookup, listing and deletion uses the same
        // project scope even if the directory changes on disk.
        this.projectKey = SessionKey.projectKeyFor(projectDirectory);
    }

    @Override
    public CompletionStage<List<String>> list() {
        // An instanceof test is false for a null store too, so a missing store and a non-listable
        // store both give the failed stage.
        if (!(store instanceof ListableSessionStore)) {
            return unsupported("session_repository.list requires a listable session store");
        }
        return client.observe(
                ((ListableSessionStore) store).listSessions(projectKey).thenApply(
                        keys -> {
                            // Only top-level session keys (no subpath) identify sessions.
                            final Set<String> ids = new LinkedHashSet<String>();
                            for (SessionKey key : keys) {
                                // Keys with a subpath name entries under a session; keeping only
                                // empty-subpath keys, with a LinkedHashSet, gives each session id
                                // once, in the order the store listed it.
                                if (key.subpath().isEmpty()) {
                                    ids.add(key.sessionId());
                                }
                            }
                            return new ArrayList<String>(ids);
                        }));
    }

    @Override
    public CompletionStage<Optional<SessionSnapshot>> get(final String sessionId) {
        // A null id fails synchronously here rather than through the returned stage, unlike the
        // unsupported-store case.
        if (sessionId == null) {
            throw new NullPointerException("sessionId");
        }
        if (store == null) {
            return unsupported("session_repository.get requires a session store");
        }
        return client.observe(store.load(SessionKey.of(projectKey, sessionId)));
    }

    @Override
    public CompletionStage<Void> delete(final String sessionId) {
        if (sessionId == null) {
            throw new NullPointerException("sessionId");
        }
        if (!(store instanceof SessionDeletionStore)) {
            return unsupported(
                    "session_repository.delete requires SessionDeletionStore for coordinated deletion");
        }
        return client.observe(
                ((SessionDeletionStore) store).deleteSessionTree(projectKey, sessionId));
    }

    @Override
    public CompletionStage<AlnevioSession> continueSession(
            final String sessionId, final SessionOptions options) {
        final SessionOptions.Builder builder = baseOptions(options);
        if (sessionId == null) {
            // A null id sets continueSession and explicitly clears resume, so a resume id carried
            // over from the supplied options cannot conflict; both branches clear forkSession for
            // the same reason.
            builder.resume(null).continueSession(true).forkSession(false);
        } else {
            builder.continueSession(false).resume(sessionId).forkSession(false);
        }
        return client.openSession(builder.build());
    }

    @Override
    public CompletionStage<AlnevioSession> fork(
            final String sessionId, final SessionOptions options) {
        if (sessionId == null) {
            throw new NullPointerException("sessionId");
        }
        return client.openSession(
                baseOptions(options)
                        .continueSession(false)
                        .resume(sessionId)
                        .forkSession(true)
                        .build());
    }

    private SessionOptions.Builder baseOptions(final SessionOptions options) {
        // Null options fall back to defaults; toBuilder keeps every caller value that is not
        // overridden below.
        final SessionOptions supplied = options != null ? options : SessionOptions.defaults();
        final SessionOptions.Builder builder = supplied.toBuilder();
        // Only INHERIT storage is replaced: external storage backed by this repository's store, or
        // CLI-local storage when there is no store; an explicit caller mode is left as is.
        if (supplied.sessionStorage().mode() == SessionStorage.Mode.INHERIT) {
            builder.sessionStorage(store == null ? SessionStorage.cliLocal() : SessionStorage.external(store));
        }
        // The project directory becomes the working directory only when the caller set none and a
        // directory was given.
        if (!supplied.workingDirectory().isPresent() && projectDirectory != null) {
            builder.workingDirectory(projectDirectory);
        }
        return builder;
    }

    /**
     * Builds a stage that is already failed, so callers see capability gaps the same way as
     * asynchronous store failures.
     */
    private <T> CompletionStage<T> unsupported(final String detail) {
        final CompletableFuture<T> future = new CompletableFuture<T>();
        future.completeExceptionally(new UnsupportedCliCapabilityException(detail));
        return client.observe(future);
    }
}
