/*
 * One approval option parsed from a permission request; the outcome may be absent, and
 * ToolPermissionRequest sets allowed only when the wire value is a boolean true.
 */
package com.alnevio.sdk.permission;

import java.util.Optional;

/** One approval option a tool permission request offers. */
public final class PermissionOption {
    private final String outcome;
    private final boolean allowed;

    PermissionOption(String outcome, boolean allowed) {
        this.outcome = outcome;
        this.allowed = allowed;
    }

    /** The outcome the option stands for, e.g. {@code allow_once}. */
    public Optional<String> outcome() {
        return Optional.ofNullable(outcome);
    }

    /** Whether the host may pick this option. */
    public boolean allowed() {
        return allowed;
    }
}
