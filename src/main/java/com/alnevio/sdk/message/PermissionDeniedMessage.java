/*
 * System message with no payload of its own. The deprecated WIRE_TYPE repeats SUBTYPE, but the
 * message's real wire type is "system".
 */
package com.alnevio.sdk.message;

public final class PermissionDeniedMessage extends SystemMessage {
    @Deprecated
    public static final String WIRE_TYPE = "permission_denied";
    public static final String SUBTYPE = "permission_denied";
    public PermissionDeniedMessage(String uuid,String sessionId,String rawJson){super(uuid,sessionId,rawJson,SUBTYPE);} 
}
