package com.alnevio.sdk.hook;

import java.util.Optional;

/**
 * Immutable registration for one SDK hook callback.
 *
 * <p>Use {@link #builder()} to configure the event name, optional matcher, handler, and timeout.
 * {@link Builder#build()} requires non-null {@code event} and {@code handler} values, and
 * {@link Builder#timeoutMs(long)} rejects negative timeouts. {@link #matcher()} is present only
 * for an explicitly supplied matcher. {@code toString()} omits the timeout and handler.</p>
 */
public final class HookRegistration {
    private final String event;
    private final String matcher;
    private final HookHandler handler;
    /**
     * Zero unless set, and never negative, because timeoutMs rejects values below zero.
     */
    private final long timeoutMs;
    /**
     * Copies the builder's fields, so later builder changes do not affect a registration that is
     * already built.
     */
    private HookRegistration(Builder b) {
        this.event = b.event;
        this.matcher = b.matcher;
        this.handler = b.handler;
        this.timeoutMs = b.timeoutMs;
    }
    public static Builder builder() { return new Builder(); }
    public String event() { return event; }
    public Optional<String> matcher() { return Optional.ofNullable(matcher); }
    public HookHandler handler() { return handler; }
    public long timeoutMs() { return timeoutMs; }

    @Override
    public String toString() {
        // Leaves out the timeout and handler. The matcher is shown only when one was supplied.
        return "HookRegistration{event=" + event
                + (matcher != null ? ", matcher=" + matcher : "") + '}';
    }

    public static final class Builder {
        private String event;
        private String matcher;
        private HookHandler handler;
        /**
         * Zero when timeoutMs is never called.
         */
        private long timeoutMs;
        private Builder() {}

        public Builder event(String event) {
            this.event = event; return this;
        }
        /**
         * A null matcher is accepted and leaves matcher() empty.
         */
        public Builder matcher(String matcher) {
            this.matcher = matcher; return this;
        }
        public Builder handler(HookHandler handler) {
            this.handler = handler; return this;
        }
        public Builder timeoutMs(long timeoutMs) {
            // Zero is accepted. A rejected call keeps the earlier value.
            if (timeoutMs < 0) {
                throw new IllegalArgumentException("timeoutMs must not be negative");
            }
            this.timeoutMs = timeoutMs;
            return this;
        }

        public HookRegistration build() {
            // Required fields are checked at build time rather than in the setters, so the setters
            // may be called in any order.
            if (event == null) throw new NullPointerException("event");
            if (handler == null) throw new NullPointerException("handler");
            return new HookRegistration(this);
        }
    }
}
