/*
 * Parses a can_use_tool request body into tool name, input object and offered options, tolerating
 * malformed fields instead of failing. fromWire is the only way to build one: it keeps the
 * original body for raw(), turns a missing name into the empty string and a missing or non-object
 * input into an empty object, and gathers the options into an unmodifiable list.
 */
package com.alnevio.sdk.permission;

import com.alnevio.sdk.internal.protocol.WireCodec;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The CLI asks whether a tool may run: {@code tool_name}, its {@code input} and, optionally, the
 * approval {@code options} the host may pick from.
 */
public final class ToolPermissionRequest {
    private final JsonObject raw;
    private final String toolName;
    private final JsonObject input;
    private final List<PermissionOption> options;

    private ToolPermissionRequest(JsonObject raw, String toolName, JsonObject input,
                                  List<PermissionOption> options) {
        this.raw = raw;
        this.toolName = toolName;
        this.input = input;
        this.options = Collections.unmodifiableList(options);
    }

    /** Reads a {@code can_use_tool} request body; missing fields read as empty. */
    public static ToolPermissionRequest fromWire(JsonObject request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        List<PermissionOption> options = new ArrayList<PermissionOption>();
        JsonValue offered = request.get("options");
        // A missing or non-array options field leaves the list empty rather than failing.
        if (offered != null && offered.isArray()) {
            for (JsonValue entry : offered.asArray().values()) {
                // Non-object entries are skipped without error, so an options array [1, {...}]
                // yields one option.
                if (!entry.isObject()) {
                    continue;
                }
                JsonValue outcome = entry.asObject().get("outcome");
                JsonValue allowed = entry.asObject().get("allowed");
                // An outcome that is absent or not a string becomes null; allowed is true only
                // when the field is the boolean true, so "allowed": "yes" reads as false.
                options.add(new PermissionOption(
                        outcome != null && outcome.isString() ? outcome.asString() : null,
                        allowed != null && allowed.isBoolean() && allowed.asBoolean()));
            }
        }
        JsonValue input = request.get("input");
        String toolName = WireCodec.optString(request, "tool_name");
        return new ToolPermissionRequest(request, toolName != null ? toolName : "",
                input != null && input.isObject() ? input.asObject() : JsonObject.empty(), options);
    }

    /** The whole request body as the CLI sent it. */
    public JsonObject raw() {
        return raw;
    }

    public String toolName() {
        return toolName;
    }

    public JsonObject input() {
        return input;
    }

    /** The approval options offered; an allow must pick an allowed one when any are listed. */
    public List<PermissionOption> options() {
        return options;
    }
}
