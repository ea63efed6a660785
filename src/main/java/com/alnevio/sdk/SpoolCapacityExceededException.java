/*
 * Exception with the stable code SPOOL_CAPACITY_EXCEEDED for a full message spool; it passes false
 * and no cause to AlnevioException, unlike the store conflict, which passes true.
 */
package com.alnevio.sdk;

/**
 * The message spool ran out of queue slots or disk budget; messages are never evicted, so the
 * message stream is failed instead.
 */
public class SpoolCapacityExceededException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable spool capacity failure code. */
    public static final String CODE = "SPOOL_CAPACITY_EXCEEDED";

    /**
     * Creates an exception with the stable spool capacity failure code.
     *
     * @param message diagnostic message; must not be {@code null}
     */
    public SpoolCapacityExceededException(final String message) {
        super(CODE, message, false, null);
    }
}
