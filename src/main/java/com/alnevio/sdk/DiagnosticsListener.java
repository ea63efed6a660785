package com.alnevio.sdk;

/**
 * Listener for {@link DiagnosticEvent}.
 */
public interface DiagnosticsListener {
    /**
     * Receives a live diagnostic event.
     *
     * @param event diagnostic event
     */
    void onDiagnostic(DiagnosticEvent event);
}
