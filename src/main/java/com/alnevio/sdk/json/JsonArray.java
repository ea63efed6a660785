package com.alnevio.sdk.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An ordered array of {@link JsonValue} elements. */
public final class JsonArray extends JsonValue {
    /**
     * Shared by empty() and every empty of() call, so all empty arrays are one instance.
     */
    private static final JsonArray EMPTY = new JsonArray(Collections.<JsonValue>emptyList());

    private final List<JsonValue> values;

    private JsonArray(final List<JsonValue> values) {
        this.values = values;
    }

    /** Returns an empty, immutable array. */
    public static JsonArray empty() {
        return EMPTY;
    }

    /**
     * Creates an array defensively copying {@code values}. Elements must be non-null; use
     * {@link JsonNull#INSTANCE} for explicit JSON null.
     */
    public static JsonArray of(final List<? extends JsonValue> values) {
        // An empty input returns the shared instance; there are no elements to check.
        if (values.isEmpty()) {
            return EMPTY;
        }
        // The copy keeps later changes to the caller's list out of this array. The wrapper blocks
        // changes through values().
        final List<JsonValue> copy = new ArrayList<JsonValue>(values.size());
        for (JsonValue value : values) {
            if (value == null) {
                throw new NullPointerException(
                        "JSON array elements must not be null; use JsonNull.INSTANCE");
            }
            copy.add(value);
        }
        return new JsonArray(Collections.unmodifiableList(copy));
    }

    /** Creates an array defensively copying {@code values}. */
    public static JsonArray of(final JsonValue... values) {
        // Arrays.asList wraps the array without copying; of(List) then makes the copy.
        return of(Arrays.asList(values));
    }

    /** Returns the immutable element list. */
    public List<JsonValue> values() {
        return values;
    }

    /** Returns the number of elements. */
    public int size() {
        return values.size();
    }

    /** Returns the element at {@code index}. */
    public JsonValue get(final int index) {
        return values.get(index);
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public JsonArray asArray() {
        return this;
    }

    @Override
    void write(final StringBuilder out) {
        writeContainer(out);
    }

    @Override
    String typeName() {
        return "array";
    }

    @Override
    public boolean equals(final Object obj) {
        // Only another JsonArray can be equal, so an empty array never equals an empty object.
        return obj instanceof JsonArray && containerEquals((JsonArray) obj);
    }

    @Override
    public int hashCode() {
        return containerHashCode();
    }
}
