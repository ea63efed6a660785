/*
 * Immutable answer a tool permission handler returns. The factories build four shapes: a plain
 * allow with no scope, a scoped allow, a scoped allow with replacement input, and a deny with a
 * reason. Each rejects null arguments, so an empty Optional always means the shape never carries
 * that field.
 */
package com.alnevio.sdk.permission;

import com.alnevio.sdk.json.JsonObject;

import java.util.Optional;

/** The host's answer to a tool permission request: allow, optionally scoped or with new input, or deny. */
public final class PermissionResult {
    private final boolean allowed;
    private final PermissionScope scope;
    private final JsonObject updatedInput;
    private final String denyReason;

    private PermissionResult(boolean allowed, PermissionScope scope, JsonObject updatedInput,
                             String denyReason) {
        this.allowed = allowed;
        this.scope = scope;
        this.updatedInput = updatedInput;
        this.denyReason = denyReason;
    }

    /** Allows this use; checked as {@link PermissionScope#ONCE} against the request's options. */
    public static PermissionResult allow() {
        // Leaves scope unset rather than storing ONCE, so scope() is empty for this shape.
        return new PermissionResult(true, null, null, null);
    }

    public static PermissionResult allow(PermissionScope scope) {
        if (scope == null) {
            throw new NullPointerException("scope");
        }
        return new PermissionResult(true, scope, null, null);
    }

    /** Allows the use with the tool input replaced by {@code updatedInput}. */
    public static PermissionResult allow(PermissionScope scope, JsonObject updatedInput) {
        if (scope == null) {
            throw new NullPointerException("scope");
        }
        if (updatedInput == null) {
            throw new NullPointerException("updatedInput");
        }
        // The callback test shows this shape sent as behavior allow, permissionScope session and
        // the replacement object under updatedInput.
        return new PermissionResult(true, scope, updatedInput, null);
    }

    /** Denies the use, telling the agent why. */
    public static PermissionResult deny(String reason) {
        if (reason == null) {
            throw new NullPointerException("reason");
        }
        // A deny never carries a scope or input, and no allow carries a deny reason.
        return new PermissionResult(false, null, null, reason);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public Optional<PermissionScope> scope() {
        return Optional.ofNullable(scope);
    }

    public Optional<JsonObject> updatedInput() {
        return Optional.ofNullable(updatedInput);
    }

    public Optional<String> denyReason() {
        return Optional.ofNullable(denyReason);
    }
}
