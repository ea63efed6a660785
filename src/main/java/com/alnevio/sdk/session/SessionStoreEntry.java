/*
 * Wraps one transcript entry as its raw JSON text and also extracts the optional type, uuid and
 * timestamp string members when the text parses to a JSON object. Parsing is best effort: text
 * that is not JSON, or JSON that is not an object, is still accepted with all metadata absent.
 * Identity depends on the raw text alone.
 */
package com.alnevio.sdk.session;

import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

import java.util.Optional;

/**
 * One JSON value in a session transcript.
 *
 * <p>The original JSON is preserved exactly. Type, UUID, and timestamp are best-effort metadata for
 * fast filtering and do not replace implementation-specific validation.</p>
 */
public final class SessionStoreEntry {
    private final String rawJson;
    private final String type;
    private final String uuid;
    private final String timestamp;

    private SessionStoreEntry(
        final String rawJson,
        final String type,
        final String uuid,
        final String timestamp
    ) {
        this.rawJson = rawJson;
        this.type = type;
        this.uuid = uuid;
        this.timestamp = timestamp;
    }

    public static SessionStoreEntry of(final String rawJson) {
        if (rawJson == null) {
            throw new NullPointerException("rawJson");
        }
        // Only null and empty text are rejected; any other text, valid JSON or not, yields an
        // entry.
        if (rawJson.isEmpty()) {
            throw new IllegalArgumentException("rawJson must not be empty");
        }

        String type = null;
        String uuid = null;
        String timestamp = null;

        // Any RuntimeException from parsing or access is swallowed, so all three fields stay null.
        try {
            final JsonValue parsed = JsonValue.parse(rawJson);
            // Arrays, numbers and other non-object values keep all metadata null.
            if (parsed.isObject()) {
                final JsonObject object = parsed.asObject();
                type = stringMember(object, "type");
                uuid = stringMember(object, "uuid");
                timestamp = stringMember(object, "timestamp");
            }
        } catch (final RuntimeException ignored) {
            // Preserve unknown/non-JSON entries without requiring a store-specific validator.
        }

        return new SessionStoreEntry(rawJson, type, uuid, timestamp);
    }

    /**
     * Absent or non-string members give null, e.g. {"type":5} makes type() empty.
     */
    private static String stringMember(final JsonObject object, final String name) {
        final JsonValue value = object.get(name);
        return value != null && value.isString() ? value.asString() : null;
    }

    public String rawJson() { return rawJson; }
    public Optional<String> type() { return Optional.ofNullable(type); }
    public Optional<String> uuid() { return Optional.ofNullable(uuid); }
    public Optional<String> timestamp() { return Optional.ofNullable(timestamp); }

    @Override
    public boolean equals(final Object other) {
        // Compares raw text only, so {"a":1} and { "a": 1 } are unequal although they parse alike.
        return other instanceof SessionStoreEntry
            && rawJson.equals(((SessionStoreEntry) other).rawJson);
    }

    @Override
    public int hashCode() {
        return rawJson.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the text length, keeping the entry content out of the string.
        return "SessionStoreEntry[characters=" + rawJson.length() + "]";
    }
}
