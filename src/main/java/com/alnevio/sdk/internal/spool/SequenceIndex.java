package com.alnevio.sdk.internal.spool;

import com.alnevio.sdk.message.SdkMessage;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FIFO of compact {@link Entry} references in strictly increasing sequence order.
 */
final class SequenceIndex {
    /** Reference kept per unconsumed message, either in memory or on disk. */
    static final class Entry {
        final long sequence;
        final int sizeBytes;
        /** Decoded in-memory message (memory-held entries only). */
        final SdkMessage message;
        final long diskOffset;
        final SpillSegments.Segment segment;
        final boolean onDisk;

        private Entry(final long sequence, final int sizeBytes, final SdkMessage message,
                      final long diskOffset, final SpillSegments.Segment segment, final boolean onDisk) {
            this.sequence = sequence;
            this.sizeBytes = sizeBytes;
            this.message = message;
            this.diskOffset = diskOffset;
            this.segment = segment;
            this.onDisk = onDisk;
        }

        static Entry inMemory(final long sequence, final int sizeBytes, final SdkMessage message) {
            // An offset of -1 and a null segment mark an entry held in memory.
            return new Entry(sequence, sizeBytes, message, -1, null, false);
        }

        static Entry onDisk(final long sequence, final int sizeBytes, final SpillSegments.Segment segment,
                            final long diskOffset) {
            return new Entry(sequence, sizeBytes, null, diskOffset, segment, true);
        }
    }

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition available = lock.newCondition();
    private final ArrayDeque<Entry> entries = new ArrayDeque<Entry>();
    /**
     * Starts at -1 so that sequence 0 is accepted as the first append.
     */
    private long lastAppendedSequence = -1;
    private boolean terminated;
    private boolean discarded;

    void append(final Entry entry) {
        lock.lock();
        try {
            if (discarded) {
                // Appends after discard are dropped silently, so a writer racing close does not
                // throw.
                return;
            }
            // Sequences must strictly increase; a regression is a programming error.
            if (entry.sequence <= lastAppendedSequence) {
                throw new IllegalStateException("sequence regression: " + entry.sequence
                        + " after " + lastAppendedSequence);
            }
            lastAppendedSequence = entry.sequence;
            entries.addLast(entry);
            // One entry was added, so waking one waiter is enough.
            available.signal();
        } finally {
            lock.unlock();
        }
    }

    /** Blocking strict-order pop; null only once terminated and empty. */
    Entry take() throws InterruptedException {
        lock.lock();
        try {
            // The loop guards against spurious wakeups.
            while (entries.isEmpty() && !terminated) {
                available.await();
            }
            // Returns null only when the index is terminated and empty.
            return entries.pollFirst();
        } finally {
            lock.unlock();
        }
    }

    /** Timed pop: waits up to {@code timeout} for the next entry (null on timeout or end of stream). */
    Entry poll(final long timeout, final TimeUnit unit) throws InterruptedException {
        // Converted before locking, so time spent acquiring the lock is not deducted from the
        // timeout.
        long remaining = unit.toNanos(timeout);
        lock.lock();
        try {
            while (entries.isEmpty() && !terminated) {
                if (remaining <= 0L) {
                    return null;
                }
                // awaitNanos returns the time left; a value at or below zero ends the wait on the
                // next check.
                remaining = available.awaitNanos(remaining);
            }
            return entries.pollFirst();
        } finally {
            lock.unlock();
        }
    }

    /** Signal end of stream: pending entries remain poppable, then {@link #take()} returns null. */
    void terminate() {
        lock.lock();
        try {
            terminated = true;
            available.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Terminal close: drop un-popped entries and ignore later appends. */
    void discard() {
        lock.lock();
        try {
            discarded = true;
            // Discard also terminates, so blocked take and poll calls return null instead of
            // waiting forever.
            terminated = true;
            entries.clear();
            available.signalAll();
        } finally {
            lock.unlock();
        }
    }

    int depth() {
        lock.lock();
        try {
            return entries.size();
        } finally {
            lock.unlock();
        }
    }
}
