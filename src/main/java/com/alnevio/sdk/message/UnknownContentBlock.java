/*
 * Keeps a content block of an unrecognized type as its type string and raw JSON, and rejects null
 * for either. Equality and hashing use both fields, so two blocks are equal only when their type
 * and exact JSON text match.
 */
package com.alnevio.sdk.message;

/**
 * An unrecognized content block, kept with its type and raw JSON.
 */
public final class UnknownContentBlock extends ContentBlock {
    private final String type;
    private final String rawJson;

    public UnknownContentBlock(String type, String rawJson) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (rawJson == null) {
            throw new NullPointerException("rawJson");
        }
        this.type = type;
        this.rawJson = rawJson;
    }

    /**
     * Raw JSON of the content block.
     */
    public String rawJson() {
        return rawJson;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UnknownContentBlock)) {
            return false;
        }
        UnknownContentBlock other = (UnknownContentBlock) obj;
        // instanceof is false for null, so equals(null) returns false. Both fields are non-null,
        // so these equals calls cannot throw.
        return other.type.equals(type) && other.rawJson.equals(rawJson);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, which keeps hashing consistent with
        // equality.
        return type.hashCode() * 31 + rawJson.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the type and leaves out the raw JSON.
        return "UnknownContentBlock[type=" + type + "]";
    }
}
