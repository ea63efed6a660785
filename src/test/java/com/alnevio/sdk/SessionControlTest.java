/*
 * Checks each control request on an open session by issuing it and then reading its effect back.
 * Most tests read the effect through standInState, which runs a !state turn and parses the JSON
 * that follows "turn N: " in the reply. Each test first calls open from SessionFixture, which sets
 * the shared session and cursor fields. Every later turn and untilResult call reads from that one
 * cursor, so each turn's messages must be drained before the next turn's reply can be read. Some
 * tests also check messages that arrive inside a !catalog or !tasks turn, and the error codes
 * carried by failed stages.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.command.CommandInfo;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.message.AvailableModelsUpdateMessage;
import com.alnevio.sdk.message.BackgroundTasksChangedMessage;
import com.alnevio.sdk.message.CommandsChangedMessage;
import com.alnevio.sdk.message.PlanModeChangedMessage;
import com.alnevio.sdk.message.SdkMessage;
import com.alnevio.sdk.message.TaskUpdatedMessage;
import com.alnevio.sdk.model.ModelCatalogOptions;
import com.alnevio.sdk.model.ModelId;
import com.alnevio.sdk.model.ModelInfo;
import com.alnevio.sdk.permission.PermissionMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.alnevio.sdk.StandIn.await;
import static com.alnevio.sdk.StandIn.failure;
import static com.alnevio.sdk.StandIn.options;
import static com.alnevio.sdk.StandIn.replyJson;
import static com.alnevio.sdk.StandIn.turn;
import static com.alnevio.sdk.StandIn.untilResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G3: control requests on an open session. */
class SessionControlTest extends SessionFixture {
    /**
     * Runs a whole turn, reading the shared cursor up to the next result. If an earlier turn's
     * messages were still unread, it would stop at that earlier result and return that reply
     * instead.
     */
    private JsonObject standInState() throws Exception {
        return replyJson(turn(session, cursor, "!state"));
    }

    @Test
    void permissionModeChangesAndBypassNeedsTheSecondSwitch() throws Exception {
        open(options());
        // Without allowDangerouslySkipPermissions on the options, asking for bypass fails the
        // stage with InvalidOptionsException, while an ordinary mode such as plan is accepted and
        // shows up in the state.
        failure(InvalidOptionsException.class, session.setPermissionMode(PermissionMode.BYPASS_PERMISSIONS));
        await(session.setPermissionMode(PermissionMode.PLAN));
        assertEquals("plan", standInState().get("permission_mode").asString());
        // Bypass needs a session opened with the second switch, so this one is closed and a new
        // one opened; open replaces both the session and cursor fields.
        session.close();
        open(options().allowDangerouslySkipPermissions(true));
        await(session.setPermissionMode(PermissionMode.BYPASS_PERMISSIONS));
        assertEquals("bypassPermissions", standInState().get("permission_mode").asString());
    }

    @Test
    void planModeIsSetReadAndKeptAcrossPermissionChanges() throws Exception {
        open(options().planMode(true));
        assertTrue(await(session.getPlanMode()).active());
        // The preserving variant changes the permission mode but leaves plan mode active, as the
        // second getPlanMode shows.
        await(session.setPermissionModePreservingPlan(PermissionMode.DEFAULT));
        assertTrue(await(session.getPlanMode()).active());
        // Passing PLAN itself to the preserving variant is refused with InvalidOptionsException.
        failure(InvalidOptionsException.class, session.setPermissionModePreservingPlan(PermissionMode.PLAN));
        // setPlanMode completes with the resulting plan state, here inactive.
        assertFalse(await(session.setPlanMode(false)).active());
        await(session.send(UserInput.text("!catalog")));
        // first picks the earliest PlanModeChangedMessage read up to the result; the assertion
        // expects it active even though plan mode was just turned off.
        assertTrue(StandIn.first(PlanModeChangedMessage.class, untilResult(cursor)).planMode().active());
    }

    @Test
    void rewindHistoryGoesBackToAnEarlierPrompt() throws Exception {
        open(options());
        // send completes with the MessageId of the prompt, which later names the point to rewind
        // to; untilResult drains that turn so the next turn reads its own reply.
        MessageId first = await(session.send(UserInput.text("first")));
        untilResult(cursor);
        turn(session, cursor, "second");
        // After rewinding to the first prompt, the next reply is numbered turn 1 again, so both
        // earlier turns were dropped from the conversation.
        await(session.rewindHistory(first));
        assertEquals("turn 1: echo: again", turn(session, cursor, "again"));
        // A second rewind to the same id is rejected with code REWIND_REJECTED.
        AlnevioException rejected = failure(AlnevioException.class, session.rewindHistory(first));
        assertEquals("REWIND_REJECTED", rejected.getCode());
    }

    @Test
    void rewindFilesReportsAndRefuses() throws Exception {
        open(options());
        MessageId first = await(session.send(UserInput.text("edit")));
        untilResult(cursor);
        // The seeded a.txt is the one file the dry run then lists in filesChanged.
        await(session.seedReadState(ReadStateSeed.of("a.txt", 5L)));
        RewindFilesResult dryRun = await(session.rewindFiles(first, RewindFilesOptions.dryRun()));
        assertTrue(dryRun.canRewind());
        assertEquals(Collections.singletonList("a.txt"), dryRun.filesChanged());
        MessageId unknown = MessageId.of("msg_unknown");
        // For an id the CLI does not know, a dry run still completes normally with canRewind
        // false, while a real rewind with default options fails the stage with
        // REWIND_FILES_FAILED.
        assertFalse(await(session.rewindFiles(unknown, RewindFilesOptions.dryRun())).canRewind());
        AlnevioException failed = failure(AlnevioException.class,
                session.rewindFiles(unknown, RewindFilesOptions.defaults()));
        assertEquals("REWIND_FILES_FAILED", failed.getCode());
    }

    @Test
    void seedReadStateSendsEachFileWithItsMtime(@TempDir Path dir) throws Exception {
        open(options().workingDirectory(dir));
        // Writes one byte so the file exists with a real modification time to compare against.
        Path read = Files.write(dir.resolve("read.txt"), new byte[] {1});
        long mtime = Files.getLastModifiedTime(read).toMillis();
        // Both the relative name and the absolute path of the same file are accepted; the relative
        // one resolves against the workingDirectory given at open.
        await(session.seedReadState(new ReadStateSeed(Arrays.asList("read.txt", read.toString()))));
        // A batch that names a missing file fails as a whole; the size check below finds only the
        // two entries from the first call, so none of this batch was recorded.
        failure(InvalidOptionsException.class,
                session.seedReadState(new ReadStateSeed(Arrays.asList("read.txt", "missing.txt"))));
        // Keys are the strings as sent, so the one file appears twice, each time with the
        // millisecond mtime read above.
        JsonObject seeded = standInState().get("read_state").asObject();
        assertEquals(2, seeded.size());
        assertEquals(mtime, seeded.get("read.txt").asNumber().longValue());
        assertEquals(mtime, seeded.get(read.toString()).asNumber().longValue());
    }

    @Test
    void directoriesAndFlagsReachTheCli() throws Exception {
        open(options());
        // The paths arrive in order and as given, absolute or relative, as the directories array
        // below shows.
        await(session.addDirectories(Arrays.asList(Paths.get("/srv/data"), Paths.get("docs"))));
        // A LinkedHashMap keeps insertion order, which the exact JSON string compared below
        // depends on.
        Map<String, Boolean> flags = new LinkedHashMap<>();
        flags.put("autoCompact", true);
        flags.put("telemetry", false);
        await(session.applyFlagSettings(new FlagSettings(flags)));
        JsonObject state = standInState();
        assertEquals("[\"/srv/data\",\"docs\"]", state.get("directories").toJson());
        assertEquals("{\"autoCompact\":true,\"telemetry\":false}", state.get("flags").toJson());
    }

    @Test
    void proxyIsSetAtStartupAndChangedLater() throws Exception {
        // The proxy given at startup is visible in the CLI process environment as HTTPS_PROXY,
        // read back with the !env prompt.
        open(options().proxyEnvironment(Collections.singletonMap(
                "HTTPS_PROXY", SecretValue.of("http://proxy.internal:3128"))));
        assertEquals("http://proxy.internal:3128",
                replyJson(turn(session, cursor, "!env HTTPS_PROXY")).get("HTTPS_PROXY").asString());
        await(session.setProxy(ProxySettings.of(SecretValue.of("http://other.internal:8080"))));
        assertEquals("http://other.internal:8080", standInState().get("proxy").asString());
        // ProxySettings.none() clears the proxy, which the state reports as a JSON null.
        await(session.setProxy(ProxySettings.none()));
        assertTrue(standInState().get("proxy").isNull());
    }

    @Test
    void sessionTitleIsGeneratedFromTheDescription() throws Exception {
        open(options());
        assertEquals("Title: Fix the login page", await(session.generateSessionTitle("Fix the login page")).value());
    }

    @Test
    void backgroundTasksAreMovedStoppedAndReported() throws Exception {
        open(options());
        // backgroundTasks with a tool use id completes true, and the id appears later in the
        // backgrounded list.
        assertTrue(await(session.backgroundTasks("toolu_3")));
        await(session.send(UserInput.text("!tasks")));
        // The !tasks turn must contain both a TaskUpdatedMessage and a
        // BackgroundTasksChangedMessage; first throws AssertionError if either one is missing.
        List<SdkMessage> messages = untilResult(cursor);
        StandIn.first(TaskUpdatedMessage.class, messages);
        StandIn.first(BackgroundTasksChangedMessage.class, messages);
        await(session.stopTask(TaskId.of("task_9")));
        JsonObject state = standInState();
        assertEquals("[\"toolu_3\"]", state.get("backgrounded").toJson());
        assertEquals("[\"task_9\"]", state.get("stopped_tasks").toJson());
    }

    @Test
    void commandCatalogIsSeededReloadedAndReplaced() throws Exception {
        open(options());
        // The catalog present at open has two commands. commandCatalog lists full CommandInfo
        // entries in the same order, so index 1 is review.
        assertEquals(Arrays.asList("help", "review"), await(session.supportedCommands()));
        CommandInfo review = await(session.commandCatalog()).get(1);
        assertEquals("[path]", review.argumentHint().get());
        // reloadSkills completes with the new catalog, which now has summarize third.
        List<CommandInfo> reloaded = await(session.reloadSkills());
        assertEquals("summarize", reloaded.get(2).name());
        await(session.reloadPlugins());
        await(session.send(UserInput.text("!catalog")));
        // After reloadPlugins, the !catalog turn carries a CommandsChangedMessage with three
        // commands, and supportedCommands then lists all three names.
        assertEquals(3, StandIn.first(CommandsChangedMessage.class, untilResult(cursor)).commands().size());
        assertEquals(Arrays.asList("help", "review", "summarize"), await(session.supportedCommands()));
    }

    @Test
    void modelCatalogIsFetchedAndFollowsUpdates() throws Exception {
        open(options());
        List<ModelInfo> models = await(session.getAvailableModels(ModelCatalogOptions.defaults()));
        assertEquals(ModelId.of("alnevio-large"), models.get(0).modelId());
        assertEquals("Alnevio Small", models.get(1).displayName().get());
        // The snapshot starts from the fetched catalog, with alnevio-large as the current model.
        assertEquals(ModelId.of("alnevio-large"), await(session.modelCatalogSnapshot()).get().currentModel().get());
        await(session.send(UserInput.text("!catalog")));
        AvailableModelsUpdateMessage update =
                StandIn.first(AvailableModelsUpdateMessage.class, untilResult(cursor));
        assertEquals(ModelId.of("alnevio-small"), update.catalog().currentModel().get());
        // The AvailableModelsUpdateMessage from the !catalog turn switches the current model, and
        // the snapshot follows it once that turn has been read.
        assertEquals(ModelId.of("alnevio-small"), await(session.modelCatalogSnapshot()).get().currentModel().get());
    }

    @Test
    void anUnsupportedReplyDowngradesTheCapability() throws Exception {
        // The environment entry makes the CLI reject the background_tasks control method, as the
        // first failure's message shows.
        open(options().environment(Collections.singletonMap("STUB_REFUSE", "background_tasks")));
        UnsupportedCliCapabilityException refused =
                failure(UnsupportedCliCapabilityException.class, session.backgroundTasks());
        assertTrue(refused.getMessage().contains("rejected the control method"));
        // The second call fails locally with state UNSUPPORTED, so one rejection by the CLI marks
        // the capability unsupported for the rest of the session.
        UnsupportedCliCapabilityException local =
                failure(UnsupportedCliCapabilityException.class, session.backgroundTasks());
        assertEquals(CapabilityState.UNSUPPORTED, local.capabilityState());
        assertTrue(local.getMessage().contains("does not support"));
    }
}
