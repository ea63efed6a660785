package com.alnevio.sdk.internal.session;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The explicit {@code INPUT_OPEN} / {@code COMPLETING} / {@code INPUT_COMPLETED} input-completion state
 * machine. Pure state bookkeeping with no I/O, so it is unit-testable in isolation.
 *
 * <p>Each transition is an atomic compare-and-set, so racing completion attempts never produce
 * two completions.
 */
public final class InputStateMachine {

    public enum InputState {
        /** Input remains open and writable. */
        INPUT_OPEN,
        /** Completion has begun; new input is rejected. */
        COMPLETING,
        /** Input is completed. */
        INPUT_COMPLETED
    }

    private final AtomicReference<InputState> state = new AtomicReference<InputState>(InputState.INPUT_OPEN);
    private final AtomicLong acceptanceSequence = new AtomicLong();
    /**
     * Stays at Long.MAX_VALUE while input is open, so the cutoff test passes until completion
     * fixes a real value.
     */
    private volatile long cutoffSequence = Long.MAX_VALUE;

    /** The current input state. */
    public InputState state() {
        return state.get();
    }

    /**
     * Gates a user input. Returns the input's ordinal (a positive sequence) when input is
     * {@code INPUT_OPEN} and the sequence is within the completion cutoff, or {@code -1} otherwise.
     */
    public long acceptInput() {
        // The counter advances even for rejected inputs, so accepted ordinals can have gaps, for
        // example 1, 2, then -1, with 3 used up.
        long sequence = acceptanceSequence.incrementAndGet();
        if (state.get() == InputState.INPUT_OPEN && sequence <= cutoffSequence) {
            return sequence;
        }
        return -1;
    }

    /**
     * Begins completion ({@code INPUT_OPEN -> COMPLETING}) and returns the last accepted input
     * sequence. If the machine has already left {@code INPUT_OPEN}, returns {@code -1}.
     */
    public long beginCompleting() {
        // Also returns -1 when the machine is already COMPLETING or INPUT_COMPLETED, so only one
        // caller gets the cutoff.
        if (!state.compareAndSet(InputState.INPUT_OPEN, InputState.COMPLETING)) {
            // Another caller already advanced the machine.
            return -1;
        }
        // The cutoff is the counter value at the moment of transition and covers every increment
        // made before it.
        long cutoff = acceptanceSequence.get();
        cutoffSequence = cutoff;
        return cutoff;
    }

    /**
     * Completes input: {@code COMPLETING -> INPUT_COMPLETED}, or directly
     * {@code INPUT_OPEN -> INPUT_COMPLETED} when completion was never begun.
     *
     * @return {@code true} if this call performed the completion; {@code false} if a racing
     *         caller already completed input.
     */
    public boolean complete() {
        if (state.compareAndSet(InputState.COMPLETING, InputState.INPUT_COMPLETED)) {
            return true;
        }
        if (state.compareAndSet(InputState.INPUT_OPEN, InputState.INPUT_COMPLETED)) {
            // Completion was never begun, so the cutoff is fixed here.
            cutoffSequence = acceptanceSequence.get();
            return true;
        }
        // Reached only when the state is already INPUT_COMPLETED.
        return false;
    }
}
