/*
 * Immutable description of one MCP server of kind stdio, sse, http or sdk. There is one static
 * factory per kind, and each with* method returns a new instance. All list and map fields are
 * non-null: factories fill unused ones with empty collections. The with* methods copy the current
 * map into a LinkedHashMap, add the entry and wrap the result as unmodifiable, so insertion order
 * is kept and earlier instances stay unchanged. Env methods apply only to stdio and header methods
 * only to sse or http; otherwise they throw IllegalStateException.
 */
package com.alnevio.sdk.mcp;

import com.alnevio.sdk.SecretValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Configuration for one MCP server.
 *
 * <p>{@link #withSecretEnv} and {@link #withSecretHeader} keep credential values in a
 * {@link SecretValue}; {@link #toString()} shows only the name and type.
 */
public final class McpServerConfig {

    private final String name;
    /**
     * Set only by the factories, and read by the with* guards and toString.
     */
    private final String type;        // stdio | sse | http | sdk

    // stdio
    private final String command;
    /**
     * The stdio factory stores an unmodifiable copy of the caller's list, so later changes to that
     * list do not show here.
     */
    private final List<String> args;
    private final Map<String, String> env;
    private final Map<String, SecretValue> secretEnv;

    // sse / http
    private final String url;
    private final Map<String, String> headers;
    private final Map<String, SecretValue> secretHeaders;

    // in-process
    private final InProcessMcpHandler handler;

    /**
     * Does no checks of its own: each factory and with* method passes non-null collections.
     */
    private McpServerConfig(String name, String type,
                            String command, List<String> args, Map<String, String> env,
                            Map<String, SecretValue> secretEnv,
                            String url, Map<String, String> headers,
                            Map<String, SecretValue> secretHeaders,
                            InProcessMcpHandler handler) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.args = args;
        this.env = env;
        this.secretEnv = secretEnv;
        this.url = url;
        this.headers = headers;
        this.secretHeaders = secretHeaders;
        this.handler = handler;
    }

    /** A local stdio MCP server. */
    public static McpServerConfig stdio(String name, String command, List<String> args) {
        requireName(name);
        if (command == null) {
            throw new NullPointerException("command");
        }
        // A null args becomes an empty list; env and header maps start empty and are filled
        // through with* calls.
        return new McpServerConfig(name, "stdio", command,
                args == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<String>(args)),
                Collections.emptyMap(), Collections.emptyMap(),
                null, Collections.emptyMap(), Collections.emptyMap(), null);
    }

    /** A remote SSE MCP server. */
    public static McpServerConfig sse(String name, String url) {
        return remote(name, "sse", url);
    }

    /** A remote HTTP MCP server. */
    public static McpServerConfig http(String name, String url) {
        return remote(name, "http", url);
    }

    /**
     * An in-process ({@code sdk}) MCP server whose raw MCP JSON-RPC messages are answered by the
     * given handler.
     */
    public static McpServerConfig inProcess(String name, InProcessMcpHandler handler) {
        requireName(name);
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        // Carries only the handler; command and url stay null, so command() and url() are empty.
        return new McpServerConfig(name, "sdk", null, Collections.emptyList(),
                Collections.emptyMap(), Collections.emptyMap(), null,
                Collections.emptyMap(), Collections.emptyMap(), handler);
    }

    private static McpServerConfig remote(String name, String type, String url) {
        requireName(name);
        if (url == null) {
            throw new NullPointerException("url");
        }
        // sse and http share this shape and differ only in the type string.
        return new McpServerConfig(name, type, null, Collections.emptyList(),
                Collections.emptyMap(), Collections.emptyMap(),
                url, Collections.emptyMap(), Collections.emptyMap(), null);
    }

    private static void requireName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        // Only null and the empty string are rejected; a whitespace-only name passes.
        if (name.isEmpty()) throw new IllegalArgumentException("name must not be empty");
    }

    /** Returns a copy with an environment variable added (stdio). */
    public McpServerConfig withEnv(String envName, String value) {
        // The kind check runs before the null checks, so on a config that is not stdio even null
        // arguments give IllegalStateException; the header methods follow the same order.
        requireStdio("env");
        // put replaces an existing name in place, and names match case-sensitively, unlike
        // headers.
        Map<String, String> m = new LinkedHashMap<String, String>(env);
        m.put(require(envName, "envName"), require(value, "value"));
        return new McpServerConfig(name, type, command, args, Collections.unmodifiableMap(m),
                secretEnv, url, headers, secretHeaders, handler);
    }

    /** Returns a copy with a secret environment variable added (stdio). */
    public McpServerConfig withSecretEnv(String envName, SecretValue value) {
        requireStdio("secretEnv");
        Map<String, SecretValue> m = new LinkedHashMap<String, SecretValue>(secretEnv);
        m.put(require(envName, "envName"), require(value, "value"));
        return new McpServerConfig(name, type, command, args, env, Collections.unmodifiableMap(m),
                url, headers, secretHeaders, handler);
    }

    /** Returns a copy with an HTTP header added (sse/http). */
    public McpServerConfig withHeader(String headerName, String value) {
        requireRemote("headers");
        return new McpServerConfig(name, type, command, args, env, secretEnv, url,
                updatedHeaders(headers, headerName, value), secretHeaders, handler);
    }

    /** Returns a copy with a secret HTTP header added (sse/http). */
    public McpServerConfig withSecretHeader(String headerName, SecretValue value) {
        requireRemote("secretHeaders");
        return new McpServerConfig(name, type, command, args, env, secretEnv, url, headers,
                updatedHeaders(secretHeaders, headerName, value), handler);
    }

    /**
     * HTTP header names are case-insensitive: replacing an existing header keeps the spelling
     * of the existing key.
     */
    private static <T> Map<String, T> updatedHeaders(Map<String, T> current, String headerName,
                                                     T value) {
        require(headerName, "headerName");
        require(value, "value");
        String key = headerName;
        // Example: with {Authorization: a}, adding authorization b yields {Authorization: b},
        // keeping the old spelling and position. Matching covers only the one map passed in, plain
        // or secret.
        for (String existing : current.keySet()) {
            if (existing.equalsIgnoreCase(headerName)) {
                key = existing;
                break;
            }
        }
        Map<String, T> updated = new LinkedHashMap<String, T>(current);
        updated.put(key, value);
        return Collections.unmodifiableMap(updated);
    }

    private void requireStdio(String what) {
        if (!"stdio".equals(type)) {
            throw new IllegalStateException(what + " applies to stdio servers only");
        }
    }

    private void requireRemote(String what) {
        if (!"sse".equals(type) && !"http".equals(type)) {
            throw new IllegalStateException(what + " applies to sse/http servers only");
        }
    }

    /**
     * Returns its argument so checks can sit inline in put calls; the exception message is the
     * argument name.
     */
    private static <T> T require(T value, String what) {
        if (value == null) {
            throw new NullPointerException(what);
        }
        return value;
    }

    public String name() { return name; }
    public String type() { return type; }
    public Optional<String> command() { return Optional.ofNullable(command); }
    /**
     * The getters return the stored unmodifiable collections directly.
     */
    public List<String> args() { return args; }
    public Map<String, String> env() { return env; }
    public Map<String, SecretValue> secretEnv() { return secretEnv; }
    public Optional<String> url() { return Optional.ofNullable(url); }
    public Map<String, String> headers() { return headers; }
    public Map<String, SecretValue> secretHeaders() { return secretHeaders; }

    /** @return the handler, or empty if this is not an in-process ({@code sdk}) server */
    public Optional<InProcessMcpHandler> inProcessHandler() { return Optional.ofNullable(handler); }

    public boolean hasSecrets() {
        // Only the two secret maps count here; plain env and header values do not.
        return !secretEnv.isEmpty() || !secretHeaders.isEmpty();
    }

    @Override
    public String toString() {
        return "McpServerConfig{name=" + name + ", type=" + type + '}';
    }
}
