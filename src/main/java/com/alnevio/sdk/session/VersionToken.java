/*
 * Value type for store versions in compare-and-swap appends: initial() returns one shared token
 * for a key with nothing stored yet, of() wraps any non-null string, and equality and hashing use
 * only that string.
 */
package com.alnevio.sdk.session;

/** Opaque store version used for compare-and-swap appends; compared by value. */
public final class VersionToken {
    private static final VersionToken INITIAL = new VersionToken("");

    private final String value;

    private VersionToken(final String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
    }

    /** The version of a key that has nothing stored yet. */
    public static VersionToken initial() {
        return INITIAL;
    }

    public static VersionToken of(final String value) {
        return new VersionToken(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof VersionToken && value.equals(((VersionToken) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // The value is wrapped in VersionToken(...) so it stands apart from the text around it in
        // logs and messages.
        return "VersionToken(" + value + ")";
    }
}
