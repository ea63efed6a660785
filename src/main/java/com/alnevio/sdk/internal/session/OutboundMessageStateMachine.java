package com.alnevio.sdk.internal.session;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Eight-state outbound message state machine. Legal transitions:
 * QUEUED→(SENDING | CANCELLED_LOCAL | REJECTED);
 * SENDING→(SENT | CANCELLED_LOCAL | CANCEL_PENDING | COMPLETED | REJECTED);
 * SENT→(COMPLETED | CANCEL_PENDING);
 * CANCEL_PENDING→(CANCELLED_REMOTE | SENT | COMPLETED). Terminal states:
 * {@code CANCELLED_LOCAL}, {@code CANCELLED_REMOTE}, {@code REJECTED},
 * {@code COMPLETED}.
 *
 * <p>Cancellation is a lock-free CAS race against the worker claiming the
 * message: exactly one of the local cancel and the claim wins.
 */
public final class OutboundMessageStateMachine {
    /** The eight message states. */
    public enum OutboundState {
        QUEUED, SENDING, SENT, CANCEL_PENDING,
        CANCELLED_LOCAL, CANCELLED_REMOTE, REJECTED, COMPLETED
    }

    /**
     * Every message starts QUEUED. SENDING is reachable only from QUEUED, so a message is claimed
     * at most once.
     */
    private final AtomicReference<OutboundState> state = new AtomicReference<>(OutboundState.QUEUED);

    /** @return the current state. */
    public OutboundState state() {
        return state.get();
    }

    /** @return whether the state is terminal. */
    public boolean isTerminal() {
        return isTerminal(state.get());
    }

    /** @return whether the given state is terminal. */
    public static boolean isTerminal(OutboundState s) {
        return s == OutboundState.CANCELLED_LOCAL
                || s == OutboundState.CANCELLED_REMOTE
                || s == OutboundState.REJECTED
                || s == OutboundState.COMPLETED;
    }

    /**
     * Worker claims the message: QUEUED→SENDING. A {@code false} return means
     * the message was already cancelled (or rejected) locally and must NOT be
     * sent on the wire.
     */
    public boolean markSending() {
        // Both this and tryCancelLocal CAS from QUEUED, and reject() competes the same way. Only
        // one of them can succeed.
        return state.compareAndSet(OutboundState.QUEUED, OutboundState.SENDING);
    }

    /**
     * Worker finished writing the frame: SENDING→SENT. A {@code false} return
     * means the message is in {@code CANCEL_PENDING} or already terminal and
     * stays there rather than silently advancing. Calls from {@code QUEUED}
     * or {@code SENT} raise {@link IllegalStateException}.
     */
    public boolean markSent() {
        if (state.compareAndSet(OutboundState.SENDING, OutboundState.SENT)) {
            return true;
        }
        // Reached only after the CAS lost. CANCEL_PENDING or a terminal state means a cancel,
        // rejection or completion beat the write and must stay in effect.
        OutboundState current = state.get();
        if (current == OutboundState.CANCEL_PENDING || isTerminal(current)) {
            return false;
        }
        throw new IllegalStateException("illegal outbound transition " + current + " -> SENT");
    }

    /**
     * Local cancel before claim: QUEUED→CANCELLED_LOCAL. Returns {@code false}
     * when the worker already claimed the message and the caller should fall
     * back to {@link #requestRemoteCancel()}.
     */
    public boolean tryCancelLocal() {
        return state.compareAndSet(OutboundState.QUEUED, OutboundState.CANCELLED_LOCAL);
    }

    /**
     * Worker aborts before writing the frame (cancelled after claim, before any
     * bytes reached the wire): SENDING→CANCELLED_LOCAL.
     */
    boolean cancelBeforeWrite() {
        // Fails if a remote cancel already moved the message to CANCEL_PENDING, or if it was
        // completed or rejected meanwhile.
        return state.compareAndSet(OutboundState.SENDING, OutboundState.CANCELLED_LOCAL);
    }

    /** Remote cancel: SENDING→CANCEL_PENDING when still claimed, SENT→CANCEL_PENDING. */
    public boolean requestRemoteCancel() {
        // SENDING is tried first. If the worker moves SENDING→SENT between the two CAS calls, the
        // second one still catches it.
        return state.compareAndSet(OutboundState.SENDING, OutboundState.CANCEL_PENDING)
                || state.compareAndSet(OutboundState.SENT, OutboundState.CANCEL_PENDING);
    }

    /** The backend accepted the cancel: CANCEL_PENDING→CANCELLED_REMOTE. */
    public boolean onCancelConfirmed() {
        return state.compareAndSet(OutboundState.CANCEL_PENDING, OutboundState.CANCELLED_REMOTE);
    }

    /** The backend refused the cancel: CANCEL_PENDING→SENT (the message was sent). */
    public boolean onCancelRefused() {
        // Back in SENT, the message can still complete, and a later requestRemoteCancel may try
        // again.
        return state.compareAndSet(OutboundState.CANCEL_PENDING, OutboundState.SENT);
    }

    /** Completion: SENT→COMPLETED or CANCEL_PENDING→COMPLETED. */
    public boolean markCompleted() {
        return state.compareAndSet(OutboundState.SENT, OutboundState.COMPLETED)
                || state.compareAndSet(OutboundState.CANCEL_PENDING, OutboundState.COMPLETED);
    }

    /**
     * Completion that also accepts SENDING: a response can arrive before
     * the worker's post-write step publishes SENT, without turning that
     * benign race into cancellation.
     */
    public boolean markCompletedByLifecycle() {
        // Falls through to markCompleted, so SENT and CANCEL_PENDING are accepted as well.
        return state.compareAndSet(OutboundState.SENDING, OutboundState.COMPLETED)
                || markCompleted();
    }

    /** Non-blocking submission rejection: QUEUED→REJECTED (or SENDING→REJECTED). */
    public boolean reject() {
        // Also covers a claimed message whose frame was never written; SENT and later states
        // cannot be rejected.
        return state.compareAndSet(OutboundState.QUEUED, OutboundState.REJECTED)
                || state.compareAndSet(OutboundState.SENDING, OutboundState.REJECTED);
    }
}
