/*
 * System message carrying only the base fields. The deprecated WIRE_TYPE repeats SUBTYPE's string,
 * but the actual wire type is "system".
 */
package com.alnevio.sdk.message;

public final class BackgroundTasksChangedMessage extends SystemMessage {
    @Deprecated
    public static final String WIRE_TYPE = "background_tasks_changed";
    public static final String SUBTYPE = "background_tasks_changed";
    public BackgroundTasksChangedMessage(String uuid,String sessionId,String rawJson){super(uuid,sessionId,rawJson,SUBTYPE);} 
}
