/*
 * Message of wire type "mirror_error" that carries only the base identifiers and raw JSON.
 */
package com.alnevio.sdk.message;

public final class MirrorErrorMessage extends SdkMessage {
    public static final String WIRE_TYPE = "mirror_error";
    public MirrorErrorMessage(String uuid,String sessionId,String rawJson){super(WIRE_TYPE,uuid,sessionId,rawJson);} 
}
