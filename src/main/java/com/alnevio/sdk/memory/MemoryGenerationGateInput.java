/*
 * Read-only view of the JSON passed to the turn-complete generation gate, with typed reads for the
 * session, the request ids, the turn index, the working directory, the prompt and the response.
 * The constructor runs each read once and ignores the results, so any exception from a field read
 * is thrown when the object is built. Later calls read the payload again.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryJson;
import com.alnevio.sdk.json.JsonObject;

import java.util.Objects;
import java.util.Optional;

/** Input passed to the {@code turnComplete.shouldGenerate} hook. */
public final class MemoryGenerationGateInput {
    private final JsonObject raw;
    public MemoryGenerationGateInput(JsonObject raw) {
        this.raw = Objects.requireNonNull(raw, "raw");
        sessionId();
        requestId();
        requestSetId();
        turnIndex();
        cwd();
        prompt();
        response();
    }
    public JsonObject rawJson() { return raw; }
    public String sessionId() { return MemoryJson.string(raw, "sessionId"); }
    public Optional<String> requestId() { return MemoryJson.optionalString(raw, "requestId"); }
    /** Request-set id, if present. */
    public Optional<String> requestSetId() { return MemoryJson.optionalString(raw, "requestSetId"); }
    /**
     * The turn index is read through MemoryJson.integer and returned as a long.
     */
    public long turnIndex() { return MemoryJson.integer(raw, "turnIndex"); }
    public String cwd() { return MemoryJson.string(raw, "cwd"); }
    public String prompt() { return MemoryJson.string(raw, "prompt"); }
    public String response() { return MemoryJson.string(raw, "response"); }
}
