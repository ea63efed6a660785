package com.alnevio.sdk.internal.runtime;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bounded executor for daemon-thread work that must remain cancellable after admitting every thread. A saturated pool rejects new
 * work immediately instead of accumulating an unbounded blocked-thread backlog.
 */
public final class BoundedCancellationExecutor {
    /**
     * Static factories only; the class holds no state.
     */
    private BoundedCancellationExecutor() {
    }

    /** Creates a pool of four daemon threads whose execution backlog is capped at 256 jobs. */
    public static ThreadPoolExecutor create(String namePrefix) {
        return create(job -> {
            Thread thread = new Thread(job, namePrefix);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Creates the bounded cancellation-work executor with a caller-owned thread factory. */
    public static ThreadPoolExecutor create(ThreadFactory factory) {
        // Core equals max, so jobs queue once all four threads are busy. With four running and 256
        // queued, the next submission throws RejectedExecutionException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(256), factory, new ThreadPoolExecutor.AbortPolicy());
        // Idle threads exit after 30 seconds, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
