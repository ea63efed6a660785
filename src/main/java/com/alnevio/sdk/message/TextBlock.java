/*
 * Text content block of an agent message holding non-null text; equality and hashing use the text,
 * and type() reports text.
 */
package com.alnevio.sdk.message;

/**
 * A text content block of an agent message.
 */
public final class TextBlock extends ContentBlock {
    private final String text;

    public TextBlock(String text) {
        if (text == null) {
            throw new NullPointerException("text");
        }
        this.text = text;
    }

    public String text() {
        return text;
    }

    @Override
    public String type() {
        return "text";
    }

    @Override
    public boolean equals(Object obj) {
        // Two blocks with equal text are equal whatever their identity, matching hashCode below.
        return obj instanceof TextBlock && ((TextBlock) obj).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        // Shows only the length and leaves the text out.
        return "TextBlock[characters=" + text.length() + "]";
    }
}
