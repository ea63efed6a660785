/*
 * Wraps a user message's wire id in an immutable value. Equality, hash and string form all come
 * from the wrapped string, so two instances built from the same text are interchangeable as map
 * keys.
 */
package com.alnevio.sdk;

/**
 * Id of one user message, as returned by {@code send}/{@code submit}; compared by value.
 */
public final class MessageId {
    private final String value;

    private MessageId(final String value) {
        // Null is rejected here, so equals and hashCode can use value without checking it.
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
    }

    public static MessageId of(final String value) {
        return new MessageId(value);
    }

    /** The wire id, sent as the user frame's {@code uuid}. */
    public String value() {
        return value;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof MessageId && value.equals(((MessageId) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
