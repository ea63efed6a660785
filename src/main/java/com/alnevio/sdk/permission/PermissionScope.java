/*
 * How far an approval reaches. Each constant carries two strings: the outcome matched against a
 * request's offered options, and the wire value sent back as permissionScope; for SESSION these
 * are allow_session and session.
 */
package com.alnevio.sdk.permission;

/** How far an approval of a tool use reaches. */
public enum PermissionScope {
    /** This tool use only. */
    ONCE("allow_once", "once"),
    /** Every like use for the rest of the session. */
    SESSION("allow_session", "session");

    private final String outcome;
    private final String wireValue;

    PermissionScope(String outcome, String wireValue) {
        this.outcome = outcome;
        this.wireValue = wireValue;
    }

    /** The approval option outcome this scope selects among a request's options. */
    public String outcome() {
        return outcome;
    }

    /** The value sent back as {@code permissionScope}. */
    public String wireValue() {
        return wireValue;
    }
}
