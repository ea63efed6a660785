/*
 * Wraps a generated session title; the package-private constructor rejects null, so value() and
 * toString() always return a non-null string, possibly empty.
 */
package com.alnevio.sdk;

/**
 * A generated session title; empty when the CLI returned none.
 */
public final class SessionTitle {
    private final String value;

    SessionTitle(final String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
