package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.internal.runtime.BoundedCancellationExecutor;
import com.alnevio.sdk.permission.CancellationToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Thread-safe cancellation source behind the {@link CancellationToken}
 * contract: a handler registered after cancellation runs immediately, and
 * every action registered before cancellation runs at most once.
 * {@link #cancel()} runs actions on the calling thread;
 * {@link #cancel(Executor)} hands them to the given executor, with a
 * dedicated backstop executor as the fallback when it rejects them.
 */
final class MutableCancellationToken implements CancellationToken {
    /** Backstop executor used when the dispatch executor rejects an action. */
    private static final ExecutorService LATE_CANCEL =
            BoundedCancellationExecutor.create("alnevio-sdk-late-cancel");

    /**
     * The wrapper keeps a throwing handler from escaping into the executor's worker. Only a
     * rejection falls back to the backstop; any other failure propagates to the caller.
     */
    private static void dispatch(Executor executor, Runnable action) {
        Runnable safe = () -> runSafely(action);
        try {
            executor.execute(safe);
        } catch (RejectedExecutionException closed) {
            // A closed executor no longer accepts work; the backstop still
            // runs the action, off the caller's thread.
            LATE_CANCEL.execute(safe);
        }
    }

    private final Object lock = new Object();
    private boolean cancelled;
    /** Set when the tracked call starts. */
    private boolean started;
    /**
     * The list is replaced, not cleared, at cancel. The old list then belongs to the cancelling
     * thread and is iterated outside the lock with no further writers.
     */
    private List<Runnable> actions = new ArrayList<>();
    /** Set at {@code cancel(Executor)}: handlers registered later are
     * dispatched there too rather than run on the caller's thread. */
    private volatile Executor dispatchExecutor;

    @Override
    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    @Override
    public void onCancel(Runnable action) {
        if (action == null) {
            throw new NullPointerException("action");
        }
        synchronized (lock) {
            if (!cancelled) {
                actions.add(action);
                return;
            }
        }
        // Cancel already ran (and swapped the list): run immediately, or
        // the late registration would never fire. After cancel(Executor)
        // pinned its executor, late registrations dispatch there too.
        Executor exec = dispatchExecutor;
        if (exec != null) {
            try {
                dispatch(exec, action);
            } catch (Throwable ignored) {
                // Executor failures never reach the registering caller.
            }
        } else {
            runSafely(action);
        }
    }

    /** Atomic latch before the tracked call dispatches on the wire: a
     * cancel already in effect refuses (the caller must not dispatch). */
    boolean tryStart() {
        synchronized (lock) {
            if (cancelled) {
                return false;
            }
            started = true;
            return true;
        }
    }

    void cancel() {
        List<Runnable> toRun;
        synchronized (lock) {
            // A repeat cancel is a no-op, so each registered action runs at most once.
            if (cancelled) {
                return;
            }
            cancelled = true;
            toRun = actions;
            actions = new ArrayList<>();
        }
        // Actions run outside the lock so slow handlers never block isCancelled or onCancel on
        // other threads. A handler that registers again sees cancelled and runs at once.
        for (Runnable action : toRun) {
            runSafely(action);
        }
    }

    /**
     * Cancels on an executor; once executed, handlers registered later
     * dispatch through it as well. Handler code never runs on the calling
     * thread: an action the executor rejects goes to the backstop executor,
     * and any other dispatch failure drops the action. A {@code null}
     * executor falls back to {@link #cancel()}.
     */
    void cancel(Executor executor) {
        if (executor == null) {
            cancel();
            return;
        }
        List<Runnable> toRun;
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            // This is set together with cancelled, so any late onCancel that sees cancelled also
            // sees this executor.
            dispatchExecutor = executor;
            toRun = actions;
            actions = new ArrayList<>();
        }
        for (Runnable action : toRun) {
            try {
                dispatch(executor, action);
            } catch (Throwable ignored) {
                // Never run handler code on the caller's thread: a failed
                // dispatch leaves the action unrun.
            }
        }
    }

    private static void runSafely(Runnable action) {
        try {
            action.run();
        } catch (Throwable ignored) {
            // A poison handler must not break cancellation for others.
        }
    }
}
