package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.SessionClosedException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Serialized stdin writer with control-before-user priority: a dedicated
 * thread takes a continuous run of queued control frames before any queued
 * user/push frame, with a burst limit so user frames are never starved by
 * control chatter.
 *
 * <p>Each frame is written whole as UTF-8 bytes with exactly one trailing
 * {@code '\n'} and the stream is flushed after every frame.
 */
public final class PriorityStdinWriter implements AutoCloseable {
    /**
     * Example with limit 8: after 8 control frames in a row, one queued user frame is written
     * before control frames resume.
     */
    public static final int DEFAULT_CONTROL_BURST_LIMIT = 8;

    /**
     * Default bound for waiting on the writer thread after close or abort.
     */
    public static final long DEFAULT_STOP_BUDGET_MS = 5000L;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final byte NEWLINE = '\n';

    /**
     * Failure cause assigned to a frame rejected because the writer is
     * closing or closed, so a waiter learns the outcome instead of parking
     * on a never-completing future.
     */
    public static final class WriterClosedException extends SessionClosedException {
        private static final long serialVersionUID = 1L;

        WriterClosedException(String message) {
            super(message);
        }
    }

    /**
     * One queued frame and the future its caller waits on. {@link #tryCancel()}
     * cancels only a frame not yet selected for writing; a frame whose bytes
     * are in progress can no longer be cancelled.
     */
    public static final class WriteTicket {
        /**
         * PENDING moves by CAS to exactly one of WRITING, CANCELLED or REJECTED. Only the writer
         * thread moves WRITING on to DONE or FAILED.
         */
        private static final int PENDING = 0;
        private static final int WRITING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;
        private static final int REJECTED = 4;
        private static final int FAILED = 5;

        private final byte[] frameBytes;
        private final CompletableFuture<Void> completion = new CompletableFuture<>();
        private final AtomicInteger state = new AtomicInteger(PENDING);

        WriteTicket(byte[] frameBytes) {
            this.frameBytes = frameBytes;
        }

        /** @return the write outcome: completes when the frame is fully flushed. */
        public CompletionStage<Void> completion() {
            return completion;
        }

        /**
         * Whether the writer thread has begun writing this frame or finished
         * it. Callers use this to distinguish a frame that may already be
         * visible on the wire from one that was definitely never sent.
         */
        public boolean hasStartedWriting() {
            int current = state.get();
            return current == WRITING || current == DONE || current == FAILED;
        }

        /**
         * Cancels the frame only if it has not started writing.
         *
         * @return whether the frame was cancelled before being written
         */
        public boolean tryCancel() {
            if (state.compareAndSet(PENDING, CANCELLED)) {
                completion.completeExceptionally(new CancellationException("frame cancelled before write started"));
                return true;
            }
            return false;
        }

        boolean beginWrite() {
            return state.compareAndSet(PENDING, WRITING);
        }

        void completeWritten() {
            state.set(DONE);
            completion.complete(null);
        }

        /**
         * The state is claimed under the writer lock, but the future is completed later by
         * completeRejection, after the lock is released.
         */
        boolean reserveRejection() {
            return state.compareAndSet(PENDING, REJECTED);
        }

        void completeRejection(Throwable cause) {
            completion.completeExceptionally(cause);
        }

        /**
         * A plain set is enough: only the writer thread holds a ticket in WRITING. FAILED still
         * counts as started, since part of the frame may already be on the wire.
         */
        void failWrite(Throwable cause) {
            state.set(FAILED);
            completion.completeExceptionally(cause);
        }

        byte[] frameBytes() {
            return frameBytes;
        }
    }

    private final OutputStream out;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition work = lock.newCondition();
    private final ArrayDeque<WriteTicket> highQueue = new ArrayDeque<>();
    private final ArrayDeque<WriteTicket> normalQueue = new ArrayDeque<>();
    private final int controlBurstLimit;
    private final long stopBudgetMs;
    private final Thread writerThread;
    private final Consumer<Throwable> idleFailureListener;
    private boolean closing;
    private Throwable abortCause;
    private int consecutiveHighWrites;

    public PriorityStdinWriter(OutputStream out) {
        this(out, DEFAULT_CONTROL_BURST_LIMIT, DEFAULT_STOP_BUDGET_MS);
    }

    public PriorityStdinWriter(OutputStream out, int controlBurstLimit) {
        this(out, controlBurstLimit, DEFAULT_STOP_BUDGET_MS);
    }

    public PriorityStdinWriter(OutputStream out, int controlBurstLimit,
            long stopBudgetMs) {
        this(out, controlBurstLimit, stopBudgetMs, null);
    }

    /**
     * The burst limit and the stop budget must both be positive; a zero burst limit would starve
     * control frames.
     */
    PriorityStdinWriter(OutputStream out, int controlBurstLimit,
            long stopBudgetMs, Consumer<Throwable> idleFailureListener) {
        if (out == null) {
            throw new NullPointerException("out");
        }
        if (controlBurstLimit <= 0) {
            throw new IllegalArgumentException("controlBurstLimit must be positive");
        }
        if (stopBudgetMs <= 0) {
            throw new IllegalArgumentException("stopBudgetMs must be positive");
        }
        this.out = out;
        this.controlBurstLimit = controlBurstLimit;
        this.stopBudgetMs = stopBudgetMs;
        this.idleFailureListener = idleFailureListener;
        this.writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop();
            }
        }, "alnevio-stdin-writer");
        // Daemon, so a writer still blocked after the stop budget does not keep the JVM alive.
        this.writerThread.setDaemon(true);
    }

    /**
     * Starts the dedicated writer thread. Call once after the writer is
     * fully constructed; frames queued before start still drain in order.
     */
    public void start() {
        // A Thread can only be started once; a second call throws IllegalThreadStateException.
        writerThread.start();
    }

    /** Queues a control frame. */
    public WriteTicket enqueueControl(String frameJson) {
        return enqueue(frameJson, highQueue);
    }

    /** Queues a user/push frame that yields to queued control frames. */
    public WriteTicket enqueueInput(String frameJson) {
        return enqueue(frameJson, normalQueue);
    }

    private WriteTicket enqueue(String frameJson, ArrayDeque<WriteTicket> queue) {
        if (frameJson == null) {
            throw new NullPointerException("frameJson");
        }
        // Encoding happens before taking the lock, keeping the critical section short.
        WriteTicket ticket = new WriteTicket(frameJson.getBytes(UTF_8));
        Throwable rejection = null;
        lock.lock();
        try {
            if (closing || abortCause != null) {
                // Rejected before the queue is ever touched: post-close frames
                // must not linger in a queue no thread will drain.
                rejection = abortCause != null
                        ? abortCause : new WriterClosedException("stdin writer is closed");
                // This cannot fail: the ticket is new and has not been published to any other
                // thread.
                ticket.reserveRejection();
            } else {
                queue.addLast(ticket);
                // The writer thread is the only waiter, so signal is enough.
                work.signal();
            }
        } finally {
            lock.unlock();
        }
        if (rejection != null) {
            ticket.completeRejection(rejection);
        }
        return ticket;
    }

    private void writeLoop() {
        WriteTicket ticket = null;
        try {
            while (true) {
                List<WriteTicket> rejected = new ArrayList<WriteTicket>();
                Throwable rejection = null;
                boolean stop = false;
                lock.lock();
                try {
                    // The loop guards against spurious wakeups. It leaves only with work queued,
                    // or on close or abort.
                    while (highQueue.isEmpty() && normalQueue.isEmpty()
                            && !closing && abortCause == null) {
                        work.await();
                    }
                    if (abortCause != null) {
                        rejection = abortCause;
                        drainRejectedLocked(highQueue, rejected);
                        drainRejectedLocked(normalQueue, rejected);
                        stop = true;
                    } else {
                        // enqueue already refuses new frames once closing, so only control frames
                        // already queued still get written.
                        if (closing) {
                            // Normal close drops queued user/push frames
                            // terminally; control frames still flush below.
                            rejection = normalCloseRejection();
                            drainRejectedLocked(normalQueue, rejected);
                        }
                        // Reached only while closing, since the wait above exits with empty queues
                        // only then.
                        if (highQueue.isEmpty() && normalQueue.isEmpty()) {
                            stop = true;
                        } else {
                            ticket = selectNextLocked();
                            // Claimed under the lock; after this point tryCancel can no longer
                            // succeed for this ticket.
                            if (ticket != null && !ticket.beginWrite()) {
                                // Cancelled between selection and write start.
                                ticket = null;
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
                // Rejected waiters are completed outside the lock because their continuations may
                // run on this thread.
                completeRejected(rejected, rejection);
                if (stop) {
                    return;
                }
                // Null when the selected ticket had already been cancelled; the loop picks again.
                if (ticket == null) {
                    continue;
                }
                writeFrame(ticket);
                // Cleared so a later failure does not fail a ticket that already completed.
                ticket = null;
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored, and the interrupt is handled as an abort, so queued
            // frames fail rather than hang.
            abortWriter(new IOException("stdin writer was interrupted", interrupted), ticket, true);
        } catch (Throwable failure) {
            abortWriter(failure, ticket, true);
        }
    }

    private WriteTicket selectNextLocked() {
        // Normal frames are forced only when one is waiting; otherwise control keeps flowing and
        // the counter keeps rising. Example with limit 2, control H1 H2 H3 and user N1 queued: the
        // order is H1, H2, N1, H3.
        boolean forceNormal = consecutiveHighWrites >= controlBurstLimit && !normalQueue.isEmpty();
        if (!forceNormal && !highQueue.isEmpty()) {
            consecutiveHighWrites++;
            // A cancelled ticket is still polled and counted toward the burst; beginWrite discards
            // it afterwards.
            return highQueue.pollFirst();
        }
        if (!normalQueue.isEmpty()) {
            consecutiveHighWrites = 0;
            return normalQueue.pollFirst();
        }
        return null;
    }

    private void writeFrame(WriteTicket ticket) throws IOException {
        byte[] payload = ticket.frameBytes();
        // Payload and newline go into one array so each frame is a single write call.
        byte[] frame = new byte[payload.length + 1];
        System.arraycopy(payload, 0, frame, 0, payload.length);
        frame[payload.length] = NEWLINE;
        out.write(frame);
        // Flushed after every frame so the reader sees each line without waiting for the next one.
        out.flush();
        // The future completes only after the flush, never after a partial write.
        ticket.completeWritten();
    }

    private static void drainRejectedLocked(ArrayDeque<WriteTicket> queue, List<WriteTicket> rejected) {
        while (!queue.isEmpty()) {
            WriteTicket ticket = queue.pollFirst();
            // Tickets already cancelled are dropped from the queue without being completed a
            // second time.
            if (ticket.reserveRejection()) {
                rejected.add(ticket);
            }
        }
    }

    private static void completeRejected(List<WriteTicket> rejected, Throwable cause) {
        for (WriteTicket ticket : rejected) {
            ticket.completeRejection(cause);
        }
    }

    private static WriterClosedException normalCloseRejection() {
        return new WriterClosedException("user frame dropped by the closing stdin writer"
                + " before its write started");
    }

    /**
     * Closes normally and waits, bounded by the stop budget, for the writer
     * thread to stop; see {@link #closeAndAwaitStop()}.
     */
    @Override
    public void close() {
        closeAndAwaitStop();
    }

    /**
     * Closes normally: queued user/push frames are dropped and fail, later
     * frames are rejected, control frames already queued still flush, and
     * the writer thread exits once its queue drains. Then joins the writer
     * thread for at most the stop budget.
     *
     * @return whether the writer thread exited within the stop budget
     */
    public boolean closeAndAwaitStop() {
        List<WriteTicket> rejected = new ArrayList<WriteTicket>();
        lock.lock();
        try {
            closing = true;
            drainRejectedLocked(normalQueue, rejected);
            // Wakes an idle writer so it sees closing and exits once the control queue drains.
            work.signalAll();
        } finally {
            lock.unlock();
        }
        completeRejected(rejected, normalCloseRejection());
        // Returns false if the writer is still running after the budget, for example when blocked
        // in a write. Called from a completion callback on the writer thread, it cannot join
        // itself: the thread exits after the callback once its control queue drains.
        return Thread.currentThread() == writerThread || joinWriter();
    }

    /**
     * Aborts writing. Queued frames complete exceptionally with the first
     * abort cause (callers never hang), the writer thread is woken and, when
     * called from another thread, joined for at most the stop budget. A
     * thread blocked inside a write is not interrupted; unblocking it is
     * the caller's job (for example by closing the stream).
     */
    public void abort(Throwable cause) {
        abortWriter(cause, null, false);
    }

    private void abortWriter(Throwable cause, WriteTicket active, boolean unexpectedExit) {
        if (cause == null) {
            throw new NullPointerException("cause");
        }
        List<WriteTicket> rejected = new ArrayList<WriteTicket>();
        Throwable rejection;
        lock.lock();
        try {
            // The first cause wins. Waiters from every later abort see that same cause.
            if (abortCause == null) {
                abortCause = cause;
            }
            closing = true;
            rejection = abortCause;
            drainRejectedLocked(highQueue, rejected);
            drainRejectedLocked(normalQueue, rejected);
            work.signalAll();
        } finally {
            lock.unlock();
        }
        if (active != null) {
            // The in-flight ticket fails with this call's cause, which can differ from the
            // recorded first cause.
            active.failWrite(cause);
        }
        // Complete waiters only after releasing the lock: their
        // continuations may run synchronously on this thread.
        completeRejected(rejected, rejection);
        // The listener fires only when the writer thread died with no ticket to carry the failure,
        // so an idle failure is still reported.
        if (unexpectedExit && active == null && rejected.isEmpty()
                && idleFailureListener != null) {
            idleFailureListener.accept(rejection);
        }
        // The writer thread cannot join itself, so it skips the wait when aborting from its own
        // loop.
        if (Thread.currentThread() != writerThread) {
            joinWriter();
        }
    }

    private boolean joinWriter() {
        // A writer that was never started also counts as stopped.
        if (!writerThread.isAlive()) {
            return true;
        }
        try {
            writerThread.join(stopBudgetMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !writerThread.isAlive();
    }
}
