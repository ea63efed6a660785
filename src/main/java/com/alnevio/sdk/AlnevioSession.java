/*
 * Exposes one running agent session to host code by handing each operation to a SessionEngine and
 * routing most returned stages through the engine's notifications().observe before giving them
 * back. Simple controls map to dedicated engine methods. Others build a JSON payload, go through
 * controlCall or controlCallRequiringCapability, and decode the JSON reply into a typed result,
 * using tolerant defaults for missing or mistyped fields. Argument checks run before any engine
 * call and throw directly rather than failing the stage. The message stream is built once at
 * construction from the same engine.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.command.CommandInfo;
import com.alnevio.sdk.internal.runtime.Redaction;
import com.alnevio.sdk.internal.session.SessionEngine;
import com.alnevio.sdk.json.JsonArray;
import com.alnevio.sdk.json.JsonBoolean;
import com.alnevio.sdk.json.JsonNumber;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.mcp.McpAuthenticationOptions;
import com.alnevio.sdk.mcp.McpAuthenticationResult;
import com.alnevio.sdk.mcp.McpServerStatus;
import com.alnevio.sdk.model.ModelCatalogOptions;
import com.alnevio.sdk.model.ModelCatalogSnapshot;
import com.alnevio.sdk.model.ModelInfo;
import com.alnevio.sdk.permission.PermissionMode;
import com.alnevio.sdk.plan.PlanModeSnapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/** A live host-to-agent session that can send prompts and observe many results. */
public final class AlnevioSession implements AutoCloseable {
    /**
     * All operations are handed to this engine; this class adds argument checks, payload building
     * and response decoding on top of it.
     */
    private final SessionEngine engine;
    /**
     * Created once in the constructor, so repeated messages() calls return the same stream
     * instance.
     */
    private final MessageStream stream;

    AlnevioSession(SessionEngine engine) {
        this.engine = engine;
        // Besides the engine's spool, delivery lane and notifications, the stream receives this
        // session's closeAsync as a callback.
        this.stream = new MessageStream(
                engine.spool(), engine.deliveryLane(), this::closeAsync, engine.notifications());
    }

    /** Returns the ordered stream of agent-to-host protocol messages. */
    public MessageStream messages() {
        return stream;
    }

    /** Returns the initialization result, delivered through the user-callback boundary. */
    public CompletionStage<InitializationResult> initialization() {
        return engine.notifications().observe(engine.initialization());
    }

    /** Queues one prompt and completes after it has been written. */
    public CompletionStage<MessageId> send(UserInput input) {
        return engine.notifications().observe(engine.send(input));
    }

    /**
     * Unlike send, this returns the assigned id together with a separate stage for the write, so
     * the caller holds the id without waiting for the write to finish.
     */
    public MessageSubmission submit(UserInput input) {
        SessionEngine.Submission submission = engine.submit(input);
        return new MessageSubmission(submission.id(), submission.written(), engine.notifications());
    }

    /** Signals that no further prompts will be sent. */
    public CompletionStage<Void> completeInput() {
        return engine.notifications().observe(engine.completeInput());
    }

    public CompletionStage<Boolean> cancelQueuedMessage(MessageId id) {
        return engine.notifications().observe(engine.cancelQueuedMessage(id));
    }

    public CompletionStage<InterruptResult> interrupt() {
        return engine.notifications().observe(engine.interrupt());
    }

    public CompletionStage<Void> setPermissionMode(PermissionMode mode) {
        // Null is rejected synchronously, before the engine is touched, so a bad argument throws
        // instead of producing a failed stage; the other null checks in this class follow the same
        // pattern.
        if (mode == null) throw new NullPointerException("mode");
        // toVoid discards the engine's JSON reply, so only success or failure reaches the caller.
        return engine.notifications().observe(toVoid(engine.setPermissionMode(mode)));
    }

    public CompletionStage<PlanModeSnapshot> setPlanMode(boolean active) {
        return engine.notifications().observe(engine.setPlanMode(active));
    }

    public CompletionStage<PlanModeSnapshot> getPlanMode() {
        return engine.notifications().observe(engine.getPlanMode());
    }

    public CompletionStage<Void> setPermissionModePreservingPlan(PermissionMode mode) {
        if (mode == null) throw new NullPointerException("mode");
        return engine.notifications().observe(toVoid(engine.setPermissionModePreservingPlan(mode)));
    }

    /** Returns the SDK-side capability catalog without traversing the control transport. */
    public CompletionStage<List<CommandInfo>> commandCatalog() {
        // The catalog is read from the engine synchronously and wrapped in an already-completed
        // future, so callers get the same observed stage shape as for calls that cross the
        // transport.
        return engine.notifications().observe(
                CompletableFuture.completedFuture(engine.commandCatalog()));
    }

    /** Returns the model catalog snapshot, when available. */
    public CompletionStage<Optional<ModelCatalogSnapshot>> modelCatalogSnapshot() {
        return engine.notifications().observe(
                CompletableFuture.completedFuture(engine.modelCatalogSnapshot()));
    }

    public CompletionStage<List<CommandInfo>> reloadSkills() {
        return engine.notifications().observe(engine.reloadSkills());
    }

    public CompletionStage<Void> setProxy(ProxySettings proxy) {
        if (proxy == null) throw new NullPointerException("proxy");
        return engine.notifications().observe(toVoid(engine.setProxy(proxy)));
    }

    public CompletionStage<Void> addDirectories(List<Path> directories) {
        if (directories == null) throw new NullPointerException("directories");
        List<JsonValue> values = new ArrayList<JsonValue>();
        // Each path is sent in its toString form, so a relative path stays relative in the payload
        // and is not resolved here.
        for (Path directory : directories) values.add(JsonString.of(directory.toString()));
        return engine.notifications().observe(toVoid(engine.controlCall(
                "add_directories",
                JsonObject.builder().put("directories", JsonArray.of(values)).build())));
    }

    public CompletionStage<Void> applyFlagSettings(FlagSettings settings) {
        if (settings == null) throw new NullPointerException("settings");
        JsonObject.Builder flags = JsonObject.builder();
        // Copies each flag into a JSON boolean under settings; an empty map sends an empty
        // settings object.
        for (Map.Entry<String, Boolean> entry : settings.flags().entrySet()) {
            flags.put(entry.getKey(), JsonBoolean.of(entry.getValue().booleanValue()));
        }
        return engine.notifications().observe(toVoid(engine.controlCall(
                "apply_flag_settings",
                JsonObject.builder().put("settings", flags.build()).build())));
    }

    public CompletionStage<SessionTitle> generateSessionTitle() {
        // Delegates with an empty description, which is still sent as a description field.
        return generateSessionTitle("");
    }

    public CompletionStage<SessionTitle> generateSessionTitle(String description) {
        if (description == null) throw new NullPointerException("description");
        return engine.notifications().observe(engine.controlCall(
                "generate_session_title",
                JsonObject.builder().put("description", JsonString.of(description)).build())
                .thenApply(new Function<JsonObject, SessionTitle>() {
                    @Override
                    public SessionTitle apply(JsonObject response) {
                        // A missing or non-string title yields an empty SessionTitle rather than a
                        // failure.
                        JsonValue title = response.get("title");
                        return new SessionTitle(title != null && title.isString()
                                ? title.asString() : "");
                    }
                }));
    }

    public CompletionStage<Void> seedReadState(ReadStateSeed seed) {
        if (seed == null) throw new NullPointerException("seed");
        // All mtimes are gathered before any control call, so one unreadable file fails the whole
        // seed without sending anything.
        List<JsonObject> payloads = new ArrayList<JsonObject>();
        for (String file : seed.readFiles()) {
            Long suppliedMtime = seed.explicitMtime(file);
            long mtime;
            try {
                Path path = Paths.get(file);
                // Relative paths are resolved against the engine's working directory only for the
                // disk lookup; the payload still carries the path string exactly as the caller
                // gave it.
                if (!path.isAbsolute()) path = engine.workingDirectory().resolve(path);
                // The disk is read only when no explicit mtime was supplied for this path; for
                // example, ReadStateSeed.of("a.txt", 1000) sends mtime 1000 even if a.txt does not
                // exist.
                mtime = suppliedMtime != null ? suppliedMtime.longValue()
                        : Files.getLastModifiedTime(path).toMillis();
            } catch (IOException e) {
                // The IOException is wrapped as InvalidOptionsException in a failed stage, so the
                // error reaches the caller through the returned stage rather than being thrown.
                CompletableFuture<Void> failed = new CompletableFuture<Void>();
                failed.completeExceptionally(new InvalidOptionsException(
                        "cannot read mtime for read-state path '" + file + "'", e));
                return engine.notifications().observe(failed);
            }
            payloads.add(JsonObject.builder()
                    .put("path", JsonString.of(file))
                    .put("mtime", JsonNumber.of(mtime))
                    .build());
        }
        // Starting from a completed stage lets the loop chain uniformly; with no files the result
        // completes without any control call.
        CompletionStage<JsonObject> chain = CompletableFuture.completedFuture(JsonObject.empty());
        for (JsonObject payload : payloads) {
            // thenCompose makes the calls strictly sequential: each seed_read_state request is
            // sent only after the previous one completes, and a failure skips every later payload.
            chain = chain.thenCompose(new Function<JsonObject, CompletionStage<JsonObject>>() {
                @Override
                public CompletionStage<JsonObject> apply(JsonObject ignored) {
                    return engine.controlCall("seed_read_state", payload);
                }
            });
        }
        return engine.notifications().observe(toVoid(chain));
    }

    public CompletionStage<List<String>> supportedCommands() {
        return engine.notifications().observe(
                CompletableFuture.completedFuture(engine.supportedCommands()));
    }

    public CompletionStage<List<ModelInfo>> getAvailableModels() {
        return engine.notifications().observe(engine.getAvailableModels());
    }

    public CompletionStage<List<ModelInfo>> getAvailableModels(ModelCatalogOptions options) {
        return engine.notifications().observe(engine.getAvailableModels(options));
    }

    public CompletionStage<Boolean> backgroundTasks() {
        return backgroundTasks(null);
    }

    public CompletionStage<Boolean> backgroundTasks(String toolUseId) {
        JsonObject.Builder payload = JsonObject.builder();
        // With a null toolUseId, an empty payload is sent.
        if (toolUseId != null) payload.put("tool_use_id", JsonString.of(toolUseId));
        // The request goes through the capability-gated call, naming background_tasks_v1 as the
        // capability needed for background_tasks.
        return engine.notifications().observe(
                engine.controlCallRequiringCapability(
                        "background_tasks_v1", "background_tasks", payload.build())
                        .thenApply(new Function<JsonObject, Boolean>() {
                            @Override
                            public Boolean apply(JsonObject response) {
                                JsonValue backgrounded = response.get("backgrounded");
                                // The result is true unless the reply holds an explicit boolean
                                // false: a missing or non-boolean backgrounded gives true, while
                                // {"backgrounded": false} gives false.
                                return backgrounded == null || !backgrounded.isBoolean()
                                        || backgrounded.asBoolean();
                            }
                        }));
    }

    public CompletionStage<Void> stopTask(TaskId taskId) {
        if (taskId == null) throw new NullPointerException("taskId");
        // Uses the same background_tasks_v1 capability gate as backgroundTasks and sends the task
        // id's value as task_id.
        return engine.notifications().observe(toVoid(engine.controlCallRequiringCapability(
                "background_tasks_v1", "stop_task",
                JsonObject.builder().put("task_id", JsonString.of(taskId.value())).build())));
    }

    public CompletionStage<Void> reloadPlugins() {
        return engine.notifications().observe(toVoid(engine.controlCall(
                "reload_plugins", JsonObject.empty())));
    }

    /** Queries installed MCP server statuses and redacts status payloads before returning them. */
    public CompletionStage<List<McpServerStatus>> mcpServerStatus() {
        return engine.notifications().observe(engine.controlCall("mcp_status", JsonObject.empty())
                .thenApply(new Function<JsonObject, List<McpServerStatus>>() {
                    @Override
                    public List<McpServerStatus> apply(JsonObject response) {
                        List<McpServerStatus> statuses = new ArrayList<McpServerStatus>();
                        // arrayMember yields an empty list when servers is absent or not an array,
                        // so such a reply gives an empty result rather than an error.
                        for (JsonValue entry : arrayMember(response, "servers")) {
                            // Entries that are not objects, or that lack a string name, are
                            // skipped without error.
                            if (!entry.isObject()) continue;
                            JsonObject server = entry.asObject();
                            JsonValue name = server.get("name");
                            if (name == null || !name.isString()) continue;
                            JsonValue status = server.get("status");
                            // The name, the status and the whole server object all pass through
                            // Redaction before being returned; a missing or non-string status
                            // becomes "unknown".
                            statuses.add(McpServerStatus.of(
                                    Redaction.redact(name.asString()),
                                    Redaction.redact(status != null && status.isString()
                                            ? status.asString() : "unknown"),
                                    Redaction.redactJson(server)));
                        }
                        // The returned list is unmodifiable.
                        return Collections.unmodifiableList(statuses);
                    }
                }));
    }

    public CompletionStage<McpAuthenticationResult> beginMcpAuthentication(String serverName) {
        return beginMcpAuthentication(serverName, McpAuthenticationOptions.defaults());
    }

    public CompletionStage<McpAuthenticationResult> beginMcpAuthentication(
            String serverName, McpAuthenticationOptions options) {
        // Both arguments are checked synchronously; a blank name such as "  " throws
        // IllegalArgumentException.
        requireMcpName(serverName);
        if (options == null) throw new NullPointerException("options");
        JsonObject.Builder request = JsonObject.builder().put("serverName", JsonString.of(serverName));
        // redirectUri is sent only when the options carry one.
        if (options.redirectUri().isPresent()) {
            request.put("redirectUri", JsonString.of(options.redirectUri().get()));
        }
        return engine.notifications().observe(
                engine.controlCall("mcp_authenticate", request.build()).thenApply(response -> {
                    JsonValue requiresAction = response.get("requiresUserAction");
                    // requiresUserAction may be absent, but if present it must be a boolean; any
                    // other type fails the stage with ProtocolException.
                    if (requiresAction != null && !requiresAction.isBoolean()) {
                        throw new ProtocolException("MCP requiresUserAction must be boolean");
                    }
                    // When user action is required, a non-blank authUrl is mandatory.
                    if (requiresAction != null && requiresAction.asBoolean()) {
                        JsonValue url = response.get("authUrl");
                        if (url == null || !url.isString() || url.asString().trim().isEmpty()) {
                            throw new ProtocolException(
                                    "MCP authentication requires user action but supplied no authUrl");
                        }
                        // The URL is passed to revealControlSecret before it is returned to the
                        // caller.
                        engine.revealControlSecret(SecretValue.of(url.asString()));
                        return McpAuthenticationResult.requiresUserAction(url.asString());
                    }
                    // An absent or false requiresUserAction means authentication finished without
                    // user action.
                    return McpAuthenticationResult.completed();
                }));
    }

    public CompletionStage<Void> mcpSubmitOAuthCallbackUrl(String serverName, String callbackUrl) {
        requireMcpName(serverName);
        if (callbackUrl == null) throw new NullPointerException("callbackUrl");
        if (callbackUrl.trim().isEmpty()) throw new IllegalArgumentException("callbackUrl is empty");
        final String revealed;
        try {
            // The value later sent as callbackUrl is the string returned here, not the caller's
            // raw argument.
            revealed = engine.revealControlSecret(SecretValue.of(callbackUrl));
        } catch (SessionClosedException closed) {
            CompletableFuture<Void> failed = new CompletableFuture<Void>();
            failed.completeExceptionally(closed);
            return engine.notifications().observe(failed);
        }
        return engine.notifications().observe(toVoid(engine.controlCall(
                "mcp_oauth_callback_url",
                JsonObject.builder()
                        .put("serverName", JsonString.of(serverName))
                        .put("callbackUrl", JsonString.of(revealed))
                        .build())));
    }

    /**
     * Shared check for MCP server names: null throws NullPointerException, and empty or
     * whitespace-only names throw IllegalArgumentException.
     */
    private static void requireMcpName(String serverName) {
        if (serverName == null) throw new NullPointerException("serverName");
        if (serverName.trim().isEmpty()) throw new IllegalArgumentException("serverName is empty");
    }

    public CompletionStage<Void> rewindHistory(MessageId toMessageId) {
        if (toMessageId == null) throw new NullPointerException("toMessageId");
        // Requires the session_rewind_v1 capability and always sends scope conversation along with
        // the target message id.
        return engine.notifications().observe(engine.controlCallRequiringCapability(
                "session_rewind_v1", "rewind",
                JsonObject.builder()
                        .put("user_message_id", JsonString.of(toMessageId.value()))
                        .put("scope", JsonString.of("conversation"))
                        .build()).thenApply(new Function<JsonObject, Void>() {
                    @Override
                    public Void apply(JsonObject response) {
                        JsonValue status = response.get("status");
                        // Only an explicit string status of "rejected" fails the stage; any other
                        // status, or none, counts as success.
                        if (status != null && status.isString() && "rejected".equals(status.asString())) {
                            JsonValue error = response.get("error");
                            // Throwing CompletionException keeps the stage failing with the
                            // AlnevioException as its direct cause. The error text in the message is
                            // redacted.
                            throw new CompletionException(new AlnevioException(
                                    "REWIND_REJECTED",
                                    "rewind rejected" + (error != null && error.isString()
                                            ? ": " + Redaction.redact(error.asString()) : ""),
                                    false));
                        }
                        return null;
                    }
                }));
    }

    public CompletionStage<RewindFilesResult> rewindFiles(
            MessageId messageId, RewindFilesOptions options) {
        if (messageId == null) throw new NullPointerException("messageId");
        if (options == null) throw new NullPointerException("options");
        return engine.notifications().observe(engine.controlCall(
                "rewind_files",
                JsonObject.builder()
                        .put("user_message_id", JsonString.of(messageId.value()))
                        .put("dry_run", JsonBoolean.of(options.isDryRun()))
                        .build()).thenApply(new Function<JsonObject, RewindFilesResult>() {
                    @Override
                    public RewindFilesResult apply(JsonObject response) {
                        // Accepts both camelCase and snake_case keys, preferring camelCase; a
                        // missing or non-boolean value reads as false.
                        JsonValue can = response.get("canRewind");
                        if (can == null) can = response.get("can_rewind");
                        boolean canRewind = can != null && can.isBoolean() && can.asBoolean();
                        List<String> files = new ArrayList<String>();
                        List<JsonValue> changed = arrayMember(response, "filesChanged");
                        // Falls back to files_changed when filesChanged is absent, not an array,
                        // or empty, so an empty camelCase list beside a populated snake_case one
                        // still yields files; non-string entries are dropped.
                        if (changed.isEmpty()) changed = arrayMember(response, "files_changed");
                        for (JsonValue entry : changed) {
                            if (entry.isString()) files.add(entry.asString());
                        }
                        JsonValue error = response.get("error");
                        // A real rewind that the runtime reports as impossible fails the stage,
                        // while a dry run returns a result with canRewind false instead.
                        if (!options.isDryRun() && !canRewind) {
                            throw new CompletionException(new AlnevioException(
                                    "REWIND_FILES_FAILED",
                                    "unable to rewind files"
                                            + (error != null && error.isString()
                                            ? ": " + Redaction.redact(error.asString()) : ""),
                                    false));
                        }
                        // The result carries the raw error text; only the exception message above
                        // passes it through Redaction.
                        return RewindFilesResult.of(canRewind, files,
                                error != null && error.isString() ? error.asString() : null);
                    }
                }));
    }

    public CompletionStage<Void> flushMemory() {
        return engine.notifications().observe(engine.flushMemory());
    }

    public CompletionStage<Void> refreshMemory() {
        return engine.notifications().observe(engine.refreshMemory());
    }

    /** Closes the session without blocking the caller. */
    public CompletionStage<Void> closeAsync() {
        // The engine's close stage is routed through notifications like the other async calls.
        return engine.notifications().observe(engine.closeAsync());
    }

    /** Closes the session, blocking until shutdown finishes. */
    @Override
    public void close() {
        // Calls the engine's blocking close directly; unlike closeAsync, nothing is routed through
        // notifications.
        engine.close();
    }

    /**
     * Drops the JSON reply while keeping the stage's completion and failure.
     */
    private static CompletionStage<Void> toVoid(CompletionStage<JsonObject> stage) {
        return stage.thenApply(new Function<JsonObject, Void>() {
            @Override
            public Void apply(JsonObject ignored) {
                return null;
            }
        });
    }

    /**
     * Returns the named member's elements when it is a JSON array, or an empty list when it is
     * missing or of another type.
     */
    private static List<JsonValue> arrayMember(JsonObject object, String name) {
        JsonValue value = object.get(name);
        return value != null && value.isArray() ? value.asArray().values() : Collections.<JsonValue>emptyList();
    }
}
