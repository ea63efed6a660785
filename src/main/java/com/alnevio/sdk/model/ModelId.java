/*
 * Wraps a non-null model name; equals, hashCode and toString use only that string, so
 * ModelId.of("alnevio-small") equals any other ModelId built from the same text, as the model test
 * relies on.
 */
package com.alnevio.sdk.model;

/** Id of one model, as the CLI's catalog names it; compared by value. */
public final class ModelId {
    private final String value;

    private ModelId(String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
    }

    public static ModelId of(String value) {
        return new ModelId(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModelId && ((ModelId) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
