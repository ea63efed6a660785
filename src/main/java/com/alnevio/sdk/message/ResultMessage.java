/*
 * Represents the turn-ending result message. It keeps both the raw wire subtype and error flag and
 * an outcome derived from them. Callers fill a Builder, and build() passes it to the private
 * constructor. The constructor requires a subtype, copies the error list and normalizes the
 * outcome. terminatesTurn always returns true.
 */
package com.alnevio.sdk.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class ResultMessage extends SdkMessage implements TurnTerminalMessage {
    public static final String WIRE_TYPE = "result";
    public static final String SUBTYPE_SUCCESS = "success";
    /**
     * Matching is by prefix alone, so any subtype that starts with "error", such as
     * "error_timeout" or even "errors", counts as an error.
     */
    private static final String ERROR_SUBTYPE_PREFIX = "error";

    private final String wireSubtype;
    private final Boolean wireIsError;
    private final ResultOutcome outcome;
    private final String result;
    private final List<String> errors;
    private final Usage usage;

    private ResultMessage(Builder builder) {
        super(WIRE_TYPE, builder.uuid, builder.sessionId, builder.rawJson);
        // The subtype is checked only here, so a builder that never set wireSubtype fails from
        // build(), not from a setter.
        if (builder.wireSubtype == null) {
            throw new NullPointerException("wireSubtype");
        }
        wireSubtype = builder.wireSubtype;
        wireIsError = builder.wireIsError;
        outcome = normalize(builder.wireSubtype, builder.wireIsError);
        result = builder.result;
        // Copied at build time, so changes to the list passed to Builder.errors afterward do not
        // reach the message. Null elements are not rejected.
        errors = Collections.unmodifiableList(new ArrayList<String>(builder.errors));
        usage = builder.usage;
    }

    /**
     * The checks run in order: an explicit true flag wins, then the "error" prefix, then an exact
     * "success". Examples: ("success", true) gives ERROR; ("success", null) gives SUCCESS;
     * ("error_x", false) gives ERROR because a false flag never forces success; ("cancelled",
     * false) gives UNKNOWN.
     */
    private static ResultOutcome normalize(String subtype, Boolean isError) {
        if (Boolean.TRUE.equals(isError)) {
            return ResultOutcome.ERROR;
        }
        if (subtype.startsWith(ERROR_SUBTYPE_PREFIX)) {
            return ResultOutcome.ERROR;
        }
        if (SUBTYPE_SUCCESS.equals(subtype)) {
            return ResultOutcome.SUCCESS;
        }
        return ResultOutcome.UNKNOWN;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Original wire subtype, such as {@link #SUBTYPE_SUCCESS}.
     */
    public String wireSubtype() {
        return wireSubtype;
    }

    /**
     * Original optional wire error flag; {@link #outcome()} is derived from it and the subtype.
     */
    public java.util.Optional<Boolean> wireIsError() {
        return java.util.Optional.ofNullable(wireIsError);
    }

    public ResultOutcome outcome() {
        return outcome;
    }

    public java.util.Optional<String> result() {
        return java.util.Optional.ofNullable(result);
    }

    /**
     * Error strings; the list is immutable and preserves order and duplicates.
     */
    public List<String> errors() {
        return errors;
    }

    public Usage usage() {
        return usage;
    }

    @Override
    public boolean terminatesTurn() {
        return true;
    }

    public static final class Builder {
        private String uuid;
        private String sessionId;
        private String rawJson;
        private String wireSubtype;
        private Boolean wireIsError;
        private String result;
        /**
         * The defaults let build() work without calling errors() or usage(). Those setters reject
         * null to keep both fields non-null.
         */
        private List<String> errors = Collections.emptyList();
        private Usage usage = Usage.empty();

        private Builder() {
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder rawJson(String rawJson) {
            this.rawJson = rawJson;
            return this;
        }

        public Builder wireSubtype(String wireSubtype) {
            this.wireSubtype = wireSubtype;
            return this;
        }

        public Builder wireIsError(Boolean wireIsError) {
            this.wireIsError = wireIsError;
            return this;
        }

        public Builder result(String result) {
            this.result = result;
            return this;
        }

        public Builder errors(List<String> errors) {
            if (errors == null) {
                throw new NullPointerException("errors");
            }
            // Stored by reference until build() copies it. A builder reused for several builds
            // copies whatever list it holds at each call.
            this.errors = errors;
            return this;
        }

        public Builder usage(Usage usage) {
            if (usage == null) {
                throw new NullPointerException("usage");
            }
            this.usage = usage;
            return this;
        }

        public ResultMessage build() {
            return new ResultMessage(this);
        }
    }
}
