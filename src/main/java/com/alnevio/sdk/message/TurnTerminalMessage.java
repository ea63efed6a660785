package com.alnevio.sdk.message;

/**
 * Implemented by messages that can end a turn; ResultMessage always returns true.
 */
public interface TurnTerminalMessage {
    /**
     * Returns whether this message terminates a turn.
     */
    boolean terminatesTurn();
}
