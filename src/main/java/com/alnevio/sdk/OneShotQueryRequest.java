/*
 * Bundles one prompt with the session options it runs under, and both are required. The
 * one-argument factory fills in the shared default options. Null arguments fail at construction
 * with a NullPointerException naming the argument, so neither accessor returns null.
 */
package com.alnevio.sdk;

/**
 * One prompt and the options of the CLI that answers it, for {@link AlnevioClient#query}.
 */
public final class OneShotQueryRequest {
    private final UserInput input;
    private final SessionOptions options;

    private OneShotQueryRequest(final UserInput input, final SessionOptions options) {
        if (input == null) {
            throw new NullPointerException("input");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        this.input = input;
        this.options = options;
    }

    /** A query with the default options. */
    public static OneShotQueryRequest of(final UserInput input) {
        // Every request built this way shares the single immutable instance held by
        // SessionOptions.defaults().
        return new OneShotQueryRequest(input, SessionOptions.defaults());
    }

    public static OneShotQueryRequest of(final UserInput input, final SessionOptions options) {
        return new OneShotQueryRequest(input, options);
    }

    public UserInput input() {
        return input;
    }

    public SessionOptions options() {
        return options;
    }
}
