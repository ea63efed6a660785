package com.alnevio.sdk;

import java.util.Optional;

/**
 * SDK-owned diagnostic event for embedding observability without transport internals.
 */
public final class DiagnosticEvent {
    private final String type;
    private final String sessionId;
    private final String requestType;
    /**
     * These fields are boxed so that an unset value is null and shows as an empty Optional. A set
     * value of 0 stays distinct from unset.
     */
    private final Long durationMs;
    private final Integer queueDepth;
    private final Integer exitCode;
    private final String capability;
    private final String detail;

    /**
     * type is the only required field. The builder accepts a null type, but build fails here with
     * NullPointerException.
     */
    private DiagnosticEvent(final Builder builder) {
        if (builder.type == null) {
            throw new NullPointerException("type");
        }
        this.type = builder.type;
        this.sessionId = builder.sessionId;
        this.requestType = builder.requestType;
        this.durationMs = builder.durationMs;
        this.queueDepth = builder.queueDepth;
        this.exitCode = builder.exitCode;
        this.capability = builder.capability;
        this.detail = builder.detail;
    }

    /**
     * Creates a builder with the required stable event type.
     *
     * @param type stable diagnostic type
     * @return builder
     */
    public static Builder builder(final String type) {
        return new Builder(type);
    }

    /** @return stable diagnostic type */
    public String type() {
        return type;
    }

    /** @return optional session id */
    public Optional<String> sessionId() {
        return Optional.ofNullable(sessionId);
    }

    /** @return optional request type */
    public Optional<String> requestType() {
        return Optional.ofNullable(requestType);
    }

    /** @return optional duration in milliseconds */
    public Optional<Long> durationMs() {
        return Optional.ofNullable(durationMs);
    }

    /** @return optional pending control queue depth */
    public Optional<Integer> queueDepth() {
        return Optional.ofNullable(queueDepth);
    }

    /** @return optional CLI exit code */
    public Optional<Integer> exitCode() {
        return Optional.ofNullable(exitCode);
    }

    /** @return optional capability metadata */
    public Optional<String> capability() {
        return Optional.ofNullable(capability);
    }

    /** @return optional bounded diagnostic detail */
    public Optional<String> detail() {
        return Optional.ofNullable(detail);
    }

    @Override
    public String toString() {
        // Only fields that are set get appended. For example, type "x" with exit code 1 gives
        // "DiagnosticEvent{type=x, exitCode=1}".
        final StringBuilder sb = new StringBuilder("DiagnosticEvent{type=").append(type);
        if (sessionId != null) {
            sb.append(", sessionId=").append(sessionId);
        }
        if (requestType != null) {
            sb.append(", requestType=").append(requestType);
        }
        if (durationMs != null) {
            sb.append(", durationMs=").append(durationMs);
        }
        if (queueDepth != null) {
            sb.append(", queueDepth=").append(queueDepth);
        }
        if (exitCode != null) {
            sb.append(", exitCode=").append(exitCode);
        }
        if (capability != null) {
            sb.append(", capability=").append(capability);
        }
        if (detail != null) {
            sb.append(", detail=").append(detail);
        }
        return sb.append('}').toString();
    }

    /** Builder for diagnostic events. */
    public static final class Builder {
        /**
         * Fixed at creation. Every other field stays null until set and may be set again, with the
         * last call winning.
         */
        private final String type;
        private String sessionId;
        private String requestType;
        private Long durationMs;
        private Integer queueDepth;
        private Integer exitCode;
        private String capability;
        private String detail;

        private Builder(final String type) {
            this.type = type;
        }

        /** Sets session id. */
        public Builder sessionId(final String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        /** Sets request type. */
        public Builder requestType(final String requestType) {
            this.requestType = requestType;
            return this;
        }

        /** Sets duration in milliseconds. */
        public Builder durationMs(final long durationMs) {
            // Autoboxed on assignment. Once a numeric field is set, the builder has no way to
            // clear it.
            this.durationMs = durationMs;
            return this;
        }

        /** Sets pending control queue depth. */
        public Builder queueDepth(final int queueDepth) {
            this.queueDepth = queueDepth;
            return this;
        }

        /** Sets CLI exit code. */
        public Builder exitCode(final int exitCode) {
            this.exitCode = exitCode;
            return this;
        }

        /** Sets capability metadata. */
        public Builder capability(final String capability) {
            this.capability = capability;
            return this;
        }

        /** Sets bounded diagnostic detail. */
        public Builder detail(final String detail) {
            this.detail = detail;
            return this;
        }

        /** @return immutable diagnostic event */
        public DiagnosticEvent build() {
            // Each call copies the builder's current state into a new event, so later setter calls
            // leave events that are already built unchanged.
            return new DiagnosticEvent(this);
        }
    }
}
