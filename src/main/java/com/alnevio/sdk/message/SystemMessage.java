/*
 * Base for messages of wire type "system", which are told apart by subtype. The class is not final
 * and can be used directly for any subtype. A null subtype makes subtype() return empty.
 */
package com.alnevio.sdk.message;

import java.util.Optional;

public class SystemMessage extends SdkMessage {
    public static final String WIRE_TYPE = "system";
    private final String subtype;

    public SystemMessage(String uuid, String sessionId, String rawJson, String subtype) {
        super(WIRE_TYPE, uuid, sessionId, rawJson);
        this.subtype = subtype;
    }

    public final java.util.Optional<String> subtype() {
        return java.util.Optional.ofNullable(subtype);
    }
}
