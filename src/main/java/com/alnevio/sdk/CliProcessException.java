package com.alnevio.sdk;

/**
 * CLI process failed unexpectedly.
 */
public class CliProcessException extends AlnevioException {
    private static final long serialVersionUID = 1L;

    /** Stable CLI process failed unexpectedly code. */
    public static final String CODE = "CLI_PROCESS_FAILED";
    private final int exitCode;
    /**
     * Stored exactly as given with no truncation here, so the caller must bound the text before
     * passing it.
     */
    private final String stderrTail;

    /**
     * Creates an exception with the stable CLI process failed unexpectedly code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param exitCode CLI process exit code
     * @param stderrTail bounded stderr tail
     */
    public CliProcessException(final String message, final int exitCode, final String stderrTail) {
        // Delegates with a null cause so that the exit code and stderr are assigned in one place.
        this(message, exitCode, stderrTail, null);
    }

    /**
     * Creates an exception with the stable CLI process failed unexpectedly code.
     *
     * @param message diagnostic message; must not be {@code null}
     * @param exitCode CLI process exit code
     * @param stderrTail bounded stderr tail
     * @param cause lower-level cause
     */
    public CliProcessException(
            final String message,
            final int exitCode,
            final String stderrTail,
            final Throwable cause) {
        super(CODE, message, false, cause);
        // Both fields are set after the superclass call. They are final, so they cannot change
        // after construction.
        this.exitCode = exitCode;
        this.stderrTail = stderrTail;
    }

    /**
     * Returns the CLI process exit code.
     *
     * @return exit code
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Returns bounded stderr diagnostic text.
     *
     * @return bounded stderr tail; may be {@code null}
     */
    public String getStderrTail() {
        // Returns null when the caller passed no stderr text.
        return stderrTail;
    }
}
