/*
 * Runs as the spool's writer loop. It polls the ingress queue, decides for each frame whether it
 * stays in memory or goes to the spill files, and appends the resulting entry to the sequence
 * index while holding the storage lock. Spilling is sticky. It starts when a frame would push
 * memory above the high watermark. It ends only when no spilled frame is unread and memory is at
 * or below the low watermark. An interrupt outside a requested stop, or any other throwable, fails
 * the spool. The index is terminated on every exit path.
 */
package com.alnevio.sdk.internal.spool;

import com.alnevio.sdk.AlnevioException;
import com.alnevio.sdk.SpoolCapacityExceededException;
import com.alnevio.sdk.SpoolIoException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * SpoolWriter stage: consumes frames off the ingress queue, decides whether each frame stays
 * in memory or is written to the spill files, and indexes the resulting entry.
 */
final class SpoolWriter implements Runnable {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Ingress poll timeout while idle. */
    private static final long IDLE_POLL_MILLIS = 25;

    private final MessageSpool spool;

    SpoolWriter(MessageSpool spool) {
        this.spool = spool;
    }

    @Override
    public void run() {
        try {
            // The poll times out after 25 ms, so the stop flag is rechecked regularly even when no
            // frames arrive.
            while (!spool.writerShouldStop()) {
                MessageSpool.Pending pending = spool.pollIngress(
                        IDLE_POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (pending == null) {
                    continue;
                }
                // enterStorage is paired with leaveStorage in finally, so a throwing process still
                // leaves storage.
                spool.enterStorage();
                try {
                    synchronized (spool.storageLock) {
                        // Once a failure is recorded, frames that are still polled are dropped
                        // without being indexed.
                        if (spool.closedFailure() == null && spool.failure() == null) {
                            process(pending);
                        }
                    }
                } finally {
                    spool.leaveStorage();
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // An interrupt during a requested stop counts as normal shutdown and records no
            // failure.
            if (!spool.writerShouldStop()) {
                spool.fail(new AlnevioException(
                        "SPOOL_WORKER_FAILED",
                        "spool writer was interrupted",
                        false,
                        interrupted));
            }
        } catch (Throwable unexpected) {
            spool.fail(new AlnevioException(
                    "SPOOL_WORKER_FAILED",
                    "spool writer terminated unexpectedly",
                    false,
                    unexpected));
        } finally {
            // In finally, so the index is terminated whether the loop stopped, was interrupted or
            // threw.
            spool.index().terminate();
        }
    }

    private void process(MessageSpool.Pending pending) {
        SpoolConfig config = spool.config();
        // Computes the UTF-8 size from the string without encoding it. Only disk-bound frames are
        // encoded.
        int size = utf8Length(pending.rawJson);
        if (spool.spillingFlag()) {
            // The epoch check runs before this frame's placement, so this frame may already go
            // back to memory.
            maybeCloseSpillEpoch(config);
            if (spool.failure() != null) {
                return;
            }
        }
        // Start spilling only once this frame would push memory above the high watermark.
        if (!spool.spillingFlag()
                && spool.memoryBytes.get() + size > config.memoryHighWatermarkBytes()) {
            spool.setSpilling(true);
        }
        if (spool.spillingFlag()) {
            writeToDisk(pending, config);
        } else {
            spool.memoryBytes.addAndGet(size);
            spool.index().append(SequenceIndex.Entry.inMemory(
                    pending.sequence, size, pending.message));
        }
    }

    private void maybeCloseSpillEpoch(SpoolConfig config) {
        // Return to memory mode only after every spilled frame has been read back and the
        // in-memory level is at or below the low watermark, so ordering stays contiguous.
        if (spool.spillPending.get() == 0L
                && spool.memoryBytes.get() <= config.memoryLowWatermarkBytes()) {
            spool.setSpilling(false);
        }
    }

    private void writeToDisk(MessageSpool.Pending pending, SpoolConfig config) {
        byte[] data = pending.rawJson.getBytes(UTF_8);
        // Comparing against the remaining headroom avoids overflow from adding to diskBytes. With
        // a cap of 1000, 990 used and a 20-byte frame, 20 > 10 fails the spool.
        if (data.length > config.maxDiskBytes() - spool.diskBytes.get()) {
            // Fail rather than evict unread spilled frames.
            spool.fail(new SpoolCapacityExceededException(
                    "spool hard disk cap exceeded (maxDiskBytes="
                            + config.maxDiskBytes() + ")"));
            return;
        }
        SequenceIndex.Entry entry;
        try {
            entry = spool.appendToDisk(pending.sequence, data);
        } catch (IOException spillFailure) {
            spool.fail(new SpoolIoException(
                    "failed to spill frame (sequence=" + pending.sequence + ")",
                    spillFailure));
            return;
        }
        // Incremented only after a successful append, so a failed spill never blocks the return to
        // memory mode.
        spool.spillPending.incrementAndGet();
        spool.index().append(entry);
    }

    /**
     * Counts 1 byte below 0x80 and 2 below 0x800. A high surrogate counts 4 and skips the
     * following char. Anything else counts 3. For example, "é€" gives 2 + 3 = 5.
     */
    private static int utf8Length(String value) {
        int length = 0;
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (ch < 0x80) {
                length += 1;
            } else if (ch < 0x800) {
                length += 2;
            } else if (Character.isHighSurrogate(ch)) {
                length += 4;
                index++;
            } else {
                length += 3;
            }
        }
        return length;
    }
}
