/*
 * Exercises the host callbacks the CLI calls during a session: tool permission, hooks, model
 * selection, in-process MCP servers and elicitation. Each test opens a session through
 * SessionFixture with callback options, sends a trigger command such as !perm or !hook through
 * turn(), and checks the JSON reply the SDK gave to the CLI's request. Handlers record what they
 * received in an AtomicReference, so a test can check the request the SDK delivered as well as the
 * answer it sent back.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.hook.HookEvent;
import com.alnevio.sdk.hook.HookRegistration;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.mcp.ElicitationRequest;
import com.alnevio.sdk.mcp.ElicitationResult;
import com.alnevio.sdk.mcp.McpServerConfig;
import com.alnevio.sdk.message.HookEventMessage;
import com.alnevio.sdk.message.HookResponseMessage;
import com.alnevio.sdk.message.HookStartedMessage;
import com.alnevio.sdk.message.SdkMessage;
import com.alnevio.sdk.model.ModelId;
import com.alnevio.sdk.model.ModelPolicyResult;
import com.alnevio.sdk.model.ModelRequestContext;
import com.alnevio.sdk.model.ModelSelection;
import com.alnevio.sdk.permission.PermissionResult;
import com.alnevio.sdk.permission.PermissionScope;
import com.alnevio.sdk.permission.ToolPermissionRequest;
import com.alnevio.sdk.message.SystemMessage;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import static com.alnevio.sdk.StandIn.await;
import static com.alnevio.sdk.StandIn.options;
import static com.alnevio.sdk.StandIn.replyJson;
import static com.alnevio.sdk.StandIn.turn;
import static com.alnevio.sdk.StandIn.untilResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G4 and G5: host callbacks the CLI calls. */
class CallbackTest extends SessionFixture {
    /** The stand-in's reply to its own request, as the SDK answered it. */
    private JsonObject ask(String trigger) throws Exception {
        return replyJson(turn(session, cursor, trigger));
    }

    private static String error(JsonObject reply) {
        // Fails with the whole reply as the message when the subtype is not error, so an
        // unexpected success shows in the test output; otherwise it returns the error code string.
        assertEquals("error", reply.get("subtype").asString(), reply.toJson());
        return reply.get("error").asString();
    }

    @Test
    void toolPermissionIsAllowedScopedOrDenied() throws Exception {
        AtomicReference<ToolPermissionRequest> seen = new AtomicReference<>();
        // The handler denies Write and allows every other tool for the session with the command
        // replaced by ls, recording each request it sees.
        open(options().canUseTool((request, cancellation) -> {
            seen.set(request);
            return CompletableFuture.completedFuture("Write".equals(request.toolName())
                    ? PermissionResult.deny("read-only session")
                    : PermissionResult.allow(PermissionScope.SESSION,
                            JsonObject.builder().put("command", JsonString.of("ls")).build()));
        }));
        // With the session argument the allow comes back with the replacement input, while the
        // recorded request still holds the original ls -la command and two offered options.
        JsonObject allowed = ask("!perm Bash session").get("response").asObject();
        assertEquals("{\"behavior\":\"allow\",\"permissionScope\":\"session\",\"updatedInput\":{\"command\":\"ls\"}}",
                allowed.toJson());
        assertEquals("ls -la", seen.get().input().get("command").asString());
        assertEquals(2, seen.get().options().size());
        assertEquals("{\"behavior\":\"deny\",\"message\":\"read-only session\"}",
                ask("!perm Write").get("response").toJson());
        // Without the session argument the same SESSION allow is answered with an error carrying
        // InvalidOptionsException.CODE instead of a response.
        assertEquals(InvalidOptionsException.CODE, error(ask("!perm Bash")));
    }

    @Test
    void hooksAreRegisteredCalledAndBroadcastOnlyWhenAsked() throws Exception {
        AtomicReference<HookEvent> seen = new AtomicReference<>();
        // Two hooks: a PreToolUse hook matching Bash that approves and records its event, and a
        // Stop hook that returns a bare JSON string.
        List<HookRegistration> hooks = Arrays.asList(
                HookRegistration.builder().event("PreToolUse").matcher("Bash").handler(event -> {
                    seen.set(event);
                    return CompletableFuture.completedFuture(
                            JsonObject.builder().put("decision", JsonString.of("approve")).build());
                }).build(),
                HookRegistration.builder().event("Stop")
                        .handler(event -> CompletableFuture.completedFuture(JsonString.of("done"))).build());
        open(options().hooks(hooks).includeHookEvents(true));
        assertEquals("{\"decision\":\"approve\"}", ask("!hook").get("response").toJson());
        assertEquals("Bash", seen.get().matcher().get());
        assertEquals("Bash", seen.get().payload().asObject().get("tool_name").asString());
        // The Stop hook's bare string result reaches the CLI wrapped in an output field, as
        // {"output":"done"}.
        assertEquals("{\"output\":\"done\"}", ask("!hook hook_2").get("response").toJson());
        await(session.send(UserInput.text("!hooks")));
        List<SdkMessage> broadcast = untilResult(cursor);
        StandIn.first(HookStartedMessage.class, broadcast);
        assertEquals("PostToolUse", StandIn.first(HookEventMessage.class, broadcast).eventName());
        session.close();
        // Reopening without includeHookEvents checks that the same !hooks run then yields no hook
        // response or hook event messages.
        open(options().hooks(hooks));
        await(session.send(UserInput.text("!hooks")));
        assertFalse(untilResult(cursor).stream().anyMatch(m -> m instanceof HookResponseMessage
                || m instanceof HookEventMessage));
    }

    @Test
    void hookCallbackFailuresAreAnsweredWithTheirCode() throws Exception {
        // One hook throws at once, the other returns a future that never completes under a 100 ms
        // timeout, and hook_9 names no registered callback; each case must be answered with its
        // own error code.
        open(options().hooks(Arrays.asList(
                HookRegistration.builder().event("PreToolUse").handler(event -> {
                    throw new IllegalStateException("hook broke");
                }).build(),
                HookRegistration.builder().event("Stop").timeoutMs(100)
                        .handler(event -> new CompletableFuture<JsonValue>()).build())));
        assertEquals("CALLBACK_EXECUTION_FAILED", error(ask("!hook hook_1")));
        assertEquals("CONTROL_REQUEST_TIMEOUT", error(ask("!hook hook_2")));
        assertEquals("UNKNOWN_HOOK_CALLBACK", error(ask("!hook hook_9")));
    }

    @Test
    void modelIsFixedAtLaunchOrResolvedByTheHost() throws Exception {
        open(options().modelSelection(ModelSelection.staticModel(ModelId.of("alnevio-small"))));
        // The first message is the system init, whose raw JSON lists the launch arguments, so the
        // static model must show up there as a --model flag.
        SystemMessage init = (SystemMessage) cursor.next();
        assertTrue(init.rawJson().get().contains("\"--model\", \"alnevio-small\""));
        assertEquals("alnevio-small", ask("!state").get("model").asString());
        session.close();
        AtomicReference<ModelRequestContext> seen = new AtomicReference<>();
        // A dynamic selection gets alnevio-large as the resolved model in its context, and its
        // answer alnevio-small is what the CLI receives; the context also lists two available
        // models.
        open(options().modelSelection(ModelSelection.dynamic(ModelId.of("alnevio-large"), context -> {
            seen.set(context);
            return CompletableFuture.completedFuture(ModelId.of("alnevio-small"));
        })));
        assertEquals("{\"model\":\"alnevio-small\"}", ask("!policy").get("response").toJson());
        assertEquals(ModelId.of("alnevio-large"), seen.get().resolvedModel().get());
        assertEquals(2, seen.get().availableModels().size());
        session.close();
        // A policy result may name a task id next to the model, and it is sent as task_id.
        open(options().modelSelection(ModelSelection.policy(context -> CompletableFuture.completedFuture(
                ModelPolicyResult.builder().model(ModelId.of("alnevio-large")).taskId("plan").build()))));
        assertEquals("{\"model\":\"alnevio-large\",\"task_id\":\"plan\"}", ask("!policy").get("response").toJson());
    }

    @Test
    void aModelPolicyThatOverrunsItsBoundFails() throws Exception {
        // The policy's future never completes, so the 100 ms resolveModelTimeoutMs bound must
        // produce MODEL_RESOLUTION_TIMEOUT.
        open(options().resolveModelTimeoutMs(100)
                .modelSelection(ModelSelection.policy(context -> new CompletableFuture<>())));
        assertEquals("MODEL_RESOLUTION_TIMEOUT", error(ask("!policy")));
    }

    @Test
    void inProcessMcpServerAnswersAndRefusesADuplicateId() throws Exception {
        McpServerConfig calc = McpServerConfig.inProcess("calc", message -> {
            JsonObject rpc = message.asObject();
            // Each reply echoes the request id and method; slow/call replies are delayed 300 ms,
            // so the second of two requests sharing an id arrives while the first is still
            // unanswered.
            CompletableFuture<JsonValue> reply = CompletableFuture.supplyAsync(() -> JsonObject.builder()
                    .put("jsonrpc", JsonString.of("2.0")).put("id", rpc.get("id"))
                    .put("result", JsonObject.builder().put("method", rpc.get("method")).build()).build(),
                    CompletableFuture.delayedExecutor(
                            "slow/call".equals(rpc.get("method").asString()) ? 300 : 0,
                            java.util.concurrent.TimeUnit.MILLISECONDS));
            return reply;
        });
        open(options().mcpServers(Arrays.asList(calc)));
        JsonObject answer = ask("!mcp").get("response").asObject().get("mcp_response").asObject();
        assertEquals("tools/list", answer.get("result").asObject().get("method").asString());
        // Two slow/call requests share one id: the turn text must show the duplicate-id error and
        // still contain the answer to slow/call.
        String twice = turn(session, cursor, "!mcp calc slow/call 2");
        assertTrue(twice.contains("DUPLICATE_MCP_REQUEST_ID"), twice);
        assertTrue(twice.contains("\"method\": \"slow/call\""), twice);
    }

    @Test
    void elicitationIsAnsweredByTheHost() throws Exception {
        AtomicReference<ElicitationRequest> seen = new AtomicReference<>();
        open(options().onElicitation(request -> {
            seen.set(request);
            // The handler accepts with a branch value, which reaches the CLI as action accept with
            // that content object; the recorded request carries the server name and the message.
            return CompletableFuture.completedFuture(ElicitationResult.accept(
                    JsonObject.builder().put("branch", JsonString.of("main")).build()));
        }));
        assertEquals("{\"action\":\"accept\",\"content\":{\"branch\":\"main\"}}",
                ask("!elicit").get("response").toJson());
        assertEquals("docs", seen.get().serverName());
        assertEquals("Which branch should I use?", seen.get().message());
    }
}
