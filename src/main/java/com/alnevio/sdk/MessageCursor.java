package com.alnevio.sdk;

import com.alnevio.sdk.message.SdkMessage;

/**
 * Cursor over SDK events.
 */
public interface MessageCursor extends AutoCloseable {

    /** Returns whether another event is available. */
    boolean hasNext();

    /** Returns the next event for this cursor. */
    SdkMessage next();

    /** Closes this cursor. */
    @Override
    void close();
}
