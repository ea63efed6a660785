package com.alnevio.sdk.permission;

/**
 * Cancellation signal handed to host callbacks: the CLI withdrew the request, it timed out, or
 * the session closed.
 */
public interface CancellationToken {

    /** Whether the request has been cancelled. */
    boolean isCancelled();

    /**
     * Registers an action to run once on cancellation; registered after cancellation, it runs at
     * once. A null action throws {@link NullPointerException}.
     */
    void onCancel(Runnable action);
}
