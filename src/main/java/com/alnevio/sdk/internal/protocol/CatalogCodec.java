/*
 * Decodes command, model and plan-mode payloads from control frames into SDK snapshot types. A
 * required field that is missing or has the wrong JSON type throws ProtocolException. Optional
 * string fields go through optionalString, which accepts an absent field but rejects any
 * non-string value. Command names and model ids are read with WireCodec.optString.
 */
package com.alnevio.sdk.internal.protocol;

import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.command.CommandInfo;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.model.ModelCatalogSnapshot;
import com.alnevio.sdk.model.ModelId;
import com.alnevio.sdk.model.ModelInfo;
import com.alnevio.sdk.plan.PlanModeSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Catalog/snapshot control payload decoders. */
public final class CatalogCodec {

    private CatalogCodec() {
    }

    /** Command list: string or object entries are tolerated. */
    public static List<CommandInfo> commands(JsonObject payload, String field) {
        // A missing field or a non-array value fails the whole catalog, while an empty array
        // yields an empty list.
        JsonValue values = payload.get(field);
        if (values == null || !values.isArray()) {
            throw new ProtocolException("catalog requires " + field + " array");
        }
        List<CommandInfo> result = new ArrayList<>();
        for (JsonValue value : values.asArray().values()) {
            if (value.isString()) {
                result.add(CommandInfo.of(value.asString(), null));
            } else if (value.isObject() && WireCodec.optString(value.asObject(), "name") != null) {
                JsonObject obj = value.asObject();
                // These two calls keep no result. They throw only if description or argumentHint
                // is present and is not a string. The whole object is then passed to CommandInfo.
                optionalString(obj, "description");
                optionalString(obj, "argumentHint");
                result.add(CommandInfo.of(WireCodec.optString(obj, "name"), obj));
            } else {
                throw new ProtocolException("command catalog entry requires name");
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static ModelCatalogSnapshot models(JsonObject payload, boolean requireCurrent) {
        JsonValue values = payload.get("models");
        if (values == null || !values.isArray()) {
            throw new ProtocolException("catalog requires models array");
        }
        String current = optionalString(payload, "currentModel");
        // With requireCurrent set, a missing currentModel is an error; otherwise it is allowed and
        // the snapshot's current model is null.
        if (requireCurrent && current == null) {
            throw new ProtocolException("model update requires currentModel");
        }
        List<ModelInfo> result = new ArrayList<>();
        for (JsonValue value : values.asArray().values()) {
            if (!value.isObject()) {
                throw new ProtocolException("model catalog entry requires object");
            }
            JsonObject obj = value.asObject();
            // The model id is read from the "value" key, and an entry without it fails the
            // catalog.
            String id = WireCodec.optString(obj, "value");
            if (id == null) {
                throw new ProtocolException("model catalog entry requires value");
            }
            JsonValue enabled = obj.get("isEnabled");
            if (enabled != null && !enabled.isBoolean()) {
                throw new ProtocolException("isEnabled requires boolean");
            }
            // isEnabled defaults to false when absent, so {"value":"m1"} yields a disabled model.
            result.add(ModelInfo.of(ModelId.of(id), optionalString(obj, "displayName"),
                    optionalString(obj, "description"), enabled != null && enabled.asBoolean(), obj));
        }
        return new ModelCatalogSnapshot(result, current == null ? null : ModelId.of(current));
    }

    /**
     * Returns null for an absent key but throws for a present non-string one, such as
     * "description": 5.
     */
    private static String optionalString(JsonObject obj, String key) {
        JsonValue v = obj.get(key);
        if (v != null && !v.isString()) {
            throw new ProtocolException("catalog " + key + " requires string");
        }
        return v == null ? null : v.asString();
    }

    /**
     * Only plan_mode.active is read; any other keys inside plan_mode are ignored.
     */
    public static PlanModeSnapshot plan(JsonObject payload) {
        JsonValue v = payload.get("plan_mode");
        if (v == null || !v.isObject()) {
            throw new ProtocolException("plan_mode requires object");
        }
        JsonValue active = v.asObject().get("active");
        if (active == null || !active.isBoolean()) {
            throw new ProtocolException("plan_mode.active requires boolean");
        }
        return PlanModeSnapshot.of(active.asBoolean());
    }
}
