/*
 * Checks that a session passes MCP server configs, memory options and every kind of authentication
 * to the launched CLI, and that the CLI's answers come back through the session. Most checks read
 * the raw JSON of the first message, which reports the launch setup, or send a "!" command through
 * StandIn.turn and parse the reply with replyJson. Memory callbacks and diagnostic events fill
 * CopyOnWriteArrayList instances because they may run on threads other than the test's. Clients
 * and sessions are closed by try-with-resources at the end of each test.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.auth.Auth;
import com.alnevio.sdk.internal.brand.BrandProfile;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.mcp.McpAuthenticationOptions;
import com.alnevio.sdk.mcp.McpAuthenticationResult;
import com.alnevio.sdk.mcp.McpServerConfig;
import com.alnevio.sdk.mcp.McpServerStatus;
import com.alnevio.sdk.memory.EffectiveMemoryConfig;
import com.alnevio.sdk.memory.MemoryConsumptionFile;
import com.alnevio.sdk.memory.MemoryConsumptionOptions;
import com.alnevio.sdk.memory.MemoryConsumptionResult;
import com.alnevio.sdk.memory.MemoryGenerationGateResult;
import com.alnevio.sdk.memory.MemoryGenerationOptions;
import com.alnevio.sdk.memory.MemoryGenerationResult;
import com.alnevio.sdk.memory.MemoryOptions;
import com.alnevio.sdk.memory.MemoryRoot;
import com.alnevio.sdk.memory.MemoryTurnCompleteOptions;
import com.alnevio.sdk.message.MemoryConsumptionMessage;
import com.alnevio.sdk.message.MemoryGenerationMessage;
import com.alnevio.sdk.message.SdkMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.alnevio.sdk.StandIn.await;
import static com.alnevio.sdk.StandIn.failure;
import static com.alnevio.sdk.StandIn.options;
import static com.alnevio.sdk.StandIn.replyJson;
import static com.alnevio.sdk.StandIn.turn;
import static com.alnevio.sdk.StandIn.untilResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G5 to G7: MCP servers, memory and authentication. */
class HostServicesTest {

    /**
     * Builds custom memory options with one read-write root named "notes", a turn-complete gate,
     * one consumption file "guide" at root/guide.md, and result callbacks that append to the given
     * lists. The callbacks fill the lists from session threads, so callers pass thread-safe lists.
     */
    private static MemoryOptions memory(Path root, List<MemoryGenerationResult> generated,
                                        List<MemoryConsumptionResult> consumed) {
        return MemoryOptions.customBuilder()
                .generation(MemoryGenerationOptions.builder()
                        .roots(Collections.singletonList(MemoryRoot.builder("notes", root)
                                .access(MemoryRoot.Access.READ_WRITE).build()))
                        .turnComplete(MemoryTurnCompleteOptions.builder()
                                .shouldGenerate((input, cancellation) -> CompletableFuture.completedFuture(
                                        input.turnIndex() > 1 ? MemoryGenerationGateResult.run()
                                                : MemoryGenerationGateResult.skip("first turn")))
                                .build())
                        .build())
                .consumption(MemoryConsumptionOptions.builder().files(Collections.singletonList(
                        MemoryConsumptionFile.builder("guide", root.resolve("guide.md")).build())).build())
                .onGenerationResult(result -> {
                    generated.add(result);
                    // Returning an already completed future tells the session the callback has
                    // finished, with no further work to wait for.
                    return CompletableFuture.completedFuture(null);
                })
                .onConsumptionResult(result -> {
                    consumed.add(result);
                    return CompletableFuture.completedFuture(null);
                })
                .build();
    }

    @Test
    void externalMcpServersReachTheCliAndReportStatus() throws Exception {
        // One stdio server with a secret environment variable and one HTTP server with a secret
        // header; both secrets are wrapped in SecretValue rather than passed as plain strings.
        List<McpServerConfig> servers = Arrays.asList(
                McpServerConfig.stdio("files", "mcp-files", Arrays.asList("--root", "/srv"))
                        .withSecretEnv("FILES_TOKEN", SecretValue.of("files-secret")),
                McpServerConfig.http("docs", "https://mcp.example/docs")
                        .withSecretHeader("Authorization", SecretValue.of("Bearer docs-secret")));
        try (AlnevioClient client = StandIn.client();
             AlnevioSession session = await(client.openSession(options().mcpServers(servers).build()))) {
            MessageCursor cursor = session.messages().cursor();
            // The first message is the init message; its raw JSON must show the --mcp-config
            // launch argument and both server names.
            String init = cursor.next().rawJson().get();
            assertTrue(init.contains("\"--mcp-config\""), init);
            // The names must appear as "docs" then "files", although the list gives "files" first.
            assertTrue(init.contains("\"mcp_servers\": [\"docs\", \"files\"]"), init);
            List<McpServerStatus> statuses = await(session.mcpServerStatus());
            // Statuses come back in the same order, so index 0 is docs and index 1 is files.
            assertEquals("docs", statuses.get(0).name());
            assertEquals("connected", statuses.get(1).status());
            // The HTTP server needs a user step, so its result carries an auth URL ending with the
            // given redirect URI; the stdio server needs none.
            McpAuthenticationResult pending = await(session.beginMcpAuthentication("docs",
                    McpAuthenticationOptions.redirectUri("http://localhost:7777/cb")));
            assertTrue(pending.requiresUserAction());
            assertTrue(pending.authUrl().get().endsWith("redirect_uri=http://localhost:7777/cb"));
            assertFalse(await(session.beginMcpAuthentication("files")).requiresUserAction());
            // The CLI records the submitted callback, and "!state" later lists it as a JSON array
            // of server names.
            await(session.mcpSubmitOAuthCallbackUrl("docs", "http://localhost:7777/cb?code=abc"));
            assertEquals("[\"docs\"]", replyJson(turn(session, cursor, "!state")).get("oauth_callbacks").toJson());
        }
    }

    @Test
    void memoryIsConfirmedGatedReportedFlushedAndDrained(@TempDir Path root) throws Exception {
        List<MemoryGenerationResult> generated = new CopyOnWriteArrayList<>();
        List<MemoryConsumptionResult> consumed = new CopyOnWriteArrayList<>();
        // The guide file is written before the session opens, so that the consumption result can
        // report it as loaded.
        Files.write(root.resolve("guide.md"), "be brief".getBytes());
        List<DiagnosticEvent> events = new CopyOnWriteArrayList<>();
        try (AlnevioClient client = AlnevioClient.builder().auth(Auth.alnevioCli())
                .diagnosticsListener(events::add).build()) {
            AlnevioSession session = await(client.openSession(
                    options().memory(memory(root, generated, consumed)).build()));
            // The initialization result carries the memory config the CLI confirmed; it must be
            // enabled with requester "sdk".
            EffectiveMemoryConfig effective = await(session.initialization()).memory().get();
            assertTrue(effective.enabled());
            assertEquals("sdk", effective.requester());
            MessageCursor cursor = session.messages().cursor();
            // The first turn gets skip with its reason and the second gets run, just as the gate
            // in memory() decides from turnIndex.
            assertEquals("{\"reason\":\"first turn\",\"run\":false}",
                    replyJson(turn(session, cursor, "!memgate")).get("response").toJson());
            assertEquals("{\"run\":true}", replyJson(turn(session, cursor, "!memgate")).get("response").toJson());
            // "!memresult" is sent directly rather than through turn, so that untilResult can
            // collect every message of the turn, including the memory generation and consumption
            // messages.
            await(session.send(UserInput.text("!memresult")));
            List<SdkMessage> messages = untilResult(cursor);
            assertEquals(MemoryGenerationResult.Status.SAVED,
                    StandIn.first(MemoryGenerationMessage.class, messages).result().status());
            assertEquals(MemoryConsumptionResult.FileStatus.LOADED, StandIn.first(
                    MemoryConsumptionMessage.class, messages).result().files().get(0).status());
            // flushMemory and refreshMemory are each called once, and "!state" afterwards must
            // count one of each.
            await(session.flushMemory());
            await(session.refreshMemory());
            JsonObject state = replyJson(turn(session, cursor, "!state"));
            assertEquals(1, state.get("flushes").asNumber().intValue());
            assertEquals(1, state.get("refreshes").asNumber().intValue());
            // The callback lists are checked only after the close is awaited, and exactly one
            // generation result is expected.
            await(session.closeAsync());
            assertEquals(1, generated.size());
            assertEquals("guide", consumed.get(0).files().get(0).id());
            // The test polls every 20 ms for up to 5000 ms for two flush_memory events, one more
            // than the explicit flushMemory call, because events can be delivered after the
            // awaited calls return.
            long deadline = System.currentTimeMillis() + 5000;
            while (events.stream().filter(e -> e.requestType().equals(java.util.Optional.of("flush_memory")))
                    .count() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(2, events.stream()
                    .filter(e -> e.requestType().equals(java.util.Optional.of("flush_memory"))).count());
        }
    }

    @Test
    void memoryNeedsTheCliConfirmationAndAnEnabledSession(@TempDir Path root) throws Exception {
        try (AlnevioClient client = StandIn.client()) {
            // With STUB_MEMORY set to "off", the CLI does not confirm memory, so opening a session
            // with memory options fails with UnsupportedCliCapabilityException.
            failure(UnsupportedCliCapabilityException.class, client.openSession(options()
                    .memory(memory(root, new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>()))
                    .environment(Collections.singletonMap("STUB_MEMORY", "off")).build()));
            AlnevioSession plain = await(client.openSession(options().build()));
            // A session opened without memory options also refuses flushMemory with the same
            // exception.
            failure(UnsupportedCliCapabilityException.class, plain.flushMemory());
        }
    }

    /**
     * Opens a session only to read its first message and returns the "auth" object from that JSON;
     * the session is closed before returning.
     */
    private static JsonObject launchedAuth(AlnevioClient client, SessionOptions options) throws Exception {
        try (AlnevioSession session = await(client.openSession(options))) {
            return JsonValue.parse(session.messages().cursor().next().rawJson().get())
                    .asObject().get("auth").asObject();
        }
    }

    @Test
    void everyAuthKindReachesTheCliWithoutItsSecretInTheEnvironment() throws Exception {
        // A LinkedHashMap keeps the kinds in insertion order; each kind maps to the auth type the
        // CLI must report for it.
        Map<Auth, String> kinds = new java.util.LinkedHashMap<>();
        kinds.put(Auth.alnevioCli(), BrandProfile.GLOBAL_CLI_NAME);
        kinds.put(Auth.accessToken(SecretValue.of("tok-secret-1")), "accessToken");
        kinds.put(Auth.accessTokenEnv("ALNEVIO_TEST_ACCESS_TOKEN"), "accessToken");
        kinds.put(Auth.serviceAccountKey(SecretValue.of("key-secret-2")), "serviceAccount");
        // The session environment carries a value under ALNEVIO_ACCESS_TOKEN, and the "!env" check
        // below requires that this value never reaches the CLI.
        SessionOptions options = options().environment(Collections.singletonMap(
                "ALNEVIO_ACCESS_TOKEN", "leaked-if-seen")).build();
        for (Map.Entry<Auth, String> kind : kinds.entrySet()) {
            try (AlnevioClient client = AlnevioClient.builder().auth(kind.getKey()).build()) {
                JsonObject auth = launchedAuth(client, options);
                assertEquals(kind.getValue(), auth.get("type").asString());
                // secret_present must be false for the CLI-login kind only, and true for every
                // token and key kind.
                assertEquals(!kind.getValue().equals(BrandProfile.GLOBAL_CLI_NAME),
                        auth.get("secret_present").asBoolean());
                // A second session is opened for the "!env" turn, because launchedAuth closes its
                // own session.
                AlnevioSession session = await(client.openSession(options));
                String env = turn(session, session.messages().cursor(),
                        "!env ALNEVIO_ACCESS_TOKEN ALNEVIO_TEST_ACCESS_TOKEN");
                // Both variables must be null in the CLI's environment, so the secret does not
                // arrive under either name, even though the options set one of them.
                assertTrue(env.endsWith("{\"ALNEVIO_ACCESS_TOKEN\": null, \"ALNEVIO_TEST_ACCESS_TOKEN\": null}"), env);
            }
        }
        // With no variable name given, opening a session fails with the general
        // AuthenticationException code, even though the session environment sets
        // ALNEVIO_ACCESS_TOKEN.
        try (AlnevioClient client = AlnevioClient.builder().auth(Auth.accessTokenEnv()).build()) {
            assertEquals(AuthenticationException.CODE,
                    failure(AuthenticationException.class, client.openSession(options)).getCode());
        }
    }

    @Test
    void tokenProvidersAnswerTheCliThroughTheHost() throws Exception {
        // The provider supplies the token when asked, and the init message then reports the auth
        // provider as "host".
        try (AlnevioClient client = AlnevioClient.builder().auth(Auth.serviceAccountTokenProvider(
                () -> CompletableFuture.completedFuture(SecretValue.of("sa-token-123")))).build();
             AlnevioSession session = await(client.openSession(options().build()))) {
            MessageCursor cursor = session.messages().cursor();
            assertEquals("host", JsonValue.parse(cursor.next().rawJson().get()).asObject()
                    .get("auth").asObject().get("provider").asString());
            // "sa-token-123" has 12 characters; the CLI reports only the length, not the token
            // itself.
            assertEquals("turn 1: token received (12 characters)", turn(session, cursor, "!token sa"));
        }
        // A provider whose future has already failed makes the CLI's job-token request answer with
        // the error job_token_unavailable instead of failing the whole session.
        CompletableFuture<SecretValue> unavailable = new CompletableFuture<>();
        unavailable.completeExceptionally(new IllegalStateException("vault sealed"));
        try (AlnevioClient client = AlnevioClient.builder().auth(Auth.jobTokenProvider(() -> unavailable)).build();
             AlnevioSession session = await(client.openSession(options().build()))) {
            MessageCursor cursor = session.messages().cursor();
            assertEquals("job_token_unavailable",
                    replyJson(turn(session, cursor, "!token job")).get("error").asString());
        }
    }
}
