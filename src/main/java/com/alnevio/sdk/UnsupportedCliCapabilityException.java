package com.alnevio.sdk;

/**
 * Thrown when the installed Alnevio CLI does not support a typed capability used by the SDK.
 */
public class UnsupportedCliCapabilityException extends AlnevioException {

    private static final long serialVersionUID = 1L;

    /** Stable AlnevioException code. */
    public static final String CODE = "UNSUPPORTED_CLI_CAPABILITY";

    private final CapabilityState capabilityState;

    /** Creates an exception for an absent capability. */
    public UnsupportedCliCapabilityException(String message) {
        // The cast is needed because a bare null would match both the (String, Throwable) and
        // (String, CapabilityState) constructors, and the call would not compile.
        this(message, (Throwable) null);
    }

    /** Creates an exception for an absent capability with a cause. */
    public UnsupportedCliCapabilityException(String message, Throwable cause) {
        this(message, CapabilityState.UNSUPPORTED, cause);
    }

    /** Creates an exception with the last observed capability state. */
    public UnsupportedCliCapabilityException(String message, CapabilityState capabilityState) {
        this(message, capabilityState, null);
    }

    /** Creates an exception with the last observed capability state and a cause. */
    public UnsupportedCliCapabilityException(
            String message,
            CapabilityState capabilityState,
            Throwable cause) {
        super(CODE, message, false, cause);
        // A null state becomes UNSUPPORTED, so capabilityState() never returns null.
        this.capabilityState =
                capabilityState != null ? capabilityState : CapabilityState.UNSUPPORTED;
    }

    /** Returns the capability state, defaulting to {@code UNSUPPORTED}. */
    public CapabilityState capabilityState() {
        return capabilityState;
    }
}
