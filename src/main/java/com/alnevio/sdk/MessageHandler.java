package com.alnevio.sdk;

import com.alnevio.sdk.message.SdkMessage;

/**
 * Normalized SDK event listener.
 */
@FunctionalInterface
public interface MessageHandler {

    /**
     * Receives a normalized SDK event.
     *
     * @param message normalized SDK event
     */
    void onMessage(SdkMessage message) throws Exception;
}
