/*
 * Completes caller-facing stages on daemon notification threads instead of on whichever thread
 * completes the source stage. Each observed stage gets its own `CompletableFuture`, which is
 * completed on the executor or, if the executor rejects the task, on a fallback thread. With a
 * `reclaim` consumer, a successful value that cannot be delivered goes to `reclaim`, and an
 * `AtomicBoolean` keeps delivery and reclaim mutually exclusive.
 */
package com.alnevio.sdk.internal.session;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Delivers SessionStore stage completions to observers on notification threads.
 */
public final class StageNotifications {
    /**
     * Shared by all instances, so thread names stay distinct across them.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Daemon threads keep pending notifications from holding the JVM open.
     */
    private static final ThreadFactory THREADS = task -> {
        Thread thread = new Thread(task, "alnevio-sdk-notification-" + IDS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    };
    private final ExecutorService executor;
    private final ThreadFactory fallbackThreads;

    public StageNotifications() {
        this(Executors.newCachedThreadPool(THREADS));
    }

    StageNotifications(ExecutorService executor) {
        this(executor, THREADS);
    }

    StageNotifications(ExecutorService executor, ThreadFactory fallbackThreads) {
        this.executor = executor;
        this.fallbackThreads = fallbackThreads;
    }

    /**
     * Returns a separate stage that is completed on a notification thread.
     */
    public <T> CompletionStage<T> observe(CompletionStage<T> source) {
        return observe(source, null);
    }

    /**
     * Like observe, but hands a value the observer could not take to {@code reclaim}.
     */
    public <T> CompletionStage<T> observeOwned(CompletionStage<T> source, Consumer<? super T> reclaim) {
        if (reclaim == null) throw new NullPointerException("reclaim");
        return observe(source, reclaim);
    }

    private <T> CompletionStage<T> observe(CompletionStage<T> source, Consumer<? super T> reclaim) {
        CompletableFuture<T> observer = new CompletableFuture<>();
        try {
            // If registering the callback itself throws, that error becomes the observer's
            // failure.
            source.whenComplete((value, failure) -> dispatch(observer, value, failure, reclaim));
        } catch (Throwable registrationFailure) {
            dispatch(observer, null, registrationFailure, reclaim);
        }
        return observer;
    }

    private <T> void dispatch(CompletableFuture<T> observer, T value, Throwable failure,
                              Consumer<? super T> reclaim) {
        // Only successful values with a `reclaim` consumer need to be returned when undelivered.
        boolean owned = reclaim != null && failure == null;
        // The observer was already completed or cancelled by its holder, so the value goes
        // straight back to `reclaim`.
        if (observer.isDone()) {
            if (owned) reclaim.accept(value);
            return;
        }
        AtomicBoolean claimed = owned ? new AtomicBoolean() : null;
        Runnable settle = () -> {
            // Whichever path claims first, this task or the no-thread branch below, handles the
            // value; the other path does nothing.
            if (owned && !claimed.compareAndSet(false, true)) return;
            if (failure == null) {
                // `complete` returns false if the observer was finished in the meantime, and the
                // value is then reclaimed.
                if (!observer.complete(value) && owned) reclaim.accept(value);
            } else {
                observer.completeExceptionally(failure);
            }
        };
        try {
            executor.execute(settle);
        } catch (Throwable submissionFailure) {
            // The executor rejected the task; fall back to a dedicated thread.
            try {
                Thread fallback = fallbackThreads.newThread(settle);
                // Forced to daemon even if the supplied factory returns a non-daemon thread.
                fallback.setDaemon(true);
                fallback.start();
            } catch (Throwable fallbackFailure) {
                try {
                    System.err.println("Alnevio SDK notification delivery failed: no notification "
                            + "thread is available; an observer may remain incomplete.");
                } catch (Throwable ignored) {
                    // stderr is unavailable; nothing more can be reported.
                }
                // With no thread to run the settle task, the observer stays incomplete, and an
                // owned value is reclaimed here unless the task already claimed it.
                if (owned && claimed.compareAndSet(false, true)) reclaim.accept(value);
            }
        }
    }
}
