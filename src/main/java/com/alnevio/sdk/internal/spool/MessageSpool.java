package com.alnevio.sdk.internal.spool;

import com.alnevio.sdk.AlnevioException;
import com.alnevio.sdk.SessionClosedException;
import com.alnevio.sdk.SpoolCapacityExceededException;
import com.alnevio.sdk.SpoolIoException;
import com.alnevio.sdk.message.SdkMessage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Message spool: bounded public ingress, an internal entry index, and a single dedicated
 * writer thread that is the sole disk writer.
 */
public final class MessageSpool implements AutoCloseable {
    public enum State { OPEN, FAILED, CLOSED }

    /** Decodes a raw JSON line into a message. */
    public interface MessageDecoder {
        SdkMessage decode(String json);
    }

    /** A raw frame waiting in ingress for the writer thread. */
    static final class Pending {
        final long sequence;
        final SdkMessage message;
        final String rawJson;

        Pending(final long sequence, final SdkMessage message, final String rawJson) {
            this.sequence = sequence;
            this.message = message;
            this.rawJson = rawJson;
        }
    }

    /** A delivered message with its sequence number. */
    public static final class SequencedMessage {
        private final long sequence;
        private final SdkMessage message;

        SequencedMessage(final long sequence, final SdkMessage message) {
            this.sequence = sequence;
            this.message = message;
        }

        public long sequence() { return sequence; }

        public SdkMessage message() { return message; }
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final SpoolConfig config;
    private final MessageDecoder decoder;
    private final SpillSegments spillSegments;
    private final ArrayBlockingQueue<Pending> ingress;
    private final SequenceIndex index = new SequenceIndex();
    /**
     * Guards sequence assignment, enqueue and the writer-shutdown flag. Spill store cleanup
     * uses {@link #storageLock} instead.
     */
    private final Object offerLock = new Object();
    /** Serializes reader and cleanup access to the spill store. */
    final Object storageLock = new Object();
    /**
     * Written only under storageLock by stopDeliveryLocked. Once set, every later delivery throws
     * it.
     */
    private AlnevioException deliveryFailure;
    private final AtomicInteger storageUsers = new AtomicInteger();
    private volatile boolean storageReleaseRequested;
    private final AtomicBoolean storageReleaseClaimed = new AtomicBoolean();
    private final CountDownLatch storageReleased = new CountDownLatch(1);
    /** Set once by close; afterwards delivery reports {@link #closedFailure()}. */
    private volatile boolean fullyClosed;
    private final CompletableFuture<AlnevioException> closedEvent = new CompletableFuture<>();
    /**
     * Guarded by offerLock and starts at 0.
     */
    private long nextSequence;
    /** Byte and entry accounting for the spool. */
    final AtomicLong memoryBytes = new AtomicLong();
    final AtomicLong diskBytes = new AtomicLong();
    final AtomicLong spillPending = new AtomicLong();
    private volatile boolean spilling;
    private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);
    private final AtomicReference<AlnevioException> failure = new AtomicReference<>();
    private volatile Consumer<AlnevioException> failureListener;
    private final SpoolWriter writer;
    private final Thread writerThread;
    private volatile boolean writerShutdown;

    public MessageSpool(final SpoolConfig config, final MessageDecoder decoder,
                        final SpillFile.Factory spillFactory) {
        if (config == null) { throw new NullPointerException("config"); }
        if (decoder == null) { throw new NullPointerException("decoder"); }
        this.config = config;
        this.decoder = decoder;
        final SpillFile.Factory factory = spillFactory != null
                ? spillFactory : SpillFile.defaultFactory(config.spillDirectory());
        this.spillSegments = new SpillSegments(factory, diskBytes, config.maxDiskBytes());
        // The bound is not back-pressure: a full queue fails the whole spool instead of blocking
        // the producer.
        this.ingress = new ArrayBlockingQueue<Pending>(config.ingressCapacity());
        this.writer = new SpoolWriter(this);
        this.writerThread = new Thread(writer, "alnevio-spool-writer");
        // Daemon, so a spool that was never closed does not keep the JVM alive.
        this.writerThread.setDaemon(true);
    }

    /** Start the dedicated writer thread. */
    public void start() {
        writerThread.start();
    }

    /**
     * Assign the next sequence and enqueue a frame. Returns false when the spool no longer
     * accepts messages; fails the spool and returns false if the bounded ingress is full.
     */
    public boolean offer(final SdkMessage message, final String rawJson) {
        if (message == null) { throw new NullPointerException("message"); }
        if (rawJson == null) { throw new NullPointerException("rawJson"); }
        synchronized (offerLock) {
            // The check runs under offerLock, so seal and close cannot slip in between this check
            // and the enqueue.
            if (state.get() != State.OPEN || writerShutdown) {
                return false;
            }
            final Pending pending = new Pending(nextSequence, message, rawJson);
            if (!ingress.offer(pending)) {
                // Runs while offerLock is held, so the failure listener also runs under offerLock
                // on this thread.
                fail(new SpoolCapacityExceededException(
                        "public message ingress is full (capacity=" + config.ingressCapacity() + ")"));
                return false;
            }
            // The sequence advances only after a successful enqueue, so a rejected frame consumes
            // no number.
            nextSequence++;
            return true;
        }
    }

    /** Blocking pop of the next message in sequence order, or null at end of stream. */
    public SequencedMessage take() throws InterruptedException {
        return deliver(index.take());
    }

    /**
     * Timed pop: waits up to {@code timeout} for the next in-order message. Returns null on
     * clean end of stream or when the wait timed out; use {@link #failure()} or
     * {@link #whenClosed} to tell them apart.
     */
    public SequencedMessage poll(final long timeout, final TimeUnit unit) throws InterruptedException {
        final SequenceIndex.Entry entry = index.poll(timeout, unit);
        return deliver(entry);
    }

    private SequencedMessage deliver(final SequenceIndex.Entry entry) {
        final byte[] data;
        // Registered before taking the lock. A concurrent close then defers releaseStorage until
        // leaveStorage in the finally block runs.
        enterStorage();
        try {
            synchronized (storageLock) {
                // Checked in order: close first, then stopped delivery, then end-of-stream
                // failure.
                final AlnevioException closed = closedFailure();
                if (closed != null) {
                    throw closed;
                }
                if (deliveryFailure != null) {
                    throw deliveryFailure;
                }
                // A null entry means a timeout or end of stream. A recorded failure is thrown;
                // otherwise null is returned.
                if (entry == null) {
                    final AlnevioException cause = failure.get();
                    if (cause != null) {
                        throw cause;
                    }
                    return null;
                }
                if (!entry.onDisk) {
                    // In-memory entries are already decoded; only release their accounting.
                    memoryBytes.addAndGet(-entry.sizeBytes);
                    return new SequencedMessage(entry.sequence, entry.message);
                }
                try {
                    // The read happens under storageLock, so releaseStorage cannot close the
                    // segments mid-read.
                    data = spillSegments.readAndRelease(entry);
                } catch (final IOException readFailure) {
                    throw stopDeliveryLocked(new SpoolIoException(
                            "failed to read or reclaim spilled frame (sequence="
                                    + entry.sequence + ")", readFailure));
                }
                spillPending.decrementAndGet();
            }
        } finally {
            leaveStorage();
        }
        // Decoding runs after leaveStorage, outside the lock. A decoder exception reaches the
        // caller, but the entry is already consumed.
        final SdkMessage message = decoder.decode(new String(data, UTF_8));
        return new SequencedMessage(entry.sequence, message);
    }

    /** Caller must hold {@link #storageLock}. Returns the failure now visible to delivery. */
    private AlnevioException stopDeliveryLocked(final AlnevioException cause) {
        // fail may lose to an earlier cause. Delivery then reports whichever failure was recorded
        // first.
        fail(cause);
        final AlnevioException terminal = failure.get();
        this.deliveryFailure = terminal;
        // Un-popped entries are dropped and their spilled bytes become unreachable once the
        // segments close, so all counters go back to zero.
        index.discard();
        spillSegments.close();
        memoryBytes.set(0L);
        diskBytes.set(0L);
        spillPending.set(0L);
        return terminal;
    }

    /**
     * Publish the first terminal failure: record it, release every blocked reader, and notify
     * the listener. Later calls return false.
     */
    public boolean fail(final AlnevioException cause) {
        if (cause == null) { throw new NullPointerException("cause"); }
        if (!failure.compareAndSet(null, cause)) {
            return false;
        }
        // compareAndSet, so a spool that is already CLOSED stays CLOSED.
        state.compareAndSet(State.OPEN, State.FAILED);
        writerShutdown = true;
        // terminate rather than discard: entries already indexed can still be delivered, and only
        // then does the reader see the failure.
        index.terminate();
        final Consumer<AlnevioException> listener = failureListener;
        if (listener != null) {
            try {
                listener.accept(cause);
            } catch (final Throwable listenerFault) {
                // A listener fault must never crash failure propagation.
            }
        }
        return true;
    }

    /** Observe the first terminal failure (invoked on the thread whose fail() call won). */
    public void setFailureListener(final Consumer<AlnevioException> listener) {
        this.failureListener = listener;
    }

    public State state() { return state.get(); }

    public AlnevioException failure() { return failure.get(); }

    /** After close: the recorded failure if any, else a SessionClosedException; null before close. */
    public AlnevioException closedFailure() {
        if (!fullyClosed) {
            return null;
        }
        final AlnevioException cause = failure.get();
        return cause != null
                ? cause
                : new SessionClosedException("message stream is closed");
    }

    /** Run the listener once the spool has been closed. */
    public void whenClosed(final Consumer<AlnevioException> listener) {
        // If close has already happened, the listener runs at once on the calling thread.
        // closedFailure is re-evaluated when it runs.
        closedEvent.thenAccept(ignored -> listener.accept(closedFailure()));
    }

    /** Whether spill is currently engaged. */
    public boolean isSpilling() { return spilling; }

    /** Stop accepting new messages. */
    public void seal() {
        synchronized (offerLock) {
            writerShutdown = true;
        }
    }

    @Override
    public void close() {
        closeAndAwaitStorageRelease();
    }

    /**
     * Close the spool, wait for the writer thread within the configured close budget and release
     * the spill store. Returns whether the storage was released before the deadline.
     */
    public boolean closeAndAwaitStorageRelease() {
        synchronized (offerLock) {
            fullyClosed = true;
            state.compareAndSet(State.OPEN, State.CLOSED);
            writerShutdown = true;
            // Frames still waiting for the writer are dropped, not spilled. Holding offerLock
            // means no offer can enqueue after this clear.
            ingress.clear();
        }
        index.discard();
        // Observers are notified before the bounded waits below.
        closedEvent.complete(closedFailure());
        final long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(config.closeBudgetMs());
        try {
            if (writerThread.isAlive()) {
                // With no time left the join returns immediately.
                TimeUnit.NANOSECONDS.timedJoin(writerThread, deadline - System.nanoTime());
            }
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // The flag is set before storageUsers is read. A reader leaving concurrently sees it and
        // releases, and storageReleaseClaimed lets only one release run.
        storageReleaseRequested = true;
        if (storageUsers.get() == 0) {
            releaseStorage();
        }
        try {
            // Shares the deadline with the join, so the total wait stays within closeBudgetMs.
            return storageReleased.await(Math.max(0L, deadline - System.nanoTime()),
                    TimeUnit.NANOSECONDS);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return storageReleased.getCount() == 0L;
        }
    }

    void enterStorage() {
        storageUsers.incrementAndGet();
    }

    void leaveStorage() {
        if (storageUsers.decrementAndGet() == 0 && storageReleaseRequested) {
            releaseStorage();
        }
    }

    private void releaseStorage() {
        // Close and the last leaveStorage may both get here. Only the first one performs the
        // release.
        if (!storageReleaseClaimed.compareAndSet(false, true)) {
            return;
        }
        try {
            synchronized (storageLock) {
                spillSegments.close();
                memoryBytes.set(0L);
                diskBytes.set(0L);
                spillPending.set(0L);
            }
        } finally {
            // Counted down in finally, so closeAndAwaitStorageRelease waiters are released even if
            // the cleanup throws.
            storageReleased.countDown();
        }
    }

    // ---- writer-support ---------------------------------------------------------------

    Pending pollIngress(final long timeout, final TimeUnit unit) throws InterruptedException {
        return ingress.poll(timeout, unit);
    }

    boolean ingressDrained() { return ingress.isEmpty(); }

    boolean writerShouldStop() {
        // FAILED or CLOSED stops the writer at once. After seal it first drains what is already
        // queued.
        return state.get() != State.OPEN || (writerShutdown && ingress.isEmpty());
    }

    SpoolConfig config() { return config; }

    SequenceIndex index() { return index; }

    boolean spillingFlag() { return spilling; }

    void setSpilling(final boolean value) { this.spilling = value; }

    /** Append a raw frame to the spill store; writer thread only. */
    SequenceIndex.Entry appendToDisk(final long sequence, final byte[] data) throws IOException {
        // After delivery stops the segments are closed, so the append is refused up front.
        if (deliveryFailure != null) {
            throw new IOException("spool delivery has stopped");
        }
        return spillSegments.append(sequence, data);
    }
}
