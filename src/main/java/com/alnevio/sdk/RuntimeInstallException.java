/*
 * Signals a failed managed-runtime install, always carrying the fixed code RUNTIME_INSTALL_FAILED
 * and passing false as the flag to AlnevioException.
 */
package com.alnevio.sdk;

/** A managed runtime could not be installed. */
public class RuntimeInstallException extends AlnevioException {
    private static final long serialVersionUID = 1L;
    public static final String CODE = "RUNTIME_INSTALL_FAILED";

    public RuntimeInstallException(String message) {
        this(message, null);
    }

    public RuntimeInstallException(String message, Throwable cause) {
        super(CODE, message, false, cause);
    }
}
