/*
 * Base for all SDK messages. It holds a required wire type plus an optional uuid, session id and
 * raw JSON text. Only wireType is null-checked; the other three may be null and are returned as
 * Optionals. All accessors are final, so subclasses cannot change how these base fields are
 * reported.
 */
package com.alnevio.sdk.message;

import java.util.Optional;

public abstract class SdkMessage {
    private final String wireType;
    private final String uuid;
    private final String sessionId;
    private final String rawJson;

    protected SdkMessage(String wireType, String uuid, String sessionId, String rawJson) {
        if (wireType == null) {
            throw new NullPointerException("wireType");
        }
        this.wireType = wireType;
        this.uuid = uuid;
        this.sessionId = sessionId;
        this.rawJson = rawJson;
    }

    public final String wireType() {
        return wireType;
    }

    public final java.util.Optional<String> uuid() {
        return java.util.Optional.ofNullable(uuid);
    }

    public final java.util.Optional<String> sessionId() {
        return java.util.Optional.ofNullable(sessionId);
    }

    public final java.util.Optional<String> rawJson() {
        return java.util.Optional.ofNullable(rawJson);
    }
}
