/*
 * Gives the spooled messages of one query or session to exactly one reader. A compare-and-set flag
 * lets either cursor() or forEach() claim the stream, and only once. Both paths read through the
 * same inner Cursor, which takes messages from the spool and treats a null take as the end.
 * forEach runs that cursor loop as a single task on the delivery lane and reports the outcome
 * through a future wrapped by the stage notifications. close() only runs the supplied hook, and
 * the cursor's close calls the same hook.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.internal.session.MessageHandlerContext;
import com.alnevio.sdk.internal.session.StageNotifications;
import com.alnevio.sdk.internal.spool.MessageSpool;
import com.alnevio.sdk.message.SdkMessage;

import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The ordered, forward-only stream of agent messages of one query or session. It has one reader:
 * either a blocking {@link #cursor()} or push delivery through {@link #forEach(MessageHandler)}.
 * A query's stream ends after its result; a failure of the session reaches the reader after the
 * messages received before it. Closing the stream closes its query or session.
 */
public final class MessageStream implements AutoCloseable {
    private final MessageSpool spool;
    private final Executor deliveryLane;
    private final Runnable closeHook;
    private final StageNotifications notifications;
    /**
     * This flag is set by the first reader and never reset. A second call to cursor() or forEach()
     * therefore fails even after the first reader has finished.
     */
    private final AtomicBoolean claimed = new AtomicBoolean();

    MessageStream(final MessageSpool spool, final Executor deliveryLane, final Runnable closeHook,
                  final StageNotifications notifications) {
        this.spool = spool;
        this.deliveryLane = deliveryLane;
        this.closeHook = closeHook;
        this.notifications = notifications;
    }

    /**
     * Returns the blocking cursor over this stream. {@code hasNext()} waits for the next message,
     * returns false at the end of the stream and throws the session's failure.
     */
    public MessageCursor cursor() {
        claim();
        return new Cursor();
    }

    /**
     * Delivers every message to {@code handler} on the session's delivery lane, in order. The stage
     * completes at the end of the stream and fails with the session's failure or the handler's.
     */
    public CompletionStage<Void> forEach(final MessageHandler handler) {
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        // The stream is claimed before scheduling, so a lane that rejects the task still uses up
        // the single reader slot. The caller then gets a failed stage, and calling again throws.
        claim();
        final CompletableFuture<Void> done = new CompletableFuture<Void>();
        try {
            // The whole stream is drained inside one lane task, so the handler receives messages
            // one at a time in spool order and never concurrently.
            deliveryLane.execute(() -> deliver(handler, done));
        } catch (RejectedExecutionException closed) {
            done.completeExceptionally(new SessionClosedException("message stream is closed", closed));
        }
        return notifications.observe(done);
    }

    /** Closes the query or session this stream belongs to, without blocking. */
    @Override
    public void close() {
        closeHook.run();
    }

    private void claim() {
        if (!claimed.compareAndSet(false, true)) {
            throw new IllegalStateException("the message stream already has a reader");
        }
    }

    private void deliver(final MessageHandler handler, final CompletableFuture<Void> done) {
        try {
            final Cursor messages = new Cursor();
            while (messages.hasNext()) {
                // Attributed to the spool, so a blocking close inside the handler is detected.
                MessageHandlerContext.invoke(spool, handler, messages.next());
            }
            done.complete(null);
        } catch (AlnevioException failure) {
            done.completeExceptionally(failure);
        } catch (Throwable handlerFailure) {
            done.completeExceptionally(new CallbackExecutionException(
                    "message handler failed", handlerFailure));
        }
    }

    private final class Cursor implements MessageCursor {
        /**
         * One message read ahead by hasNext and held until next() returns it; null means nothing
         * is buffered.
         */
        private SdkMessage next;
        /**
         * Set once the spool yields null, so later hasNext calls return false without calling take
         * again.
         */
        private boolean ended;

        @Override
        public boolean hasNext() {
            // Calling hasNext repeatedly without next() keeps returning the buffered message
            // rather than taking another, so no message is skipped.
            if (next != null) {
                return true;
            }
            if (ended) {
                return false;
            }
            final MessageSpool.SequencedMessage taken;
            try {
                taken = spool.take();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new ConsumerInterruptedException(
                        "interrupted while waiting for the next message", interrupted);
            }
            if (taken == null) {
                ended = true;
                return false;
            }
            next = taken.message();
            return true;
        }

        @Override
        public SdkMessage next() {
            if (!hasNext()) {
                throw new NoSuchElementException("the message stream has ended");
            }
            final SdkMessage message = next;
            // Clearing the buffer makes the next hasNext take a fresh message from the spool.
            next = null;
            return message;
        }

        /** Closes the stream, and with it the query or session. */
        @Override
        public void close() {
            MessageStream.this.close();
        }
    }
}
