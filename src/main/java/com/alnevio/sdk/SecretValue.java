/*
 * Keeps a secret in a private char array that is never handed out directly. reveal() copies the
 * array, so zeroing the copy leaves the stored secret intact, and toString() returns fixed
 * redacted text.
 */
package com.alnevio.sdk;

import java.util.Arrays;

/**
 * A secret held as characters. {@link #reveal()} hands out a fresh copy the caller may zero, and
 * {@link #toString()} never shows the secret.
 */
public final class SecretValue {
    private final char[] value;

    private SecretValue(final char[] value) {
        this.value = value;
    }

    /** Wraps the given secret text. */
    public static SecretValue of(final String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        // The array comes from toCharArray, so this object is its only holder.
        return new SecretValue(value.toCharArray());
    }

    /** Returns a new copy of the secret on every call; callers zero it when done. */
    public char[] reveal() {
        return Arrays.copyOf(value, value.length);
    }

    /** Never includes the secret. */
    @Override
    public String toString() {
        return "SecretValue[redacted]";
    }
}
