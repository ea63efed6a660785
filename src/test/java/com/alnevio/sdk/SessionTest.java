/*
 * Drives interactive sessions through full turns, checking turn numbering, what a submitted input
 * carries, cancel and interrupt behavior, and how closed or closing sessions fail. Each test opens
 * its own client and, usually, its session in try-with-resources, so both close even when an
 * assertion fails. Replies take the form "turn N: echo: ...", so the turn number shows which
 * prompts the CLI actually ran. The last test works on PriorityStdinWriter directly, with no
 * session.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.internal.session.PriorityStdinWriter;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.message.AssistantMessage;
import com.alnevio.sdk.message.ResultMessage;
import com.alnevio.sdk.message.ResultOutcome;
import com.alnevio.sdk.message.SdkMessage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.alnevio.sdk.StandIn.await;
import static com.alnevio.sdk.StandIn.failure;
import static com.alnevio.sdk.StandIn.options;
import static com.alnevio.sdk.StandIn.turn;
import static com.alnevio.sdk.StandIn.untilResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G2: interactive sessions, sending, cancelling, interrupting and closing. */
class SessionTest {

    @Test
    void openSessionKeepsTurnsInOneConversation() throws Exception {
        try (AlnevioClient client = StandIn.client();
             AlnevioSession session = await(client.openSession(options().build()))) {
            MessageCursor cursor = session.messages().cursor();
            // Consecutive prompts on one session share a counter, so the second reply says turn 2.
            assertEquals("turn 1: echo: hi", turn(session, cursor, "hi"));
            assertEquals("turn 2: echo: again", turn(session, cursor, "again"));
        }
    }

    @Test
    void submittedInputCarriesContentBlocksAndPlacement() throws Exception {
        try (AlnevioClient client = StandIn.client();
             AlnevioSession session = await(client.openSession(options().build()))) {
            MessageCursor cursor = session.messages().cursor();
            // Mixes text, an inline image, an image URL and a tool result with placement and
            // metadata options, so the test can check that each one reaches the CLI.
            UserInput input = UserInput.builder().addText("look")
                    .addImage("image/png", "iVBORw0KGgo=")
                    .addImageUrl(URI.create("https://example.com/a.png"))
                    .addToolResult("toolu_7", "42 files")
                    .priority(SendPriority.LATER).shouldQuery(false).clientComposed(true)
                    .customContext(Collections.singletonMap("ticket", "ALN-1"))
                    .selectedSkills(Collections.singletonList(SelectedSkill.of("summarize", "short")))
                    .build();
            // submit returns at once with an id, and its written stage completes with that same
            // id.
            MessageSubmission submission = session.submit(input);
            assertEquals(submission.id(), await(submission.written()));
            assertTrue(submission.id().value().startsWith("msg_"));
            List<SdkMessage> messages = untilResult(cursor);
            AssistantMessage reply = StandIn.first(AssistantMessage.class, messages);
            // The reply echoes each content block in order, rendering images and the tool result
            // as bracketed tags.
            assertEquals("turn 1: echo: look [image image/png] [image https://example.com/a.png]"
                    + " [tool_result toolu_7: 42 files]", reply.getText());
            // The reply's raw JSON carries a stand_in object showing how the CLI received the
            // input's options; SendPriority.LATER appears as "later".
            JsonObject seen = com.alnevio.sdk.json.JsonValue.parse(reply.rawJson().get())
                    .asObject().get("stand_in").asObject();
            assertEquals("later", seen.get("priority").asString());
            assertFalse(seen.get("should_query").asBoolean());
            assertTrue(seen.get("client_composed").asBoolean());
            assertEquals("ALN-1", seen.get("custom_context").asObject().get("ticket").asString());
            assertEquals("{\"name\":\"summarize\",\"arguments\":\"short\"}",
                    seen.get("selected_skills").asArray().get(0).toJson());
        }
    }

    @Test
    void queuedMessageIsCancelledBeforeItRuns() throws Exception {
        try (AlnevioClient client = StandIn.client();
             AlnevioSession session = await(client.openSession(options().build()))) {
            MessageCursor cursor = session.messages().cursor();
            // !slow keeps the first turn running, so the next send is still queued when
            // cancelQueuedMessage runs.
            await(session.send(UserInput.text("!slow")));
            MessageId queued = await(session.send(UserInput.text("never runs")));
            assertTrue(await(session.cancelQueuedMessage(queued)));
            // The interrupt ends the slow turn. The next reply says turn 2, so the cancelled
            // message never ran as a turn.
            assertTrue(await(session.interrupt()).interrupted());
            untilResult(cursor);
            assertEquals("turn 2: echo: runs", turn(session, cursor, "runs"));
            // Cancelling an id that is no longer queued completes false rather than failing.
            assertFalse(await(session.cancelQueuedMessage(queued)));
        }
    }

    @Test
    void completedInputRefusesLaterPrompts() throws Exception {
        try (AlnevioClient client = StandIn.client();
             AlnevioSession session = await(client.openSession(options().build()))) {
            MessageCursor cursor = session.messages().cursor();
            // The send is not awaited, yet completeInput still lets that prompt run to its result;
            // after that, any send fails with SessionClosedException.
            session.send(UserInput.text("last one"));
            await(session.completeInput());
            assertEquals("turn 1: echo: last one", StandIn.assistantText(untilResult(cursor)));
            failure(SessionClosedException.class, session.send(UserInput.text("too late")));
        }
    }

    @Test
    void interruptEndsTheRunningTurnOnly() throws Exception {
        try (AlnevioClient client = StandIn.client();
             AlnevioSession session = await(client.openSession(options().build()))) {
            MessageCursor cursor = session.messages().cursor();
            // With no turn running, interrupt completes with interrupted false and turnState IDLE
            // instead of failing.
            InterruptResult idle = await(session.interrupt());
            assertFalse(idle.interrupted());
            assertEquals("IDLE", idle.turnState());
            await(session.send(UserInput.text("!slow")));
            assertTrue(await(session.interrupt()).interrupted());
            // The interrupted turn still ends with a ResultMessage, which is the last message read
            // and has outcome ERROR; it counts as turn 1, so the next reply is turn 2.
            List<SdkMessage> held = untilResult(cursor);
            ResultMessage result = (ResultMessage) held.get(held.size() - 1);
            assertEquals(ResultOutcome.ERROR, result.outcome());
            assertEquals("turn 2: echo: after", turn(session, cursor, "after"));
        }
    }

    @Test
    void closedSessionFailsEveryCall() throws Exception {
        try (AlnevioClient client = StandIn.client()) {
            AlnevioSession session = await(client.openSession(options().build()));
            MessageCursor cursor = session.messages().cursor();
            assertEquals("turn 1: echo: bye", turn(session, cursor, "bye"));
            // After the message stream and then the session are closed, cursor reads throw
            // SessionClosedException.
            session.messages().close();
            await(session.closeAsync());
            assertThrows(SessionClosedException.class, cursor::hasNext);
            // Sends and other requests fail their stages, but cancelQueuedMessage completes false.
            failure(SessionClosedException.class, session.send(UserInput.text("gone")));
            failure(SessionClosedException.class, session.generateSessionTitle());
            failure(SessionClosedException.class, session.completeInput());
            assertFalse(await(session.cancelQueuedMessage(MessageId.of("msg_x"))));
        }
    }

    @Test
    void interruptedReaderGetsConsumerInterrupted() throws Exception {
        try (AlnevioClient client = StandIn.client();
             AlnevioSession session = await(client.openSession(options().build()))) {
            MessageCursor cursor = session.messages().cursor();
            cursor.next();
            // With the interrupt flag set, hasNext throws ConsumerInterruptedException and leaves
            // the flag set. Thread.interrupted both checks the flag and clears it, so it does not
            // leak into later work on this thread.
            Thread.currentThread().interrupt();
            assertThrows(ConsumerInterruptedException.class, cursor::hasNext);
            assertTrue(Thread.interrupted());
            // Once its reader has been interrupted, the stream refuses to hand out another cursor.
            assertThrows(IllegalStateException.class, () -> session.messages().cursor());
        }
    }

    @Test
    void blockingCloseInsideAHandlerIsRefused() throws Exception {
        try (AlnevioClient client = StandIn.client()) {
            AlnevioSession session = await(client.openSession(options().build()));
            // forEach delivers messages to the handler; a blocking close called from inside it
            // fails the delivery stage with IllegalBlockingCloseException.
            java.util.concurrent.CompletionStage<Void> delivery = session.messages().forEach(message -> {
                if (message instanceof AssistantMessage) {
                    session.close();
                }
            });
            session.send(UserInput.text("close from inside"));
            failure(IllegalBlockingCloseException.class, delivery);
            // closeAsync still completes after the refused blocking close.
            await(session.closeAsync());
        }
    }

    @Test
    void stdinWriterKeepsAFailedFrameStartedAndClosesFromItsOwnCallback() throws Exception {
        // Every write throws, so the first frame fails once writing has begun.
        PriorityStdinWriter broken = new PriorityStdinWriter(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("stdin closed mid-frame");
            }
        });
        broken.start();
        PriorityStdinWriter.WriteTicket failed = broken.enqueueInput("{\"type\":\"user\"}");
        failure(IOException.class, failed.completion());
        // The ticket reports that writing started even though the write failed.
        assertTrue(failed.hasStartedWriting());

        PriorityStdinWriter writer = new PriorityStdinWriter(new ByteArrayOutputStream());
        CompletableFuture<Boolean> stopped = new CompletableFuture<>();
        // closeAndAwaitStop is called from the completion callback of the writer's own frame,
        // which may run on the writer's thread; the test expects it to return true within three
        // seconds instead of waiting on itself.
        writer.enqueueInput("{}").completion().thenRun(() -> stopped.complete(writer.closeAndAwaitStop()));
        // start comes after the callback is attached, so the callback runs when the frame
        // completes rather than at once.
        writer.start();
        assertTrue(stopped.get(3, TimeUnit.SECONDS));
    }
}
