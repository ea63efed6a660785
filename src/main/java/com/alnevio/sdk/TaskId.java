/*
 * Value type for a background task id: of() wraps a non-null string, and equality, hashing and
 * toString all use that string alone, so two TaskIds built from the same wire text work as one map
 * key.
 */
package com.alnevio.sdk;

/**
 * Id of one background task, as reported in task updates; compared by value.
 */
public final class TaskId {
    private final String value;

    private TaskId(final String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
    }

    public static TaskId of(final String value) {
        return new TaskId(value);
    }

    /** The wire id, sent as {@code task_id}. */
    public String value() {
        return value;
    }

    @Override
    public boolean equals(final Object other) {
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        return other instanceof TaskId && value.equals(((TaskId) other).value);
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
