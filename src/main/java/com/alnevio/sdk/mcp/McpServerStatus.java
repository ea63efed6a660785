package com.alnevio.sdk.mcp;

import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

/**
 * Status of one configured MCP server: the server {@link #name()}, a {@link #status()} string,
 * and the status entry verbatim via {@link #raw()}.
 */
public final class McpServerStatus {

    private final String name;
    private final String status;
    private final JsonValue raw;

    private McpServerStatus(String name, String status, JsonValue raw) {
        this.name = name;
        this.status = status;
        this.raw = raw;
    }

    /**
     * Creates a status with the fields.
     *
     * @throws NullPointerException if {@code name} or {@code status} is {@code null}
     */
    public static McpServerStatus of(String name, String status, JsonValue raw) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (status == null) {
            throw new NullPointerException("status");
        }
        // The status string is not checked against any fixed set of values. A null raw becomes an
        // empty object, so raw() never returns null.
        return new McpServerStatus(name, status, raw == null ? JsonObject.empty() : raw);
    }

    /** The MCP server name. */
    public String name() {
        return name;
    }

    /** The reported status. */
    public String status() {
        return status;
    }

    /** The server status entry verbatim; an empty object if none was given. */
    public JsonValue raw() {
        return raw;
    }

    @Override
    public String toString() {
        // Omits raw, which holds the server entry verbatim.
        return "McpServerStatus{name=" + name + ", status=" + status + '}';
    }
}
