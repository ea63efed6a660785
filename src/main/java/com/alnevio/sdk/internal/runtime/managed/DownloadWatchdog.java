package com.alnevio.sdk.internal.runtime.managed;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bounds a runtime download by wall-clock time and user cancellation. A shared
 * timer watches each live transfer and, on expiry or cancellation, closes the
 * watched connection so any read blocked on it can fail instead of stalling
 * the install.
 */
final class DownloadWatchdog implements Closeable {

    /** Why a transfer was aborted, so the install path can classify the failure. */
    enum Reason { DEADLINE, CANCELLED }

    private static final long POLL_MS = 50;
    /**
     * One timer thread serves every watchdog, so poll() must not block. Closing is handed to
     * ABORTS for that reason.
     */
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "alnevio-sdk-download-watchdog");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /** Pool used to close a connection off the watchdog thread, so a blocked
     * {@code close()} never stalls the shared timer. */
    private static final ThreadPoolExecutor ABORTS = new ThreadPoolExecutor(
            4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256),
            runnable -> {
                Thread thread = new Thread(runnable, "alnevio-sdk-download-abort");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    static {
        ABORTS.allowCoreThreadTimeOut(true);
    }

    /** One abort in flight at a time; the timer only re-signals after
     * the pending {@code close()} returns. */
    private final AtomicBoolean abortRunning = new AtomicBoolean();

    private final long deadline;
    private final ArchiveExtractor.Cancellation cancellation;
    private final AtomicReference<Closeable> abortable = new AtomicReference<>();
    private final AtomicReference<Reason> fired = new AtomicReference<>();
    private final ScheduledFuture<?> task;

    DownloadWatchdog(long deadline, ArchiveExtractor.Cancellation cancellation) {
        this.deadline = deadline;
        this.cancellation = cancellation;
        // Fixed delay, so runs of one watchdog never overlap. Polling continues after a bound
        // fires and stops only in close().
        this.task = TIMER.scheduleWithFixedDelay(this::poll, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
    }

    /** Starts watching a live, closable transfer; if the budget already lapsed it aborts now. */
    void watch(Closeable connection) {
        abortable.set(connection);
        // Close the window where expiry raced the transfer becoming live.
        poll();
    }

    /**
     * Why the transfer was aborted, or {@code null} if no bound has fired.
     * Closing the connection makes a blocked read fail, so a caller cannot
     * always tell an abort from an ordinary I/O error; this reports which
     * bound fired.
     */
    Reason fired() {
        return fired.get();
    }

    boolean deadlinePassed() {
        // deadline is a System.nanoTime() value. Comparing the difference stays correct if
        // nanoTime wraps.
        return System.nanoTime() - deadline >= 0;
    }

    /**
     * Time left until the wall-clock budget lapses, in milliseconds, for
     * bounding otherwise-blocking waits. Returns at least 1 so a wait never
     * degenerates to a non-blocking poll in a tight loop right at the deadline.
     */
    long remainingMs() {
        // toMillis truncates: 0.4 ms left gives 0, raised to 1. A passed deadline gives a negative
        // value, also raised to 1.
        return Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
    }

    private void poll() {
        Reason reason = null;
        // Deadline is checked first, so when both hold the recorded reason is DEADLINE.
        if (System.nanoTime() - deadline >= 0) {
            reason = Reason.DEADLINE;
        } else if (cancellation != null && cancellation.cancelled()) {
            reason = Reason.CANCELLED;
        }
        if (reason == null) {
            return;
        }
        // The first reason sticks. A cancellation after expiry does not overwrite DEADLINE.
        fired.compareAndSet(null, reason);
        final Closeable connection = abortable.get();
        // Because polling continues, close() is issued again on each tick after the previous one
        // returns, so the connection may be closed more than once.
        if (connection != null && abortRunning.compareAndSet(false, true)) {
            try {
                ABORTS.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.close();
                        } catch (IOException ignored) {
                            // Best-effort; the caller unwinds via its own cancellation/deadline check.
                        } catch (RuntimeException swallowed) {
                            // Best-effort as well.
                        } finally {
                            // Reset in finally so a close that threw can be retried on the next
                            // tick.
                            abortRunning.set(false);
                        }
                    }
                });
            } catch (RejectedExecutionException saturated) {
                // The abort pool is full; clear the flag so the next poll retries.
                abortRunning.set(false);
            }
        }
    }

    @Override
    public void close() {
        task.cancel(false);
        // Later polls find no connection to close. A poll already running may still close the one
        // it has read.
        abortable.set(null);
    }
}
