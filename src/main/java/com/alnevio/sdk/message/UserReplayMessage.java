package com.alnevio.sdk.message;

import java.util.List;

/**
 * A user-authored message replayed from session history.
 */
public final class UserReplayMessage extends SdkMessage {
    /** The wire {@code type} this subclass represents. */
    public static final String WIRE_TYPE = "user";

    private final List<ContentBlock> content;

    public UserReplayMessage(String uuid, String sessionId, String rawJson,
                             List<? extends ContentBlock> content) {
        super(WIRE_TYPE, uuid, sessionId, rawJson);
        // Uses the same block-list helper as AssistantMessage, so both message kinds hold content
        // the same way.
        this.content = AssistantMessage.copyBlocks(content);
    }

    /** The replayed turn's content blocks. */
    public List<ContentBlock> content() {
        // Returns the stored list itself, with no further copy per call.
        return content;
    }
}
