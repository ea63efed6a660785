/*
 * Exception with the stable code SPOOL_IO_FAILED for a failed spill or read-back; it keeps the
 * underlying I/O failure as its cause and, like the capacity failure, passes false to
 * AlnevioException.
 */
package com.alnevio.sdk;

/**
 * A message could not be spilled to disk or read back; the message stream is failed.
 */
public class SpoolIoException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable spool I/O failure code. */
    public static final String CODE = "SPOOL_IO_FAILED";

    /**
     * Creates an exception with the stable spool I/O failure code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param cause the I/O failure
     */
    public SpoolIoException(final String message, final Throwable cause) {
        super(CODE, message, false, cause);
    }
}
