/*
 * Immutable request with a server name, a message, a requested schema and the raw value. The
 * factory rejects a null server name, turns a null message into an empty string, and turns a null
 * schema or raw value into an empty JSON object, so none of the getters return null. toString
 * shows only the server name.
 */
package com.alnevio.sdk.mcp;

import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

public final class ElicitationRequest {
    private final String serverName, message;
    private final JsonValue requestedSchema, raw;
    private ElicitationRequest(String serverName, String message, JsonValue requestedSchema, JsonValue raw) {
        this.serverName = serverName; this.message = message; this.requestedSchema = requestedSchema; this.raw = raw;
    }

    public static ElicitationRequest of(String serverName, String message, JsonValue requestedSchema, JsonValue raw) {
        if (serverName == null) throw new NullPointerException("serverName");
        return new ElicitationRequest(serverName, message == null ? "" : message,
                requestedSchema == null ? JsonObject.empty() : requestedSchema,
                raw == null ? JsonObject.empty() : raw);
    }

    public String serverName() { return serverName; }
    public String message() { return message; }
    public JsonValue requestedSchema() { return requestedSchema; }
    public JsonValue raw() { return raw; }
    @Override public String toString() { return "ElicitationRequest{serverName=" + serverName + '}'; }
}
