package com.alnevio.sdk.message;

import java.util.Optional;

/**
 * Catch-all for any wire type/subtype the SDK does not recognise. Preserves the
 * raw object JSON so such messages are not silently dropped.
 */
public final class UnknownMessage extends SdkMessage {
    private final String wireSubtype;

    public UnknownMessage(String wireType, String wireSubtype, String uuid,
                          String sessionId, String rawJson) {
        super(wireType, uuid, sessionId, rawJson);
        // Checked after the superclass call because a constructor must call super first. The raw
        // JSON is the only record of an unrecognised message, so it is required.
        if (rawJson == null) {
            throw new NullPointerException("rawJson");
        }
        this.wireSubtype = wireSubtype;
    }

    /**
     * The unrecognised subtype, for wire types that carry one.
     * {@link Optional#empty()} for types without a subtype.
     */
    public Optional<String> wireSubtype() {
        // A null subtype comes back as empty.
        return Optional.ofNullable(wireSubtype);
    }
}
