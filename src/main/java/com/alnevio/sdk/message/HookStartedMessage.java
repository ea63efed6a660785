/*
 * System message of subtype "hook_started". Only a non-null payload is required at construction.
 * Every accessor queries the stored payload through WireCodec each time it is called, so no field
 * is parsed or checked in advance. A null from WireCodec becomes an empty Optional.
 */
package com.alnevio.sdk.message;

import com.alnevio.sdk.internal.protocol.WireCodec;
import com.alnevio.sdk.json.JsonObject;

import java.util.Objects;
import java.util.Optional;

public final class HookStartedMessage extends SystemMessage {
    public static final String SUBTYPE = "hook_started";
    private final JsonObject payload;
    public HookStartedMessage(String uuid,String sessionId,String rawJson,JsonObject payload){super(uuid,sessionId,rawJson,SUBTYPE);this.payload=Objects.requireNonNull(payload,"payload");}
    public Optional<String> hookId(){return Optional.ofNullable(WireCodec.optString(payload,"hook_id"));}
    public Optional<String> hookName(){return Optional.ofNullable(WireCodec.optString(payload,"hook_name"));}
    public Optional<String> hookEvent(){return Optional.ofNullable(WireCodec.optString(payload,"hook_event"));}
    public Optional<String> stdout(){return Optional.ofNullable(WireCodec.optString(payload,"stdout"));}
    public Optional<String> stderr(){return Optional.ofNullable(WireCodec.optString(payload,"stderr"));}
    public Optional<String> output(){return Optional.ofNullable(WireCodec.optString(payload,"output"));}
    public Optional<String> outcome(){return Optional.ofNullable(WireCodec.optString(payload,"outcome"));}
    /**
     * The exit code is read with WireCodec.optInt and wrapped the same way as the string fields.
     */
    public Optional<Integer> exitCode(){return Optional.ofNullable(WireCodec.optInt(payload,"exit_code"));}
}
