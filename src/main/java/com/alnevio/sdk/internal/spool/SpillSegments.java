/*
 * Stores spilled frames as bytes across a run of spill files, moving to a new file once the
 * current one cannot take the next frame, and keeps the shared disk-byte counter in step with
 * every file's growth and reclamation. append writes into the active segment and returns an index
 * entry that carries the segment and offset. readAndRelease reads the bytes back through that
 * entry and lowers the segment's outstanding count. When the count reaches zero the file is
 * reclaimed. close closes every tracked file and forgets them.
 */
package com.alnevio.sdk.internal.spool;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Append-oriented spill-file segmentation and exact reclamation accounting.
 */
final class SpillSegments {
    private static final long MAX_SEGMENT_BYTES = 1024 * 1024L;

    private final SpillFile.Factory factory;
    private final AtomicLong diskBytes;
    private final long targetBytes;
    private final Set<Segment> segments = new LinkedHashSet<>();
    private Segment active;

    SpillSegments(SpillFile.Factory factory, AtomicLong diskBytes, long diskCap) {
        this.factory = factory;
        this.diskBytes = diskBytes;
        // Target is a quarter of the disk cap, clamped to between 1 byte and 1 MiB. A 1 GiB cap
        // gives 1 MiB, a 400 KiB cap gives 100 KiB, and a cap of 3 gives 0, raised to 1.
        this.targetBytes = Math.max(1, Math.min(MAX_SEGMENT_BYTES, diskCap / 4));
    }

    SequenceIndex.Entry append(long sequence, byte[] data) throws IOException {
        // An empty segment accepts any frame, so a frame larger than the target gets a segment to
        // itself. With a target of 100, a size of 80 and a 30-byte frame, 30 > 20 seals the
        // segment.
        if (active != null
                && active.file.size() > 0
                && data.length > targetBytes - active.file.size()) {
            try {
                active.file.seal();
            } finally {
                // Clearing in finally means a failed seal still leads to a fresh segment rather
                // than another append to the sealed one.
                active = null;
            }
        }
        if (active == null) {
            active = new Segment(factory.create());
            segments.add(active);
        }
        long before = active.file.size();
        long offset;
        try {
            offset = active.file.append(data);
        } finally {
            // Counts the bytes the file actually grew by, even when append throws partway.
            diskBytes.addAndGet(active.file.size() - before);
        }
        active.pending += 1;
        return SequenceIndex.Entry.onDisk(
                sequence, data.length, active, offset);
    }

    byte[] readAndRelease(SequenceIndex.Entry entry) throws IOException {
        Segment segment = entry.segment;
        byte[] data = segment.file.read(entry.diskOffset, entry.sizeBytes);
        segment.pending -= 1;
        // Reclaim only after the last unread frame of this segment has been read. The active
        // segment is reset in place so appends can continue into it.
        if (segment.pending == 0) {
            // The size is captured before reset or delete so the counter drops by what the file
            // held.
            long bytes = segment.file.size();
            try {
                if (segment == active) {
                    segment.file.reset();
                } else {
                    segment.file.delete();
                    segments.remove(segment);
                }
            } catch (SecurityException denied) {
                throw new IOException(
                        "spill reclamation was denied", denied);
            }
            diskBytes.addAndGet(-bytes);
        }
        return data;
    }

    void close() {
        for (Segment segment : segments) {
            segment.file.close();
        }
        segments.clear();
        active = null;
    }

    static final class Segment {
        final SpillFile file;
        long pending;

        Segment(SpillFile file) {
            this.file = file;
        }
    }
}
