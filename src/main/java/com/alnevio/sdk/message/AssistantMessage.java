/*
 * Holds an assistant message whose content is an ordered, immutable list of blocks. getText joins
 * the text of only the TextBlock entries.
 */
package com.alnevio.sdk.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AssistantMessage extends SdkMessage {
    public static final String WIRE_TYPE = "assistant";
    private final List<ContentBlock> content;

    public AssistantMessage(String uuid, String sessionId, String rawJson, List<? extends ContentBlock> content) {
        super(WIRE_TYPE, uuid, sessionId, rawJson);
        this.content = copyBlocks(content);
    }

    /**
     * Package-private helper. It throws NullPointerException for a null list or any null element,
     * copies the elements into a new list so later edits to the caller's list do not show, and
     * returns an unmodifiable view.
     */
    static List<ContentBlock> copyBlocks(List<? extends ContentBlock> content) {
        if (content == null) {
            throw new NullPointerException("content");
        }
        List<ContentBlock> copy = new ArrayList<ContentBlock>(content.size());
        for (ContentBlock block : content) {
            if (block == null) {
                throw new NullPointerException("content blocks must not be null");
            }
            copy.add(block);
        }
        return Collections.unmodifiableList(copy);
    }

    public List<ContentBlock> content() {
        return content;
    }

    /**
     * Concatenates the text of all text blocks in content order.
     */
    public String getText() {
        // Other blocks are skipped and no separator is added. For example, text "Hi", then a
        // non-text block, then text " there" gives "Hi there". A list with no text blocks gives
        // "".
        StringBuilder builder = new StringBuilder();
        for (ContentBlock block : content) {
            if (block instanceof TextBlock) {
                builder.append(((TextBlock) block).text());
            }
        }
        return builder.toString();
    }
}
