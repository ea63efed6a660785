package com.alnevio.sdk.internal.runtime.managed;

import com.alnevio.sdk.RuntimeInstallException;

/**
 * A caller-driven cancellation of a runtime install.
 */
final class InstallCancelledException extends RuntimeInstallException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is attached.
     */
    InstallCancelledException(String message) {
        super(message);
    }
}
