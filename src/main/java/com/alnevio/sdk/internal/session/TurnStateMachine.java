package com.alnevio.sdk.internal.session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Turn-generation state machine; every turn-affecting edge takes the originating
 * generation and is a no-op (returning false) unless that generation is current.
 *
 * <p>The machine is lock-free. The turn generation and state are encoded into a single atomic
 * word ({@code (generation << 2) | state}) so every transition is a single {@code compareAndSet}:
 * a transition proposed by a turn that is no longer active simply fails and returns {@code false}.
 */
public final class TurnStateMachine {
    /** Lifecycle state of the current turn generation. */
    public enum TurnState { IDLE, RUNNING, INTERRUPTING }

    /** Outcome of settling the current state and returning to idle in one atomic edge. */
    public static final class Settlement {
        private final long generation;
        private final boolean terminatedRunningTurn;

        Settlement(final long generation, final boolean terminatedRunningTurn) {
            this.generation = generation;
            this.terminatedRunningTurn = terminatedRunningTurn;
        }

        /** Settled generation; a fresh one when the machine was already idle. */
        public long generation() {
            return generation;
        }

        /** Whether a non-idle turn was settled by this edge. */
        public boolean terminatedRunningTurn() {
            return terminatedRunningTurn;
        }
    }

    /**
     * Sentinel generation for "no owning turn". Generations start at 0 at construction and
     * the first real turn gets generation 1, so 0 is returned as a "did not claim" marker.
     */
    public static final long NO_TURN = 0L;

    /** Highest generation from which a next generation may still be taken (2^62 - 1025). */
    public static final long MAX_GENERATION = (1L << 62) - 1025L;

    /**
     * Cached once because values() returns a fresh copy on each call; the index order must match
     * the ordinals written by encode.
     */
    private static final TurnState[] STATES = TurnState.values();

    /** [ generation : 62 bits | state : 2 bits ]. */
    private final AtomicLong cell;

    public TurnStateMachine() {
        this(0L);
    }

    /**
     * The starting generation must fit in 62 bits. encode shifts it left by two, so any higher
     * bits are lost.
     */
    TurnStateMachine(final long initialGeneration) {
        this.cell = new AtomicLong(encode(initialGeneration, TurnState.IDLE));
    }

    private static long encode(final long generation, final TurnState state) {
        // The state sits in the low two bits, so generation 5 with RUNNING (ordinal 1) encodes to
        // 5 << 2 | 1 = 21. The value 3 never occurs because there are only three states.
        return (generation << 2) | state.ordinal();
    }

    /** Advance the generation, failing closed at {@link #MAX_GENERATION} instead of wrapping around. */
    private static long nextGeneration(final long generation) {
        // The check runs before any compareAndSet, so a refused advance leaves the cell unchanged.
        // The next generation is at most MAX_GENERATION + 1, which still fits in the 62-bit field.
        if (generation >= MAX_GENERATION) {
            throw new IllegalStateException("turn generation " + generation
                    + " reached the fail-closed bound " + MAX_GENERATION
                    + " (2^62 - 1025); refusing to wrap around");
        }
        return generation + 1L;
    }

    private static long generationOf(final long cell) {
        // Unsigned shift, so a stored generation is never read back as negative.
        return cell >>> 2;
    }

    private static TurnState stateOf(final long cell) {
        return STATES[(int) (cell & 3L)];
    }

    public TurnState state() {
        return stateOf(cell.get());
    }

    /**
     * Begin a new turn. Returns its new nonzero generation, or {@link #NO_TURN} when the machine
     * is not idle. The current generation is never reused.
     */
    public long beginTurn() {
        for (;;) {
            final long observed = cell.get();
            // Both RUNNING and INTERRUPTING refuse a new turn. The caller gets NO_TURN at once
            // instead of waiting.
            if (stateOf(observed) != TurnState.IDLE) {
                return NO_TURN;
            }
            final long next = nextGeneration(generationOf(observed));
            // A failed compareAndSet means another edge changed the cell. The loop re-reads it and
            // re-checks for idle before trying again.
            if (cell.compareAndSet(observed, encode(next, TurnState.RUNNING))) {
                return next;
            }
        }
    }

    /** Move RUNNING to INTERRUPTING for the current generation without advancing it. */
    public boolean beginInterrupt() {
        return beginInterruptGeneration() != NO_TURN;
    }

    /**
     * Move {@code RUNNING -> INTERRUPTING} and return the generation that made the transition,
     * or {@link #NO_TURN} when no turn is running.
     */
    public long beginInterruptGeneration() {
        for (;;) {
            final long observed = cell.get();
            if (stateOf(observed) != TurnState.RUNNING) {
                return NO_TURN;
            }
            if (cell.compareAndSet(observed,
                    encode(generationOf(observed), TurnState.INTERRUPTING))) {
                return generationOf(observed);
            }
        }
    }

    /**
     * Roll back {@code INTERRUPTING -> RUNNING} for the given generation. Fails if the
     * generation or state has changed in the meantime.
     */
    public boolean rollbackInterrupt(final long generation) {
        if (generation == NO_TURN) {
            return false;
        }
        // One compareAndSet on the exact expected word succeeds only if both the generation and
        // the state still match. Any other value is a plain failure, so no retry loop is needed.
        return cell.compareAndSet(encode(generation, TurnState.INTERRUPTING),
                encode(generation, TurnState.RUNNING));
    }

    /** Return a running turn of the given generation to idle. */
    public boolean abandonTurn(final long generation) {
        return abandonTurn(generation, false);
    }

    /**
     * Return a turn of the given generation to idle; with {@code interruptConfirmed=true} an
     * {@code INTERRUPTING} turn is retired as well.
     */
    public boolean abandonTurn(final long generation, final boolean interruptConfirmed) {
        if (generation == NO_TURN) {
            return false;
        }
        for (;;) {
            final long observed = cell.get();
            final TurnState state = stateOf(observed);
            // A stale generation, or an INTERRUPTING turn without confirmation, leaves the cell
            // untouched.
            if (generationOf(observed) != generation
                    || !(state == TurnState.RUNNING
                    || (interruptConfirmed && state == TurnState.INTERRUPTING))) {
                return false;
            }
            // The generation is kept on the way to idle. Only the next beginTurn or settleTurn
            // advances it.
            if (cell.compareAndSet(observed, encode(generation, TurnState.IDLE))) {
                return true;
            }
        }
    }

    /**
     * Atomically settle whatever state currently owns the machine and return it to idle. When the
     * machine is already idle, a fresh generation is taken instead.
     *
     * @throws IllegalStateException if the generation bound would be exceeded.
     */
    public Settlement settleTurn() {
        for (;;) {
            final long observed = cell.get();
            final long observedGeneration = generationOf(observed);
            if (stateOf(observed) == TurnState.IDLE) {
                // Even an idle settle advances the generation, so the returned value was never
                // owned by an earlier turn.
                final long generation = nextGeneration(observedGeneration);
                if (cell.compareAndSet(observed, encode(generation, TurnState.IDLE))) {
                    return new Settlement(generation, false);
                }
                continue;
            }
            // Any non-idle state is retired here regardless of which generation owns it. The
            // generation stays the same.
            if (cell.compareAndSet(observed, encode(observedGeneration, TurnState.IDLE))) {
                return new Settlement(observedGeneration, true);
            }
        }
    }
}
