/*
 * Checks how stored sessions are continued, resumed, forked, listed, read, deleted and mirrored.
 * Each case runs both with the CLI's own local storage, chosen by passing a null store, and with
 * MemoryStore, an in-memory store owned by the test. The CLI runs with HOME set to a temporary
 * directory that holds the project directory. storedSession opens a session, runs one turn and
 * returns its id. Later sessions are opened through client.sessions() and judged by the argv the
 * CLI reports in its first message and by the entry counts in the store. MemoryStore records every
 * append batch, so tests can inspect versions, retries and sequence numbers.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.message.MirrorErrorMessage;
import com.alnevio.sdk.message.SdkMessage;
import com.alnevio.sdk.session.AppendBatch;
import com.alnevio.sdk.session.AppendResult;
import com.alnevio.sdk.session.ListableSessionStore;
import com.alnevio.sdk.session.SessionDeletionStore;
import com.alnevio.sdk.session.SessionKey;
import com.alnevio.sdk.session.SessionSnapshot;
import com.alnevio.sdk.session.SessionStore;
import com.alnevio.sdk.session.SessionStoreEntry;
import com.alnevio.sdk.session.VersionToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;

import static com.alnevio.sdk.StandIn.await;
import static com.alnevio.sdk.StandIn.failure;
import static com.alnevio.sdk.StandIn.turn;
import static com.alnevio.sdk.StandIn.untilResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G8: stored sessions, with the CLI's local storage and with an external store. */
class StoredSessionTest {
    @TempDir
    Path home;
    private Path project;
    private AlnevioClient client;

    /** A test-owned store with compare-and-swap appends and injectable conflicts. */
    static class MemoryStore implements ListableSessionStore, SessionDeletionStore {
        /**
         * Entries per key, in insertion order; the LinkedHashMap makes listSessions return
         * sessions in the order they were first stored.
         */
        final Map<SessionKey, List<SessionStoreEntry>> entries = new LinkedHashMap<>();
        /**
         * Every batch offered to append, including rejected ones, so tests can inspect retries.
         */
        final List<AppendBatch> appends = new ArrayList<>();
        /**
         * Number of upcoming appends to reject as conflicts whatever their version; each append
         * counts it down, stopping at zero.
         */
        final AtomicInteger conflicts = new AtomicInteger();
        /**
         * When set, every append fails with this exception. Tests set it without the lock, so
         * volatile makes the change visible to append.
         */
        volatile RuntimeException failure;

        /**
         * Seeds entries directly, skipping the version check and the appends record.
         */
        synchronized void put(SessionKey key, String... lines) {
            List<SessionStoreEntry> stored = entries.computeIfAbsent(key, k -> new ArrayList<>());
            for (String line : lines) {
                stored.add(SessionStoreEntry.of(line));
            }
        }

        /**
         * The version comes from the entry count: a missing key gives VersionToken.initial(), and
         * a key with two entries gives v2.
         */
        private VersionToken version(SessionKey key) {
            List<SessionStoreEntry> stored = entries.get(key);
            return stored == null ? VersionToken.initial() : VersionToken.of("v" + stored.size());
        }

        @Override
        public synchronized CompletionStage<AppendResult> append(SessionKey key, AppendBatch batch) {
            CompletableFuture<AppendResult> result = new CompletableFuture<>();
            appends.add(batch);
            // A pending injected conflict wins even when the version matches. Otherwise, a batch
            // whose expectedVersion differs from the current one is refused, and the exception
            // carries the current version.
            if (failure != null) {
                result.completeExceptionally(failure);
            } else if (conflicts.getAndUpdate(n -> Math.max(0, n - 1)) > 0
                    || !version(key).equals(batch.expectedVersion())) {
                result.completeExceptionally(new SessionStoreConflictException(
                        "stale version", version(key).value()));
            } else {
                // Only a successful append adds entries, and it reports the new version: v2 plus a
                // batch of two entries gives v4.
                entries.computeIfAbsent(key, k -> new ArrayList<>()).addAll(batch.entries());
                result.complete(AppendResult.of(version(key)));
            }
            return result;
        }

        @Override
        public synchronized CompletionStage<Optional<SessionSnapshot>> load(SessionKey key) {
            List<SessionStoreEntry> stored = entries.get(key);
            return CompletableFuture.completedFuture(stored == null ? Optional.empty()
                    : Optional.of(SessionSnapshot.of(stored, version(key))));
        }

        @Override
        public synchronized CompletionStage<List<SessionKey>> listSessions(String projectKey) {
            List<SessionKey> keys = new ArrayList<>();
            // Subagent keys share the project key, so a listing can hold the same session id more
            // than once.
            for (SessionKey key : entries.keySet()) {
                if (key.projectKey().equals(projectKey)) {
                    keys.add(key);
                }
            }
            return CompletableFuture.completedFuture(keys);
        }

        @Override
        public synchronized CompletionStage<Void> deleteSessionTree(String projectKey, String sessionId) {
            // Removes every key of the session, its subagent keys included.
            entries.keySet().removeIf(key -> key.projectKey().equals(projectKey)
                    && key.sessionId().equals(sessionId));
            return CompletableFuture.completedFuture(null);
        }
    }

    @BeforeEach
    void project() throws Exception {
        project = Files.createDirectories(home.resolve("project"));
    }

    @AfterEach
    void close() {
        if (client != null) {
            client.close();
        }
    }

    private SessionOptions options() {
        // HOME is set to the temporary directory, so the CLI's home, and whatever it keeps there,
        // belongs to this test alone.
        return StandIn.options().environment(Collections.singletonMap("HOME", home.toString())).build();
    }

    private AlnevioClient client(SessionStore store) {
        // Stores the client in the field so the AfterEach close covers it; tests that switch
        // stores close the old client first.
        client = AlnevioClient.builder().auth(com.alnevio.sdk.auth.Auth.alnevioCli())
                .projectDirectory(project).sessionStore(store).build();
        return client;
    }

    /** Runs one turn in a new session and returns the session's id. */
    private String storedSession(String prompt) throws Exception {
        try (AlnevioSession session = await(client.openSession(options()))) {
            turn(session, session.messages().cursor(), prompt);
            // initialization supplies the session id the CLI assigned.
            return await(session.initialization()).sessionId().get();
        }
    }

    private static String initField(MessageCursor cursor, String name) {
        // Reads one message and returns the named field of its raw JSON as JSON text, such as the
        // argv array; callers use it on the first message, before any turn.
        return JsonValue.parse(cursor.next().rawJson().get()).asObject().get(name).toJson();
    }

    private static SessionKey key(Path project, String sessionId) {
        return SessionKey.of(SessionKey.projectKeyFor(project), sessionId);
    }

    @Test
    void cliLocalSessionIsContinuedAndResumed() throws Exception {
        client(null);
        String older = storedSession("older");
        // The pause keeps the two sessions' times apart, so the second one is clearly the latest.
        Thread.sleep(20);
        String latest = storedSession("remember alpha");
        // With no id, the CLI receives --continue and picks up the latest session, so the next
        // reply is turn 2.
        try (AlnevioSession session = await(client.sessions().continueSession(null, options()))) {
            MessageCursor cursor = session.messages().cursor();
            String argv = initField(cursor, "argv");
            assertTrue(argv.contains("\"--continue\""), argv);
            assertEquals(latest, await(session.initialization()).sessionId().get());
            assertEquals("turn 2: echo: and beta", turn(session, cursor, "and beta"));
        }
        try (AlnevioSession session = await(client.sessions().continueSession(older, options()))) {
            MessageCursor cursor = session.messages().cursor();
            // With an id, the CLI receives --resume followed by that id.
            assertTrue(initField(cursor, "argv").contains("\"--resume\",\"" + older + "\""));
            assertEquals("turn 2: echo: back", turn(session, cursor, "back"));
        }
    }

    @Test
    void externalStoreSessionIsContinuedFromTheStore() throws Exception {
        MemoryStore store = new MemoryStore();
        client(store);
        String stored = storedSession("remember alpha");
        // One turn leaves two mirrored entries under the session's key.
        assertEquals(2, store.entries.get(key(project, stored)).size());
        try (AlnevioSession session = await(client.sessions().continueSession(null, options()))) {
            MessageCursor cursor = session.messages().cursor();
            // With an external store, --resume is passed with the stored id even though no id was
            // given.
            assertTrue(initField(cursor, "argv").contains("\"--resume\",\"" + stored + "\""));
            assertEquals("turn 2: echo: and beta", turn(session, cursor, "and beta"));
        }
        // The second turn adds two more entries under the same key, so the continued session kept
        // its original id.
        assertEquals(4, store.entries.get(key(project, stored)).size());
    }

    @Test
    void forkBranchesIntoANewSession() throws Exception {
        client(null);
        String local = storedSession("local base");
        try (AlnevioSession fork = await(client.sessions().fork(local, options()))) {
            // The fork gets a new id but keeps the history, so its first reply is turn 2.
            assertNotEquals(local, await(fork.initialization()).sessionId().get());
            assertEquals("turn 2: echo: branch", turn(fork, fork.messages().cursor(), "branch"));
        }
        MemoryStore store = new MemoryStore();
        // Closes the first client before client(store) replaces it in the field.
        client.close();
        client(store);
        String stored = storedSession("stored base");
        String forked;
        try (AlnevioSession fork = await(client.sessions().fork(stored, options()))) {
            forked = await(fork.initialization()).sessionId().get();
            assertEquals("turn 2: echo: branch", turn(fork, fork.messages().cursor(), "branch"));
        }
        assertNotEquals(stored, forked);
        // The source keeps its two entries, while the fork's key holds four: two more than the
        // source after one turn of its own.
        assertEquals(2, store.entries.get(key(project, stored)).size());
        assertEquals(4, store.entries.get(key(project, forked)).size());
    }

    @Test
    void storedSessionsAreListedReadAndDeleted() throws Exception {
        MemoryStore store = new MemoryStore();
        String entry = "{\"type\":\"user\",\"timestamp\":\"2026-01-01T00:00:00Z\"}";
        store.put(key(project, "one"), entry);
        // This subagent key shares session id one; list still reports one once, and delete removes
        // this key along with the main one.
        store.put(SessionKey.of(SessionKey.projectKeyFor(project), "one", "agents/helper"), entry);
        store.put(key(project, "two"), entry, entry);
        client(store);
        SessionRepository sessions = client.sessions();
        assertEquals(java.util.Arrays.asList("one", "two"), await(sessions.list()));
        assertEquals(2, await(sessions.get("two")).get().entries().size());
        await(sessions.delete("one"));
        assertEquals(Collections.singletonList("two"), await(sessions.list()));
        assertFalse(await(sessions.get("one")).isPresent());
    }

    @Test
    void repositoryOperationsTheStorageLacksFail() throws Exception {
        SessionStore plain = new MemoryStore();
        // Implements only append and load, so list and delete fail with
        // UnsupportedCliCapabilityException, while get still works through load.
        SessionStore loadOnly = new SessionStore() {
            @Override
            public CompletionStage<AppendResult> append(SessionKey key, AppendBatch batch) {
                return plain.append(key, batch);
            }

            @Override
            public CompletionStage<Optional<SessionSnapshot>> load(SessionKey key) {
                return plain.load(key);
            }
        };
        client(loadOnly);
        failure(UnsupportedCliCapabilityException.class, client.sessions().list());
        failure(UnsupportedCliCapabilityException.class, client.sessions().delete("one"));
        assertFalse(await(client.sessions().get("one")).isPresent());
        client.close();
        client(null);
        // With the CLI's local storage, even get fails with UnsupportedCliCapabilityException.
        failure(UnsupportedCliCapabilityException.class, client.sessions().get("one"));
    }

    @Test
    void storeRestoreRefusesAmbiguousRequests() throws Exception {
        MemoryStore store = new MemoryStore();
        store.put(key(project, "a"), "{\"type\":\"user\",\"timestamp\":\"2026-01-01T00:00:00Z\"}");
        store.put(key(project, "b"), "{\"type\":\"user\",\"timestamp\":\"2026-01-01T00:00:00Z\"}");
        client(store);
        // Asking to resume a and continue at once is refused, and so is continuing without an id
        // while the store holds two sessions.
        failure(InvalidOptionsException.class, client.openSession(
                options().toBuilder().resume("a").continueSession(true).build()));
        failure(InvalidOptionsException.class, client.sessions().continueSession(null, options()));
    }

    @Test
    void turnsAreMirroredInVersionedBatches() throws Exception {
        MemoryStore store = new MemoryStore();
        // The first append is rejected as a conflict, which forces one retry.
        store.conflicts.set(1);
        client(store);
        String id;
        try (AlnevioSession session = await(client.openSession(options()))) {
            MessageCursor cursor = session.messages().cursor();
            turn(session, cursor, "one");
            turn(session, cursor, "two");
            id = await(session.initialization()).sessionId().get();
        }
        List<SessionStoreEntry> mirrored = store.entries.get(key(project, id));
        // Two turns mirror four entries in total, and entry 2, the second turn's prompt, has type
        // user.
        assertEquals(4, mirrored.size());
        assertEquals("user", mirrored.get(2).type().get());
        // appends[1] is the retry of appends[0], with the same operationId and firstSequence 0.
        // appends[2], for the second turn, starts at sequence 2 and expects v2, the version left
        // by the first batch.
        AppendBatch retried = store.appends.get(1);
        assertEquals(store.appends.get(0).operationId(), retried.operationId());
        assertEquals(0, retried.firstSequence());
        assertEquals(2, store.appends.get(2).firstSequence());
        assertEquals(VersionToken.of("v2"), store.appends.get(2).expectedVersion());
    }

    @Test
    void mirrorFailuresReachTheStream() throws Exception {
        MemoryStore store = new MemoryStore();
        // With three forced conflicts, exactly three appends are recorded across both turns, and
        // the first mirror error mentions the stale version.
        store.conflicts.set(3);
        client(store);
        assertTrue(mirrorErrors().get(0).contains("stale version"));
        assertEquals(3, store.appends.size());
        // Once failure is set, appends fail and the mirror error carries the exception's text.
        store.failure = new IllegalStateException("store offline");
        assertTrue(mirrorErrors().get(0).contains("store offline"));
    }

    /** The mirror errors of a session of two turns. */
    private List<String> mirrorErrors() throws Exception {
        List<String> errors = new ArrayList<>();
        try (AlnevioSession session = await(client.openSession(options()))) {
            MessageCursor cursor = session.messages().cursor();
            List<SdkMessage> read = new ArrayList<>();
            for (String prompt : new String[] {"first", "second"}) {
                await(session.send(UserInput.text(prompt)));
                read.addAll(untilResult(cursor));
                // The pause after each turn gives mirroring time to finish. Because untilResult
                // stops at each result, a mirror error from the first turn is read along with the
                // second turn's messages.
                Thread.sleep(200);
            }
            for (SdkMessage message : read) {
                // Collects the raw JSON text of each mirror error, which the tests then search for
                // the failure text.
                if (message instanceof MirrorErrorMessage) {
                    errors.add(message.rawJson().get());
                }
            }
        }
        return errors;
    }
}
