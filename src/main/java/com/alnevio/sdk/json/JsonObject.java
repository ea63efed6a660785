package com.alnevio.sdk.json;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A JSON object whose members keep their document order. Duplicate names are not possible. */
public final class JsonObject extends JsonValue {
    private static final JsonObject EMPTY =
            new JsonObject(Collections.<String, JsonValue>emptyMap());

    private final Map<String, JsonValue> members;

    private JsonObject(final Map<String, JsonValue> members) {
        this.members = members;
    }

    /** Returns an empty, immutable object. */
    public static JsonObject empty() {
        return EMPTY;
    }

    /** Creates an object defensively copying {@code members} into an ordered map. */
    public static JsonObject of(final Map<String, ? extends JsonValue> members) {
        // Every empty input shares the one empty instance.
        if (members.isEmpty()) {
            return EMPTY;
        }
        // Twice the size keeps the copy under the default 0.75 load factor, so it never resizes.
        // For example, 10 members ask for 20 slots, which the map rounds up to 32.
        final Map<String, JsonValue> copy = new LinkedHashMap<String, JsonValue>(members.size() * 2);
        for (Map.Entry<String, ? extends JsonValue> entry : members.entrySet()) {
            // Null names and null values are both refused; JSON null must be JsonNull.INSTANCE.
            final String name = Objects.requireNonNull(entry.getKey(), "member name");
            final JsonValue value = entry.getValue();
            if (value == null) {
                throw new NullPointerException("JSON object values must not be null; use JsonNull.INSTANCE"
                        + " (member: " + name + ")");
            }
            copy.put(name, value);
        }
        // Read-only, so the members() and names() views cannot alter the object.
        return new JsonObject(Collections.unmodifiableMap(copy));
    }

    /** Starts an incremental builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** Returns the immutable member map in document order. */
    public Map<String, JsonValue> members() {
        return members;
    }

    /** Returns the member named {@code name}, or null when absent. */
    public JsonValue get(final String name) {
        // Null only when absent. A JSON null member returns JsonNull.INSTANCE, and contains()
        // reports it as present.
        return members.get(name);
    }

    /** Returns whether {@code name} is present — even when its value is JSON null. */
    public boolean contains(final String name) {
        return members.containsKey(name);
    }

    /** Returns the member names in document order. */
    public Set<String> names() {
        return members.keySet();
    }

    /** Returns the number of members. */
    public int size() {
        return members.size();
    }

    @Override
    public boolean isObject() {
        return true;
    }

    @Override
    public JsonObject asObject() {
        return this;
    }

    @Override
    void write(final StringBuilder out) {
        writeContainer(out);
    }

    @Override
    String typeName() {
        return "object";
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof JsonObject && containerEquals((JsonObject) obj);
    }

    @Override
    public int hashCode() {
        return containerHashCode();
    }

    /** Incremental builder; later puts replace earlier ones while the first slot keeps its place. */
    public static final class Builder {
        private final Map<String, JsonValue> members = new LinkedHashMap<String, JsonValue>();

        private Builder() {
        }

        /** Sets {@code name} to {@code value}. */
        public Builder put(final String name, final JsonValue value) {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(value, "value");
            // Replacing a name keeps its first position, as LinkedHashMap does when a key is
            // inserted again.
            members.put(name, value);
            return this;
        }

        /** Builds the immutable document. */
        public JsonObject build() {
            // Copies the map, so puts after build() do not reach an object already built. An empty
            // builder yields the shared empty object.
            return JsonObject.of(members);
        }
    }
}
