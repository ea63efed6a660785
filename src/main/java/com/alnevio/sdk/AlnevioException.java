package com.alnevio.sdk;

/**
 * Root of every SDK domain failure; unchecked.
 *
 * <p>The message is redacted at construction, the cause is kept only in the form
 * {@code Redaction.safeCause} returns, and {@code printStackTrace} renders a redacted
 * diagnostic snapshot rather than the original throwable chain.</p>
 *
 * <p>Every failure exposes a machine-readable {@link #getCode()} and an
 * {@link #isRetryable()} advisory flag.</p>
 */
public class AlnevioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final boolean retryable;

    public AlnevioException(String code, String message, boolean retryable) {
        this(code, message, retryable, null);
    }

    public AlnevioException(String code, String message, boolean retryable, Throwable cause) {
        // The message is redacted and the cause replaced before anything is stored, so the raw
        // values never live in this throwable.
        super(com.alnevio.sdk.internal.runtime.Redaction.redact(message),
                com.alnevio.sdk.internal.runtime.Redaction.safeCause(cause));
        // Checked after super, because the superclass constructor call must come first.
        if (code == null) {
            throw new NullPointerException("code");
        }
        this.code = code;
        this.retryable = retryable;
    }

    /** Machine-readable failure identifier. */
    public final String getCode() {
        return code;
    }

    /** Whether a retry is reasonable (advisory). */
    public final boolean isRetryable() {
        return retryable;
    }

    /**
     * Routed through the stream overload so the no-argument form also prints the redacted
     * snapshot.
     */
    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    @Override
    public void printStackTrace(java.io.PrintStream stream) {
        // This prints the snapshot, not this throwable, so the chain printed is the redacted one.
        com.alnevio.sdk.internal.runtime.Redaction.diagnosticSnapshot(this).printStackTrace(stream);
    }

    @Override
    public void printStackTrace(java.io.PrintWriter writer) {
        com.alnevio.sdk.internal.runtime.Redaction.diagnosticSnapshot(this).printStackTrace(writer);
    }

}
