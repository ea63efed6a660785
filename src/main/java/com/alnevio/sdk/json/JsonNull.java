/*
 * Singleton JSON null: write() emits the literal null, every JsonNull equals every other, and all
 * share one hash code.
 */
package com.alnevio.sdk.json;

/** The explicit JSON null. */
public final class JsonNull extends JsonValue {

    public static final JsonNull INSTANCE = new JsonNull();

    private JsonNull() {
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    void write(StringBuilder out) {
        out.append("null");
    }

    @Override
    String typeName() {
        return "null";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JsonNull;
    }

    @Override
    public int hashCode() {
        // A constant hash agrees with equals, which treats every JsonNull as equal.
        return 0;
    }
}
