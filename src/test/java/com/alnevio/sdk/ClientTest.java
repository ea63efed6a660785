/*
 * Exercises an AlnevioClient from build to close: the builder's required settings, serving queries
 * one after another, refusing work once closed, and passing diagnostic events to a listener. Each
 * test builds its own client and closes it, so no state is carried from one test to the next.
 * Messages are read through a cursor up to the result message with the StandIn helpers. Diagnostic
 * events are gathered in a CopyOnWriteArrayList because the listener may be called from a thread
 * other than the test's.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.auth.Auth;
import com.alnevio.sdk.message.SdkMessage;
import com.alnevio.sdk.message.SystemMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static com.alnevio.sdk.StandIn.await;
import static com.alnevio.sdk.StandIn.failure;
import static com.alnevio.sdk.StandIn.options;
import static com.alnevio.sdk.StandIn.untilResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G1: building, closing and observing a client. */
class ClientTest {

    @Test
    void builtClientServesQueriesInItsProjectDirectory(@TempDir Path project) throws Exception {
        // A builder with no auth fails only at build(), while a null auth is rejected at once by
        // the auth setter, so the two failures come from different calls.
        assertThrows(InvalidOptionsException.class, () -> AlnevioClient.builder().build());
        assertThrows(NullPointerException.class, () -> AlnevioClient.builder().auth(null));
        try (AlnevioClient client = AlnevioClient.builder().auth(Auth.alnevioCli())
                .callbackExecutor(Executors.newSingleThreadExecutor())
                .diagnosticsListener(event -> { })
                .projectDirectory(project)
                .managedRuntime(ManagedRuntimeOptions.defaults())
                .build()) {
            // Two prompts in a row show that one client serves consecutive queries, and each query
            // is closed before the next one opens.
            for (String prompt : new String[] {"first", "second"}) {
                try (AlnevioQuery query = client.query(OneShotQueryRequest.of(
                        UserInput.text(prompt), options().build()))) {
                    List<SdkMessage> messages = untilResult(query.messages().cursor());
                    SystemMessage init = StandIn.first(SystemMessage.class, messages);
                    // The init message's raw JSON must name the real path of the temporary project
                    // as its working directory; toRealPath resolves any symbolic links in the
                    // temporary path, so the text compares exactly.
                    assertTrue(init.rawJson().get().contains("\"cwd\": \"" + project.toRealPath() + "\""));
                    // Each one-shot query is a new conversation, so both prompts are answered as
                    // turn 1.
                    assertEquals("turn 1: echo: " + prompt, StandIn.assistantText(messages));
                }
            }
        }
    }

    @Test
    void closingTheClientClosesItsSessionsAndRefusesNewWork() throws Exception {
        AlnevioClient client = StandIn.client();
        AlnevioSession session = await(client.openSession(options().build()));
        // closeAsync is awaited so that the session is already closed when the late send is tried.
        await(client.closeAsync());
        // After the client closes, its session reports the refusal through a failed stage, while
        // openSession and installRuntime throw directly.
        failure(SessionClosedException.class, session.send(UserInput.text("late")));
        assertThrows(SessionClosedException.class, () -> client.openSession(options().build()));
        assertThrows(SessionClosedException.class, client::installRuntime);
        // A second close after the awaited closeAsync must complete without throwing.
        client.close();
    }

    @Test
    void diagnosticsReachTheListener() throws Exception {
        List<DiagnosticEvent> events = new CopyOnWriteArrayList<>();
        try (AlnevioClient client = AlnevioClient.builder().auth(Auth.alnevioCli())
                .diagnosticsListener(events::add).build()) {
            AlnevioSession session = await(client.openSession(options().build()));
            String sessionId = await(session.initialization()).sessionId().get();
            // Generating a title issues a control request, and its completion is expected to show
            // up as a diagnostic event.
            await(session.generateSessionTitle("diagnostics"));
            session.close();
            // Events can arrive after the awaited calls return, so the test polls every 20 ms for
            // up to 5000 ms. If the deadline passes without the completion event, the assertion
            // below fails.
            long deadline = System.currentTimeMillis() + 5000;
            while (events.stream().noneMatch(e -> "control_request_completed".equals(e.type()))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            DiagnosticEvent initialized = events.stream()
                    .filter(e -> "session_initialized".equals(e.type())).findFirst().get();
            // The session_initialized event must carry the same session id as the initialization
            // result.
            assertEquals(sessionId, initialized.sessionId().get());
            assertTrue(events.stream().anyMatch(e -> "control_request_completed".equals(e.type())
                    && e.requestType().equals(java.util.Optional.of("generate_session_title"))));
        }
    }
}
