/*
 * System message with no extra payload. Its deprecated WIRE_TYPE equals SUBTYPE, while the real
 * wire type is "system".
 */
package com.alnevio.sdk.message;

public final class TaskUpdatedMessage extends SystemMessage {
    @Deprecated
    public static final String WIRE_TYPE = "task_updated";
    public static final String SUBTYPE = "task_updated";
    public TaskUpdatedMessage(String uuid,String sessionId,String rawJson){super(uuid,sessionId,rawJson,SUBTYPE);} 
}
