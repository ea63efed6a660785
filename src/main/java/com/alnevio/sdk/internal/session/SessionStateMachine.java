package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.AlnevioException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Six-state lifecycle state machine behind an {@link AtomicReference}. Legal
 * transitions: NEW→STARTING; STARTING→(OPEN | CLOSING); OPEN→CLOSING;
 * CLOSING→CLOSED; FAILED→CLOSED; {@code * → FAILED} (any state other than
 * FAILED and CLOSED).
 *
 * <p>Illegal transitions throw {@link IllegalStateException}; CAS losers return
 * {@code false} rather than throwing (first-writer-wins semantics).
 */
public final class SessionStateMachine {
    /** Six lifecycle states. */
    public enum SessionState {
        NEW, STARTING, OPEN, CLOSING, FAILED, CLOSED
    }

    private final AtomicReference<SessionState> state = new AtomicReference<>(SessionState.NEW);
    private final AtomicReference<AlnevioException> failureCause = new AtomicReference<>();

    /** @return the current state. */
    public SessionState state() {
        return state.get();
    }

    /**
     * CAS-transition after validating the edge is legal.
     *
     * @return {@code true} on a successful advance, {@code false} on a CAS
     *         lose (another writer already changed the state)
     * @throws IllegalStateException if the edge is not a legal transition
     */
    public boolean tryTransition(SessionState from, SessionState to) {
        // Legality is checked against the requested edge, not the current state. An illegal edge
        // throws even when the CAS would have failed anyway.
        if (!isLegal(from, to)) {
            throw new IllegalStateException("illegal session transition "
                    + from + " -> " + to);
        }
        // Returns false when the current state is not from, including when another writer already
        // advanced it.
        return state.compareAndSet(from, to);
    }

    /**
     * Transition to {@code FAILED} and record the cause. Only the caller
     * that performs the transition records its cause. {@code FAILED} and
     * {@code CLOSED} both reject further failures.
     *
     * @return {@code true} when this call performed the transition
     */
    public boolean fail(AlnevioException cause) {
        if (cause == null) {
            throw new NullPointerException("cause");
        }
        // A lost CAS re-reads and retries, so fail prevails over concurrent legal transitions
        // unless the state reaches FAILED or CLOSED first.
        while (true) {
            SessionState current = state.get();
            if (current == SessionState.FAILED || current == SessionState.CLOSED) {
                return false;
            }
            if (state.compareAndSet(current, SessionState.FAILED)) {
                // The state is published before the cause, so a reader that sees FAILED may
                // briefly read a null failureCause.
                failureCause.compareAndSet(null, cause);
                return true;
            }
        }
    }

    /** @return the recorded failure cause, or {@code null} if never failed. */
    public AlnevioException failureCause() {
        return failureCause.get();
    }

    /**
     * Static legality check used by {@link #tryTransition}.
     */
    public static boolean isLegal(SessionState from, SessionState to) {
        // FAILED is handled first; no case in the switch below accepts FAILED as a target.
        if (to == SessionState.FAILED) {
            // Any state other than FAILED and CLOSED may enter FAILED.
            return from != SessionState.FAILED && from != SessionState.CLOSED;
        }
        switch (from) {
            case NEW:
                return to == SessionState.STARTING;
            case STARTING:
                // CLOSING from STARTING lets a session close during startup without ever reaching
                // OPEN.
                return to == SessionState.OPEN || to == SessionState.CLOSING;
            case OPEN:
                return to == SessionState.CLOSING;
            case CLOSING:
                return to == SessionState.CLOSED;
            case FAILED:
                // A failed session goes straight to CLOSED, never through CLOSING.
                return to == SessionState.CLOSED;
            case CLOSED:
            default:
                // CLOSED is terminal and self-loops are illegal.
                return false;
        }
    }
}
