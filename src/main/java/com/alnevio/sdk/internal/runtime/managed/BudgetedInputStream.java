package com.alnevio.sdk.internal.runtime.managed;

import com.alnevio.sdk.RuntimeInstallException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Bounds a blocking read by the install budget using the same call-and-discard
 * pattern as {@link ConnectionAwait}. Each read runs on a worker thread; the
 * caller polls it and, on a user cancellation or when the wall-clock deadline
 * passes, abandons the worker and throws, so the install path cannot hang in
 * a read that never returns.
 *
 * <p>Reads funnel through a small fixed pool rather than one thread each. When
 * every read worker is occupied the caller fails fast and retryably rather
 * than queueing a read that cannot start.
 */
final class BudgetedInputStream extends InputStream {

    /** Small bounded pool for blocking reads. */
    private static final ThreadPoolExecutor READS = new ThreadPoolExecutor(
            4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
            runnable -> {
                // Daemon, so a worker stuck in a read that never returns cannot keep the JVM alive
                // after the install gives up on it.
                Thread thread = new Thread(runnable, "alnevio-sdk-download-read");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    static {
        // Lets idle core threads exit after 30 seconds. At most 4 reads run and 4 wait in the
        // queue; a ninth concurrent read is rejected.
        READS.allowCoreThreadTimeOut(true);
    }

    private final InputStream source;
    private final DownloadWatchdog watchdog;
    private final ArchiveExtractor.Cancellation cancellation;

    BudgetedInputStream(InputStream source, DownloadWatchdog watchdog,
                        ArchiveExtractor.Cancellation cancellation) {
        this.source = source;
        this.watchdog = watchdog;
        this.cancellation = cancellation;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        // Masking keeps byte 0xFF as 255 instead of -1, which would read as end of stream.
        return read < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(final byte[] bytes, final int offset, final int length) throws IOException {
        if (bytes == null) {
            throw new NullPointerException();
        }
        // Written as a subtraction so a large offset plus length cannot overflow int and slip past
        // the check.
        if (offset < 0 || length < 0 || length > bytes.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length request returns 0 without using a worker, as the InputStream contract
        // requires.
        if (length == 0) {
            return 0;
        }
        // Read into a call-private buffer and copy the bytes out only once the
        // worker has finished. An abandoned read that the caller walked away
        // from may still complete later; writing into `bytes` directly would
        // let it smear data over the caller's subsequent reads. Reading into a
        // private buffer makes abandoned completions inert.
        final byte[] privateBuffer = new byte[Math.min(length, 64 * 1024)];
        // One call reads at most 64 KiB, e.g. a 1 MiB request still returns at most 65,536 bytes.
        // The source may return fewer, or -1 at end of stream.
        FutureTask<Integer> task = new FutureTask<>(() -> source.read(privateBuffer));
        try {
            READS.execute(task);
        } catch (RejectedExecutionException exhausted) {
            // Every read worker is busy. Fail fast and retryably instead of
            // queueing a read that cannot make progress.
            throw new RuntimeInstallException("runtime read workers are occupied; retry after network recovery");
        }
        try {
            while (true) {
                // Cancellation is checked before the deadline, so when both hold the caller sees
                // InstallCancelledException.
                if (cancellation != null && cancellation.cancelled()) {
                    throw new InstallCancelledException("runtime download read cancelled");
                }
                if (watchdog.deadlinePassed()) {
                    throw new RuntimeInstallException("runtime download exceeded its overall time budget");
                }
                try {
                    // Each wait lasts at most 50 ms, so cancel and deadline are re-checked at
                    // least that often. remainingMs() is never below 1.
                    int read = task.get(Math.min(POLL_MS, watchdog.remainingMs()), TimeUnit.MILLISECONDS);
                    if (read > 0) {
                        // The worker has finished and published its writes
                        // through the FutureTask, so copying out is safe.
                        System.arraycopy(privateBuffer, 0, bytes, offset, read);
                    }
                    // 0 and -1 copy nothing and are passed through unchanged.
                    return read;
                } catch (TimeoutException stillReading) {
                    // Loop to re-check cancel/deadline. A worker that returns
                    // after being abandoned only fills its private buffer.
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InstallCancelledException("runtime download read interrupted");
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof IOException) {
                // Unwrapped so the caller sees the source's own exception type, not
                // ExecutionException.
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException("runtime download read failed", cause);
        } finally {
            // Runs on every exit, including success. cancel(true) interrupts a worker that is
            // still reading, and remove() drops a task that never left the queue, so an abandoned
            // read does not hold a queue slot.
            task.cancel(true);
            READS.remove(task);
        }
    }

    private static final long POLL_MS = 50;
}
