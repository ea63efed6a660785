package com.alnevio.sdk;

/**
 * Capability state reported by the initialize response.
 */
public enum CapabilityState {

    /** The capability is explicitly supported. */
    SUPPORTED,

    /** The capability is explicitly unsupported. */
    UNSUPPORTED,

    /** The capability is absent or explicitly unknown. */
    UNKNOWN
}
