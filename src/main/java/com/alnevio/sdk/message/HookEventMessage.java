/*
 * Message of wire type "hook_event" that names the event it reports. A null event name throws
 * NullPointerException at construction.
 */
package com.alnevio.sdk.message;

public final class HookEventMessage extends SdkMessage {
    public static final String WIRE_TYPE = "hook_event";
    private final String eventName;

    public HookEventMessage(String uuid, String sessionId, String rawJson, String eventName) {
        super(WIRE_TYPE, uuid, sessionId, rawJson);
        if (eventName == null) {
            throw new NullPointerException("eventName");
        }
        this.eventName = eventName;
    }

    public String eventName() {
        return eventName;
    }
}
