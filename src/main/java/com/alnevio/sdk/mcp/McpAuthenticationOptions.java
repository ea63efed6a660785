/*
 * Holds an optional redirect URI, which defaults() leaves unset. The redirectUri factory rejects
 * null, and through trim also rejects whitespace-only values, so a value that is present is never
 * blank. toString reports only whether a custom URI is set, never the URI itself.
 */
package com.alnevio.sdk.mcp;

import java.util.Optional;

/** Defaults or optional {@code redirectUri} override for MCP authentication. */
public final class McpAuthenticationOptions {
    private final String redirectUri;

    private McpAuthenticationOptions(String redirectUri) { this.redirectUri = redirectUri; }

    public static McpAuthenticationOptions defaults() { return new McpAuthenticationOptions(null); }
    public static McpAuthenticationOptions redirectUri(String redirectUri) {
        if (redirectUri == null) throw new NullPointerException("redirectUri");
        if (redirectUri.trim().isEmpty()) throw new IllegalArgumentException("redirectUri is empty");
        return new McpAuthenticationOptions(redirectUri);
    }
    public Optional<String> redirectUri() { return Optional.ofNullable(redirectUri); }
    @Override public String toString() {
        return "McpAuthenticationOptions{customRedirect=" + (redirectUri != null) + '}';
    }
}
