package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.MessageHandler;
import com.alnevio.sdk.message.SdkMessage;

/**
 * Thread-local marker for code currently running inside
 * {@link MessageHandler#onMessage(com.alnevio.sdk.message.SdkMessage)}.
 *
 * <p>The frames form a stack of owners, so nested callbacks can be attributed to their owner.
 * Pushes and pops are scoped to a single synchronous handler callback.
 */
public final class MessageHandlerContext {

    /**
     * Top of a per-thread linked stack; null means the thread is not inside any handler callback.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<Frame>();

    private static final class Frame {
        final Object owner;
        final Frame previous;

        Frame(Object owner, Frame previous) {
            this.owner = owner;
            this.previous = previous;
        }
    }

    private MessageHandlerContext() {
    }

    /** Whether the current thread is anywhere below a handler callback. */
    public static boolean isActive() {
        return ACTIVE.get() != null;
    }

    /**
     * Whether the current thread is inside a callback belonging to {@code owner}.
     */
    public static boolean isActive(Object owner) {
        for (Frame frame = ACTIVE.get(); frame != null; frame = frame.previous) {
            // Owners are compared by identity, not equals, and every enclosing frame is checked,
            // not only the innermost one.
            if (frame.owner == owner) {
                return true;
            }
        }
        return false;
    }

    /** Invokes {@code handler} with the context attributed to {@code owner} for its synchronous duration. */
    public static void invoke(Object owner, MessageHandler handler, SdkMessage message) throws Exception {
        Frame previous = ACTIVE.get();
        ACTIVE.set(new Frame(owner, previous));
        try {
            handler.onMessage(message);
        } finally {
            // The outermost call clears the ThreadLocal completely, so pooled threads do not keep
            // a stale frame. Nested calls restore the enclosing frame, even when the handler
            // throws.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }
}
