/*
 * Idempotency key for an append batch. random() is the only factory and builds it from a random
 * UUID string; equality, hashing and toString use only that string, so the same id carried into a
 * retried batch matches by value.
 */
package com.alnevio.sdk.session;

import java.util.UUID;

/** Idempotency key of one append batch; it stays the same across the batch's conflict retries. */
public final class OperationId {
    private final String value;

    private OperationId(final String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
    }

    public static OperationId random() {
        return new OperationId(UUID.randomUUID().toString());
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof OperationId && value.equals(((OperationId) other).value);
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
