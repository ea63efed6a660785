/*
 * Immutable catalog entry with typed id, names and enabled flag, kept alongside a raw JSON value.
 * The of factory requires a model id and substitutes an empty JSON object for a null raw value, so
 * raw() never returns null. source(), outerProvider() and descriptionEn() read optional string
 * fields out of that raw JSON on each call.
 */
package com.alnevio.sdk.model;

import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

import java.util.Optional;

/** Model catalog entry with its raw JSON. */
public final class ModelInfo {
    private final ModelId modelId;
    private final String displayName;
    private final String description;
    private final boolean enabled;
    private final JsonValue raw;

    private ModelInfo(ModelId modelId, String displayName, String description, boolean enabled, JsonValue raw) {
        this.modelId = modelId;
        this.displayName = displayName;
        this.description = description;
        this.enabled = enabled;
        this.raw = raw;
    }

    public static ModelInfo of(ModelId modelId, String displayName, String description, boolean enabled, JsonValue raw) {
        if (modelId == null) {
            throw new NullPointerException("modelId");
        }
        // The null-to-empty substitution here is what lets the raw-field readers call
        // raw.isObject() without a null check.
        return new ModelInfo(modelId, displayName, description, enabled, raw == null ? JsonObject.empty() : raw);
    }

    public ModelId modelId() {
        return modelId;
    }

    public Optional<String> displayName() {
        return Optional.ofNullable(displayName);
    }

    public Optional<String> description() {
        return Optional.ofNullable(description);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public JsonValue raw() {
        return raw;
    }

    public Optional<String> source() {
        // Returns empty when raw is not an object, when get yields null, or when the value is not
        // a string. For example, a numeric "source" gives Optional.empty().
        JsonValue value = raw.isObject() ? raw.asObject().get("source") : null;
        return value != null && value.isString() ? Optional.of(value.asString()) : Optional.empty();
    }

    public Optional<String> outerProvider() {
        JsonValue value = raw.isObject() ? raw.asObject().get("outerProvider") : null;
        return value != null && value.isString() ? Optional.of(value.asString()) : Optional.empty();
    }

    public Optional<String> descriptionEn() {
        JsonValue value = raw.isObject() ? raw.asObject().get("descriptionEn") : null;
        return value != null && value.isString() ? Optional.of(value.asString()) : Optional.empty();
    }

    @Override
    public String toString() {
        // Prints only the id's value and the enabled flag, leaving out the names and the raw JSON.
        return "ModelInfo{modelId=" + modelId.value() + ", enabled=" + enabled + '}';
    }
}
