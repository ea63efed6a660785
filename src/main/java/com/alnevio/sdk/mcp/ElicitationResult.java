/*
 * Immutable reply holding an action string of accept, decline or cancel, with content only for
 * accept, which rejects null content. Decline and cancel each reuse one shared instance whose
 * content() is empty. toString leaves out the content.
 */
package com.alnevio.sdk.mcp;

import com.alnevio.sdk.json.JsonValue;

import java.util.Optional;

public final class ElicitationResult {
    private static final ElicitationResult DECLINE = new ElicitationResult("decline", null);
    private static final ElicitationResult CANCEL = new ElicitationResult("cancel", null);
    private final String action;
    private final JsonValue content;
    private ElicitationResult(String action, JsonValue content) { this.action = action; this.content = content; }
    public static ElicitationResult accept(JsonValue content) {
        if (content == null) throw new NullPointerException("content");
        return new ElicitationResult("accept", content);
    }
    public static ElicitationResult decline() { return DECLINE; }
    public static ElicitationResult cancel() { return CANCEL; }
    public String action() { return action; }
    public Optional<JsonValue> content() { return Optional.ofNullable(content); }
    @Override public String toString() { return "ElicitationResult{action=" + action + '}'; }
}
