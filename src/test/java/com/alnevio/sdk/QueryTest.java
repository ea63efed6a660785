/*
 * Covers queries from start to end: one-shot queries, prepared queries committed as a query or as
 * a session, the handshake and its declared capabilities, handler delivery order, failures when
 * the CLI exits or writes bad output, and the byte framer that splits CLI output into lines.
 * Messages are read through a MessageCursor up to the ResultMessage. After that message a one-shot
 * query's cursor has nothing left.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.internal.brand.BrandProfile;
import com.alnevio.sdk.internal.protocol.BoundedUtf8JsonlFramer;
import com.alnevio.sdk.message.AssistantMessage;
import com.alnevio.sdk.message.PartialMessage;
import com.alnevio.sdk.message.ResultMessage;
import com.alnevio.sdk.message.ResultOutcome;
import com.alnevio.sdk.message.SdkMessage;
import com.alnevio.sdk.message.SystemMessage;
import com.alnevio.sdk.message.Usage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.alnevio.sdk.StandIn.await;
import static com.alnevio.sdk.StandIn.failure;
import static com.alnevio.sdk.StandIn.options;
import static com.alnevio.sdk.StandIn.untilResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G2: one-shot and prepared queries, the handshake, and the message stream. */
class QueryTest {

    /**
     * Wraps a text prompt in a one-shot request; every call starts a new query, which the caller
     * must close.
     */
    private static AlnevioQuery query(AlnevioClient client, String prompt, SessionOptions options) {
        return client.query(OneShotQueryRequest.of(UserInput.text(prompt), options));
    }

    @Test
    void oneShotQueryStreamsItsAnswerAndEnds() throws Exception {
        try (AlnevioClient client = StandIn.client();
             AlnevioQuery query = query(client, "hello small world", options().build())) {
            MessageCursor cursor = query.messages().cursor();
            List<SdkMessage> messages = untilResult(cursor);
            assertInstanceOf(SystemMessage.class, messages.get(0));
            assertEquals("turn 1: echo: hello small world", StandIn.assistantText(messages));
            ResultMessage result = (ResultMessage) messages.get(messages.size() - 1);
            assertEquals(ResultOutcome.SUCCESS, result.outcome());
            assertEquals(new Usage(3, 6), result.usage());
            // Once the result message arrives the one-shot stream is finished, so hasNext reports
            // false.
            assertFalse(cursor.hasNext());
        }
    }

    @Test
    void preparedQueryCommitsAsAQuery() throws Exception {
        try (AlnevioClient client = StandIn.client()) {
            // Awaiting prepare yields a PreparedQuery, which is then committed below with a single
            // prompt.
            PreparedQuery prepared = await(client.prepare(options().build()));
            try (AlnevioQuery query = prepared.commitAsQuery(UserInput.text("prepared prompt"))) {
                MessageCursor cursor = query.messages().cursor();
                assertEquals("turn 1: echo: prepared prompt", StandIn.assistantText(untilResult(cursor)));
                assertFalse(cursor.hasNext());
            }
        }
    }

    @Test
    void preparedQueryCommitsAsASession() throws Exception {
        try (AlnevioClient client = StandIn.client()) {
            PreparedQuery prepared = await(client.prepare(options().build()));
            // Committed as a session, it keeps the conversation going, so the turn counter in the
            // replies rises from 1 to 2.
            try (AlnevioSession session = prepared.commitAsSession()) {
                MessageCursor cursor = session.messages().cursor();
                assertEquals("turn 1: echo: one", StandIn.turn(session, cursor, "one"));
                assertEquals("turn 2: echo: two", StandIn.turn(session, cursor, "two"));
            }
        }
    }

    @Test
    void initializationReportsWhatTheCliDeclared() throws Exception {
        SessionOptions options = options().environment(Collections.singletonMap(
                "STUB_CLI_NAME", BrandProfile.GLOBAL_CLI_NAME)).build();
        try (AlnevioClient client = StandIn.client();
             AlnevioSession session = await(client.openSession(options))) {
            InitializationResult init = await(session.initialization());
            // A capability the CLI declared reads SUPPORTED, while one it never mentioned reads
            // UNKNOWN rather than unsupported.
            assertEquals(CapabilityState.SUPPORTED, init.capability("plan_mode_v1"));
            assertEquals(CapabilityState.UNKNOWN, init.capability("teleport_v1"));
            assertEquals("0.0.1", init.cliVersion().get());
            assertEquals("1.5.0", init.wireVersion().get());
            MessageCursor cursor = session.messages().cursor();
            // The first message is the system message, and its session id must match the
            // initialization result.
            SystemMessage declared = (SystemMessage) cursor.next();
            assertEquals(init.sessionId(), declared.sessionId());
            // No memory options were given, so the initialization carries no memory config.
            assertFalse(init.memory().isPresent());
        }
    }

    @Test
    void handlerReceivesEveryMessageInOrder() throws Exception {
        // The list is synchronized because forEach may call the handler on a thread other than the
        // test's.
        List<SdkMessage> received = Collections.synchronizedList(new ArrayList<>());
        try (AlnevioClient client = StandIn.client();
             AlnevioQuery query = query(client, "!partial one two", options().build())) {
            // forEach completes its stage after the last message, so once it is awaited every
            // message is in the list.
            await(query.messages().forEach(received::add));
        }
        // "!partial one two" streams two partial messages before the assistant message, giving
        // exactly five in order: system, partial, partial, assistant, result.
        assertInstanceOf(SystemMessage.class, received.get(0));
        assertInstanceOf(PartialMessage.class, received.get(1));
        assertInstanceOf(PartialMessage.class, received.get(2));
        assertEquals("turn 1: streamed 2 pieces", ((AssistantMessage) received.get(3)).getText());
        assertInstanceOf(ResultMessage.class, received.get(4));
        assertEquals(5, received.size());
    }

    @Test
    void aCliOfAnotherProtocolMajorIsRefused() throws Exception {
        try (AlnevioClient client = StandIn.client()) {
            // The CLI is made to announce wire version 2.0.0, whose major differs from the 1.5.0
            // reported by default, so opening the session fails.
            failure(ProtocolVersionMismatchException.class, client.openSession(options()
                    .environment(Collections.singletonMap("STUB_PROTOCOL_VERSION", "2.0.0")).build()));
        }
    }

    @Test
    void cliExitsAndBrokenFramesFailTheStream() throws Exception {
        try (AlnevioClient client = StandIn.client()) {
            try (AlnevioQuery query = query(client, "!exit 3", options().build())) {
                // Exit code 3 surfaces as CliProcessException, carrying the code and the tail of
                // stderr.
                CliProcessException failed = assertThrows(CliProcessException.class,
                        () -> untilResult(query.messages().cursor()));
                assertEquals(3, failed.getExitCode());
                assertTrue(failed.getStderrTail().contains("stand-in exiting with 3"));
            }
            try (AlnevioQuery query = query(client, "!exit 41", options().build())) {
                // Exit code 41 maps to AuthenticationException with CODE_CLI_AUTH_FATAL instead of
                // a plain process failure.
                AuthenticationException failed = assertThrows(AuthenticationException.class,
                        () -> untilResult(query.messages().cursor()));
                assertEquals(AuthenticationException.CODE_CLI_AUTH_FATAL, failed.getCode());
            }
            try (AlnevioQuery query = query(client, "!garbage", options().build())) {
                // Output that does not parse as JSON lines fails the cursor with
                // ProtocolException.
                assertThrows(ProtocolException.class, () -> untilResult(query.messages().cursor()));
            }
        }
    }

    @Test
    void aRejectedLineIsDroppedUpToItsNewline() throws Exception {
        BoundedUtf8JsonlFramer framer = new BoundedUtf8JsonlFramer(new ByteArrayInputStream(
                "{\"a\":1}\n0123456789tail\nx\u0080yz\n{\"c\":3}\n".getBytes(StandardCharsets.ISO_8859_1)), 8);
        assertEquals("{\"a\":1}", framer.nextFrame());
        // The oversized line is dropped through its newline, so the next call starts at the
        // following line, not at the leftover "tail".
        assertThrows(FrameTooLargeException.class, framer::nextFrame);
        // The line holding 0x80 is rejected as malformed and is likewise skipped whole.
        assertThrows(MalformedUtf8Exception.class, framer::nextFrame);
        assertEquals("{\"c\":3}", framer.nextFrame());
        // null marks the end of input after the last frame.
        assertNull(framer.nextFrame());
    }
}
