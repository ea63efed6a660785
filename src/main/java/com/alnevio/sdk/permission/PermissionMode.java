/*
 * Lists the CLI's tool-permission modes, each carrying the wire name returned by value(); constant
 * names and wire names differ in case, so the wire needs value() rather than name().
 */
package com.alnevio.sdk.permission;

/** How the CLI asks before using tools. */
public enum PermissionMode {
    /** The CLI's default: ask before tools that need approval. */
    DEFAULT("default"),
    /** Plan only; make no changes. */
    PLAN("plan"),
    /** Approve every tool without asking; needs {@code allowDangerouslySkipPermissions}. */
    BYPASS_PERMISSIONS("bypassPermissions");

    private final String value;

    PermissionMode(String value) {
        this.value = value;
    }

    /** The wire name. */
    public String value() {
        return value;
    }
}
