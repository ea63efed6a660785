/*
 * Builds a JSON string whose top-level mcpServers object maps each server's name to its encoded
 * entry. encode walks the list, encodeServer writes only the fields that are present or non-empty,
 * and encodeMap merges plain and secret maps, revealing each secret through the materializer while
 * encoding.
 */
package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.SecretValue;
import com.alnevio.sdk.internal.runtime.SecretMaterializer;
import com.alnevio.sdk.json.JsonArray;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.mcp.McpServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes declarative MCP server configuration into a {@code mcpServers} JSON string. Secret
 * values are revealed through the supplied {@link SecretMaterializer}.
 */
public final class McpConfigCodec {

    private McpConfigCodec() {
    }

    public static String encode(List<McpServerConfig> servers, SecretMaterializer secrets) {
        JsonObject.Builder byName = JsonObject.builder();
        for (McpServerConfig server : servers) {
            // The check runs per server, so a null materializer is accepted as long as no server
            // reports secrets.
            if (secrets == null && server.hasSecrets()) {
                throw new IllegalArgumentException("secrets is required when MCP servers contain secret values");
            }
            byName.put(server.name(), encodeServer(server, secrets));
        }
        return JsonObject.builder().put("mcpServers", byName.build()).build().toJson();
    }

    private static JsonObject encodeServer(McpServerConfig server, SecretMaterializer secrets) {
        JsonObject.Builder entry = JsonObject.builder();
        entry.put("type", JsonString.of(server.type()));
        if (server.command().isPresent()) {
            entry.put("command", JsonString.of(server.command().get()));
        }
        if (!server.args().isEmpty()) {
            List<JsonValue> args = new ArrayList<JsonValue>(server.args().size());
            for (String arg : server.args()) {
                args.add(JsonString.of(arg));
            }
            entry.put("args", JsonArray.of(args));
        }
        // The env object is written when either map has entries and is omitted entirely when both
        // are empty.
        if (!server.env().isEmpty() || !server.secretEnv().isEmpty()) {
            entry.put("env", encodeMap(server.env(), server.secretEnv(), false, secrets));
        }
        if (server.url().isPresent()) {
            entry.put("url", JsonString.of(server.url().get()));
        }
        if (!server.headers().isEmpty() || !server.secretHeaders().isEmpty()) {
            entry.put("headers", encodeMap(server.headers(), server.secretHeaders(), true, secrets));
        }
        return entry.build();
    }

    /** Merges plain and secret entries; headers are case-insensitive, environment names are exact. */
    private static JsonObject encodeMap(
            Map<String, String> plain,
            Map<String, SecretValue> hidden,
            boolean caseInsensitive,
            SecretMaterializer secrets) {
        // With the case-insensitive TreeMap, a secret "authorization" header replaces the value of
        // a plain "Authorization" while keeping the first spelling, and output is sorted.
        // Environment names keep insertion order, plain entries first.
        Map<String, String> values = caseInsensitive
                ? new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
                : new LinkedHashMap<String, String>();
        values.putAll(plain);
        for (Map.Entry<String, SecretValue> entry : hidden.entrySet()) {
            // Secrets are applied after the plain entries, so a secret wins over a plain entry
            // with the same key. The materializer must be non-null whenever this map is non-empty.
            values.put(entry.getKey(), secrets.revealMcpSecret(entry.getValue()));
        }
        JsonObject.Builder builder = JsonObject.builder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.put(entry.getKey(), JsonString.of(entry.getValue()));
        }
        return builder.build();
    }
}
