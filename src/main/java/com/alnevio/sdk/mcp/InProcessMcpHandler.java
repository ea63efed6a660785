package com.alnevio.sdk.mcp;

import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.permission.CancellationToken;

import java.util.concurrent.CompletionStage;

/** Handles raw MCP JSON-RPC messages for an in-process server. */
@FunctionalInterface
public interface InProcessMcpHandler {
    CompletionStage<JsonValue> handle(JsonValue message) throws Exception;

    /**
     * The default ignores the token; override it to react to cancellation.
     */
    default CompletionStage<JsonValue> handle(JsonValue message, CancellationToken cancellation) throws Exception {
        return handle(message);
    }

    /**
     * Returns the handler for one MCP connection; by default this same handler.
     */
    default InProcessMcpHandler newConnection() {
        // Returning this shares one handler, with any state it holds, across all connections.
        return this;
    }
}
