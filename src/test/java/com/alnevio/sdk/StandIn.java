/*
 * Helpers shared by the session tests. They build a client and session options that launch the CLI
 * at stubs/alnevio-cli, wait on stages for at most 30 seconds, and read a message cursor one turn
 * at a time. turn sends one prompt and drains through its result, which keeps the cursor in step
 * with the prompts sent.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.auth.Auth;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.message.AssistantMessage;
import com.alnevio.sdk.message.ResultMessage;
import com.alnevio.sdk.message.SdkMessage;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** Shared helpers for tests that drive the stand-in CLI in stubs/. */
final class StandIn {
    /**
     * Made absolute so the path does not depend on the working directory the CLI process is
     * started in.
     */
    static final Path CLI = Paths.get("stubs/alnevio-cli").toAbsolutePath();

    private StandIn() {
    }

    static AlnevioClient client() {
        return AlnevioClient.builder().auth(Auth.alnevioCli()).build();
    }

    /** Options that launch the stand-in. */
    static SessionOptions.Builder options() {
        return SessionOptions.builder().alnevioCliPath(CLI);
    }

    /**
     * Unwraps ExecutionException so that callers and assertThrows see the stage's own exception
     * type; a cause that is an Error stays wrapped. A stage still pending after 30 seconds throws
     * TimeoutException.
     */
    static <T> T await(CompletionStage<T> stage) throws Exception {
        try {
            return stage.toCompletableFuture().get(30, TimeUnit.SECONDS);
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof Exception) {
                throw (Exception) failed.getCause();
            }
            throw failed;
        }
    }

    /** The exception the stage fails with. */
    static <E extends Throwable> E failure(Class<E> type, CompletionStage<?> stage) {
        // assertThrows fails the test if the stage completes normally or fails with some other
        // type.
        return assertThrows(type, () -> await(stage));
    }

    /** Reads up to and including the next result. */
    static List<SdkMessage> untilResult(MessageCursor cursor) {
        List<SdkMessage> read = new ArrayList<>();
        // Stops at the first ResultMessage, so any messages after it stay on the cursor for the
        // next call.
        while (cursor.hasNext()) {
            SdkMessage message = cursor.next();
            read.add(message);
            if (message instanceof ResultMessage) {
                return read;
            }
        }
        throw new AssertionError("the stream ended before a result: " + read);
    }

    /** Sends one prompt and returns the text of the assistant reply of its turn. */
    static String turn(AlnevioSession session, MessageCursor cursor, String prompt) throws Exception {
        await(session.send(UserInput.text(prompt)));
        return assistantText(untilResult(cursor));
    }

    static String assistantText(List<SdkMessage> messages) {
        for (SdkMessage message : messages) {
            if (message instanceof AssistantMessage) {
                return ((AssistantMessage) message).getText();
            }
        }
        throw new AssertionError("no assistant message in " + messages);
    }

    /** The JSON the stand-in put after "turn N: " in its reply. */
    static JsonObject replyJson(String reply) {
        // Parses everything after the first ": ", so a reply of "turn 3: {...}" yields the object
        // {...}.
        return JsonValue.parse(reply.substring(reply.indexOf(": ") + 2)).asObject();
    }

    /**
     * Returns the earliest match, so later messages of the same type are ignored.
     */
    static <T extends SdkMessage> T first(Class<T> type, List<SdkMessage> messages) {
        for (SdkMessage message : messages) {
            if (type.isInstance(message)) {
                return type.cast(message);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + messages);
    }
}
