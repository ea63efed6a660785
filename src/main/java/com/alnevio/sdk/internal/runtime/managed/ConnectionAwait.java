package com.alnevio.sdk.internal.runtime.managed;

import com.alnevio.sdk.RuntimeInstallException;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a blocking connection open outside the caller thread so that a worker
 * stuck in it cannot stall an install past its wall-clock deadline or user
 * cancellation.
 *
 * <p>Workers come from a small pool fed through a
 * {@link java.util.concurrent.SynchronousQueue}: once every worker is busy a
 * new call fails fast and retryably instead of waiting behind them. If the
 * caller gives up before claiming the opened exchange, the worker closes it.
 */
final class ConnectionAwait {

    interface Opener {
        HttpExchange open() throws IOException;
    }

    /** Bounded pool for blocking connection opens. */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            0, 4, 30, TimeUnit.SECONDS, new SynchronousQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "alnevio-sdk-connect");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * exchange, claimed and abandoned are shared between caller and worker and are guarded by this
     * instance's monitor.
     */
    private HttpExchange exchange;
    private boolean claimed;
    private boolean abandoned;

    /**
     * Completes once the exchange is open and its status has been read. Only the completion
     * matters to the caller, not the value.
     */
    private final CompletableFuture<Integer> ready = new CompletableFuture<>();

    static HttpExchange open(Opener opener, DownloadWatchdog watchdog,
                             ArchiveExtractor.Cancellation cancellation) throws IOException {
        ConnectionAwait call = new ConnectionAwait();
        try {
            WORKERS.execute(() -> call.run(opener));
        } catch (RejectedExecutionException poolBusy) {
            // Every worker is busy; shed the call instead of waiting.
            throw new RuntimeInstallException("runtime connection workers are occupied; retry after DNS/network recovery");
        }
        try {
            while (true) {
                if (cancellation != null && cancellation.cancelled()) {
                    throw new InstallCancelledException("runtime connection cancelled");
                }
                if (watchdog.deadlinePassed()) {
                    throw new RuntimeInstallException("runtime connection exceeded its overall time budget");
                }
                try {
                    call.ready.get(Math.min(POLL_MS, watchdog.remainingMs()), TimeUnit.MILLISECONDS);
                    // Claiming under the lock makes the worker's finally see claimed and leave the
                    // returned exchange open.
                    synchronized (call) {
                        call.claimed = true;
                        call.notifyAll();
                        return call.exchange;
                    }
                } catch (TimeoutException stillConnecting) {
                    // Loop to re-check cancel/deadline.
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InstallCancelledException("runtime connection interrupted");
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException("runtime connection failed", cause);
        } finally {
            // Also runs after a successful claim, and then leaves abandoned false. notifyAll
            // releases the worker waiting in run() in either case.
            synchronized (call) {
                if (!call.claimed) {
                    call.abandoned = true;
                }
                call.notifyAll();
            }
        }
    }

    private void run(Opener opener) {
        try {
            exchange = opener.open();
            synchronized (this) {
                // The caller may have left while the open was blocking. Returning here leaves
                // ready incomplete, and finally closes the late exchange.
                if (abandoned) {
                    return;
                }
            }
            // status() may block, so it runs outside the lock, and abandonment is checked again
            // afterwards.
            int status = exchange.status();
            synchronized (this) {
                if (abandoned) {
                    return;
                }
                ready.complete(status);
                // Hold the exchange until the caller claims or abandons it.
                while (!claimed && !abandoned) {
                    wait();
                }
            }
        } catch (Throwable failure) {
            // Failures from open() or status() reach the caller as ExecutionException. If the
            // caller has already left, nothing reads them.
            ready.completeExceptionally(failure);
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            // Closes the exchange whenever the caller did not take it: after abandonment, or when
            // status() threw.
            if (!claimed && exchange != null) {
                try {
                    exchange.close();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
    }

    private static final long POLL_MS = 50;
}
