/*
 * JSON boolean kept as two shared instances; of() picks TRUE or FALSE, write() appends the literal
 * true or false, and typeName() reports boolean.
 */
package com.alnevio.sdk.json;

/** A JSON boolean. Immutable; the two values are shared. */
public final class JsonBoolean extends JsonValue {

    public static final JsonBoolean TRUE = new JsonBoolean(true);
    public static final JsonBoolean FALSE = new JsonBoolean(false);

    private final boolean value;

    private JsonBoolean(boolean value) {
        this.value = value;
    }

    public static JsonBoolean of(boolean value) {
        return value ? TRUE : FALSE;
    }

    @Override
    public boolean isBoolean() {
        return true;
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    @Override
    void write(StringBuilder out) {
        out.append(value);
    }

    @Override
    String typeName() {
        return "boolean";
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the flag rather than identity; since the constructor is private, TRUE and FALSE
        // are the only instances anyway.
        return obj instanceof JsonBoolean && ((JsonBoolean) obj).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }
}
