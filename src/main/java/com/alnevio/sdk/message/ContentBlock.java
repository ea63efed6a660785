/*
 * Base for message content blocks. Its package-private constructor keeps subclasses inside this
 * package.
 */
package com.alnevio.sdk.message;

public abstract class ContentBlock {
    ContentBlock() {
    }

    public abstract String type();
}
