package com.alnevio.sdk;

/**
 * Bounded result from interrupting the current session.
 */
public final class InterruptResult {
    private final boolean interrupted;
    private final String turnState;

    public InterruptResult(final boolean interrupted, final String turnState) {
        // A state is required even when the interrupt was not acknowledged, so every result
        // reports one.
        if (turnState == null) {
            throw new NullPointerException("turnState");
        }
        this.interrupted = interrupted;
        this.turnState = turnState;
    }

    /** @return whether the child acknowledged the interrupt */
    public boolean interrupted() {
        return interrupted;
    }

    /** @return idle/active state after the interrupt attempt */
    public String turnState() {
        return turnState;
    }

    @Override
    public String toString() {
        return "InterruptResult{interrupted=" + interrupted + ", turnState=" + turnState + '}';
    }
}
