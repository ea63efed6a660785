package com.alnevio.sdk.hook;

import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

import java.util.Optional;

/**
 * A hook event delivered to an SDK hook handler.
 *
 * <p>{@link #of} requires an event name, accepts an optional matcher, and defaults a null
 * payload to an empty JSON object. {@code toString()} omits the matcher and payload.</p>
 */
public final class HookEvent {

    private final String eventName;
    private final String matcher;
    /**
     * Never null: of() supplies an empty JSON object in place of a null payload.
     */
    private final JsonValue payload;

    private HookEvent(String eventName, String matcher, JsonValue payload) {
        this.eventName = eventName;
        this.matcher = matcher;
        this.payload = payload;
    }

    /** Creates a hook event, defaulting a null payload to an empty JSON object. */
    public static HookEvent of(String eventName, String matcher, JsonValue payload) {
        if (eventName == null) throw new NullPointerException("eventName");
        // Only eventName is required. The matcher may be null, and matcher() then reports empty.
        return new HookEvent(
                eventName, matcher, payload != null ? payload : JsonObject.empty());
    }

    public String eventName() {
        return eventName;
    }

    public Optional<String> matcher() {
        return Optional.ofNullable(matcher);
    }

    public JsonValue payload() {
        return payload;
    }

    @Override
    public String toString() {
        // Adding the matcher or payload here would copy hook data into every log line that prints
        // the event.
        return "HookEvent{eventName=" + eventName + '}';
    }
}
