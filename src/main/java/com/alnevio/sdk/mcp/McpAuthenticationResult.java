/*
 * Records whether an MCP server still needs the user to act, keeping the authorization URL inside
 * a SecretValue. completed() holds no URL, and requiresUserAction(String) rejects null or blank
 * URLs. requiresUserAction() is true exactly when a URL is held. authUrl() builds a new String
 * from the revealed value on each call, and toString never shows the URL.
 */
package com.alnevio.sdk.mcp;

import com.alnevio.sdk.SecretValue;

import java.util.Optional;

/** Authentication state for one MCP server. */
public final class McpAuthenticationResult {
    private final SecretValue authUrl;

    private McpAuthenticationResult(SecretValue authUrl) { this.authUrl = authUrl; }

    public static McpAuthenticationResult completed() { return new McpAuthenticationResult(null); }
    public static McpAuthenticationResult requiresUserAction(String authUrl) {
        if (authUrl == null) throw new NullPointerException("authUrl");
        if (authUrl.trim().isEmpty()) throw new IllegalArgumentException("authUrl is empty");
        return new McpAuthenticationResult(SecretValue.of(authUrl));
    }
    public boolean requiresUserAction() { return authUrl != null; }
    public Optional<String> authUrl() {
        return authUrl == null ? Optional.empty()
                : Optional.of(new String(authUrl.reveal()));
    }
    @Override public String toString() {
        return "McpAuthenticationResult{requiresUserAction=" + requiresUserAction() + '}';
    }
}
