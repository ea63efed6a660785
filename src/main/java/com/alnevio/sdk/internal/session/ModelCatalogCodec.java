package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.model.ModelId;
import com.alnevio.sdk.model.ModelInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decodes the {@code models} array of a model discovery response. Only {@code value} is
 * mandatory; a missing or non-string {@code displayName} or {@code description} becomes
 * {@code null}. The codec is a pure JSON transform.
 */
final class ModelCatalogCodec {

    private ModelCatalogCodec() {
    }

    static List<ModelInfo> parseResponse(JsonObject payload) {
        JsonValue models = payload.get("models");
        // A missing or non-array models field gives an empty list instead of failing.
        return models != null && models.isArray() ? parseEntries(models) : Collections.<ModelInfo>emptyList();
    }

    /** Skips entries that are not objects or lack a string {@code value}. */
    private static List<ModelInfo> parseEntries(JsonValue models) {
        List<ModelInfo> parsed = new ArrayList<ModelInfo>();
        for (JsonValue entry : models.asArray().values()) {
            if (!entry.isObject()) {
                continue;
            }
            JsonObject model = entry.asObject();
            JsonValue value = model.get("value");
            if (value == null || !value.isString()) {
                continue;
            }
            JsonValue displayName = model.get("displayName");
            JsonValue description = model.get("description");
            // isEnabled is true only when it is a boolean true; when it is missing or of another
            // type it counts as false.
            JsonValue enabled = model.get("isEnabled");
            parsed.add(ModelInfo.of(
                    ModelId.of(value.asString()),
                    displayName != null && displayName.isString() ? displayName.asString() : null,
                    description != null && description.isString() ? description.asString() : null,
                    enabled != null && enabled.isBoolean() && enabled.asBoolean(),
                    model));
        }
        // Unmodifiable, so callers cannot change the parsed catalog.
        return Collections.unmodifiableList(parsed);
    }
}
