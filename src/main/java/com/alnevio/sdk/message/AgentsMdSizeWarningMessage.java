/*
 * Represents a system message warning about file sizes and validates its payload eagerly. The
 * constructor requires a "files" array whose entries are objects, each with a string path and a
 * nonnegative integer byte count, and copies them into an immutable FileSize list. It also checks
 * total_bytes, threshold_bytes and a boolean truncated. Any violation throws ProtocolException.
 * The byte-total accessors re-read the payload on each call, while the optional string fields are
 * never validated.
 */
package com.alnevio.sdk.message;

import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.internal.protocol.WireCodec;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class AgentsMdSizeWarningMessage extends SystemMessage {
    public static final String SUBTYPE = "agents_md_size_warning";
    private final JsonObject payload;
    private final List<FileSize> files;
    /**
     * An empty files array is accepted. The two number(...) calls discard their results, so
     * totalBytes() and thresholdBytes() cannot throw for a payload that got past this point. The
     * truncated check lets truncated() call asBoolean without its own guard.
     */
    public AgentsMdSizeWarningMessage(String uuid,String sessionId,String rawJson,JsonObject payload){super(uuid,sessionId,rawJson,SUBTYPE);this.payload=Objects.requireNonNull(payload,"payload");JsonValue entries=payload.get("files");if(entries==null||!entries.isArray())throw new ProtocolException("AGENTS warning requires files");List<FileSize> copy=new ArrayList<>();for(JsonValue entry:entries.asArray().values()){if(!entry.isObject()||WireCodec.optString(entry.asObject(),"path")==null)throw new ProtocolException("AGENTS warning requires file path");copy.add(new FileSize(WireCodec.optString(entry.asObject(),"path"),number(entry.asObject(),"bytes")));}files=Collections.unmodifiableList(copy);number(payload,"total_bytes");number(payload,"threshold_bytes");if(payload.get("truncated")==null||!payload.get("truncated").isBoolean())throw new ProtocolException("AGENTS warning requires truncated boolean");}
    /**
     * longValueExact throws ArithmeticException for fractional or out-of-range values. That
     * exception is caught and falls through to the same error as a negative number: bytes of 12.5
     * or -3 both give "requires nonnegative integer bytes", while 0 passes. A missing or
     * non-number key gives the shorter "requires <key>" message instead.
     */
    private static long number(JsonObject obj,String key){JsonValue value=obj.get(key);if(value==null||!value.isNumber())throw new ProtocolException("AGENTS warning requires "+key);try{long n=value.asNumber().longValueExact();if(n>=0)return n;}catch(ArithmeticException ignored){}throw new ProtocolException("AGENTS warning requires nonnegative integer "+key);}
    /**
     * Each optional string accessor is empty whenever WireCodec.optString returns null for its
     * key.
     */
    public long totalBytes(){return number(payload,"total_bytes");} public long thresholdBytes(){return number(payload,"threshold_bytes");} public Optional<String> thresholdSource(){return Optional.ofNullable(WireCodec.optString(payload,"threshold_source"));} public Optional<String> loadStatus(){return Optional.ofNullable(WireCodec.optString(payload,"load_status"));} public Optional<String> severity(){return Optional.ofNullable(WireCodec.optString(payload,"severity"));} public Optional<String> code(){return Optional.ofNullable(WireCodec.optString(payload,"code"));} public boolean truncated(){return payload.get("truncated").asBoolean();} public List<FileSize> files(){return files;}
    /**
     * The constructor is private, so FileSize instances come only from parsing the files array
     * above.
     */
    public static final class FileSize{private final String path;private final long bytes;private FileSize(String path,long bytes){this.path=path;this.bytes=bytes;}public String path(){return path;}public long bytes(){return bytes;}}
}
