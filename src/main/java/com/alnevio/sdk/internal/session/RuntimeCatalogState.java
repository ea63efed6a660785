/*
 * Holds the command list and the model snapshot, guarded by this object's monitor. seed parses
 * both from a payload, while commands(List) and models(ModelCatalogSnapshot) replace them and set
 * a pushed flag that makes every later seed skip that catalog.
 */
package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.command.CommandInfo;
import com.alnevio.sdk.internal.protocol.WireCodec;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.model.ModelCatalogSnapshot;
import com.alnevio.sdk.model.ModelId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The session's capability catalogs: the command catalog and the model
 * catalog. Both can be seeded from a payload; once a catalog has been
 * pushed, seeding no longer overwrites it.
 */
final class RuntimeCatalogState {
    private List<CommandInfo> commands = Collections.emptyList();
    private ModelCatalogSnapshot models;
    /**
     * These flags are never cleared, so a push always outranks any later seed.
     */
    private boolean commandsPushed;
    private boolean modelsPushed;

    synchronized void seed(JsonObject payload) {
        // Without a push, each seed rebuilds the list, so a payload with no commands array resets
        // it to empty.
        if (!commandsPushed) {
            List<CommandInfo> parsed = new ArrayList<CommandInfo>();
            JsonValue entries = payload.get("commands");
            if (entries != null && entries.isArray()) {
                for (JsonValue entry : entries.asArray().values()) {
                    // From ["a", {"name":"b"}, 5], this loop keeps a with null details and b with
                    // its object; the number is skipped.
                    if (entry.isString()) {
                        parsed.add(CommandInfo.of(entry.asString(), null));
                    } else if (entry.isObject() && WireCodec.optString(entry.asObject(), "name") != null) {
                        parsed.add(CommandInfo.of(WireCodec.optString(entry.asObject(), "name"), entry.asObject()));
                    }
                }
            }
            this.commands = Collections.unmodifiableList(parsed);
        }
        JsonValue entries = payload.get("models");
        // Unlike commands, models keep their previous snapshot when the payload has no models
        // array; a missing currentModel gives a null current model.
        if (!modelsPushed && entries != null && entries.isArray()) {
            String current = WireCodec.optString(payload, "currentModel");
            this.models = new ModelCatalogSnapshot(
                    ModelCatalogCodec.parseResponse(payload), current == null ? null : ModelId.of(current));
        }
    }

    synchronized void commands(List<CommandInfo> next) {
        // The pushed list is stored as given, without copying.
        this.commands = next;
        this.commandsPushed = true;
    }

    synchronized void models(ModelCatalogSnapshot next) {
        this.models = next;
        this.modelsPushed = true;
    }

    synchronized List<CommandInfo> commands() {
        return commands;
    }

    /**
     * This stays empty until a seed sees a models array or a snapshot is pushed.
     */
    synchronized Optional<ModelCatalogSnapshot> models() {
        return Optional.ofNullable(models);
    }

    synchronized List<String> names() {
        List<String> result = new ArrayList<String>();
        for (CommandInfo command : commands) {
            result.add(command.name());
        }
        return Collections.unmodifiableList(result);
    }
}
