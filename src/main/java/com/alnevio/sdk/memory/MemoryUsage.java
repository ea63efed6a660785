/*
 * Wraps a JSON usage object and exposes its known fields as typed Optionals. Each accessor reads
 * from the stored object on every call; nothing is cached. The constructor calls every accessor
 * once, so any exception the MemoryJson helpers throw for a mistyped field comes out of
 * construction instead of a later read. Integer, object and array fields are empty when
 * MemoryJson.value returns null for the key. String, number and boolean fields leave that decision
 * to MemoryJson's optional helpers.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryJson;
import com.alnevio.sdk.json.JsonArray;
import com.alnevio.sdk.json.JsonObject;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

public final class MemoryUsage {
    private final JsonObject raw;

    public MemoryUsage(JsonObject raw) {
        this.raw = Objects.requireNonNull(raw, "raw");
        // These calls discard their results and only force validation. An accessor added without a
        // matching call here is checked only when it is first read.
        inputTokens(); outputTokens(); cacheCreationInputTokens(); cacheReadInputTokens();
        cacheCreation(); serverToolUse(); iterations(); inferenceGeo(); serviceTier();
        speed(); requestId(); contextUsageRatio(); credits(); originalCredits(); billable();
    }
    public JsonObject rawJson() { return raw; }
    /**
     * Returns empty when MemoryJson.value gives null for the key; otherwise MemoryJson.integer
     * does the conversion. The object helper below follows the same pattern.
     */
    private Optional<Long> integer(String key){ return MemoryJson.value(raw,key)==null?Optional.empty():Optional.of(MemoryJson.integer(raw,key)); }
    private Optional<JsonObject> object(String key){ return MemoryJson.value(raw,key)==null?Optional.empty():Optional.of(MemoryJson.object(raw,key)); }
    public Optional<Long> inputTokens(){ return integer("input_tokens"); }
    public Optional<Long> outputTokens(){ return integer("output_tokens"); }
    public Optional<Long> cacheCreationInputTokens(){ return integer("cache_creation_input_tokens"); }
    public Optional<Long> cacheReadInputTokens(){ return integer("cache_read_input_tokens"); }
    public Optional<JsonObject> cacheCreation(){ return object("cache_creation"); }
    public Optional<JsonObject> serverToolUse(){ return object("server_tool_use"); }
    /**
     * Repeats the null-then-convert pattern inline for the array field, since no private array
     * helper exists.
     */
    public Optional<JsonArray> iterations(){ return MemoryJson.value(raw,"iterations")==null?Optional.empty():Optional.of(MemoryJson.array(raw,"iterations")); }
    public Optional<String> inferenceGeo(){ return MemoryJson.optionalString(raw,"inference_geo"); }
    public Optional<String> serviceTier(){ return MemoryJson.optionalString(raw,"service_tier"); }
    public Optional<String> speed(){ return MemoryJson.optionalString(raw,"speed"); }
    public Optional<String> requestId(){ return MemoryJson.optionalString(raw,"request_id"); }
    public Optional<BigDecimal> contextUsageRatio(){ return MemoryJson.optionalNumber(raw,"context_usage_ratio"); }
    public Optional<BigDecimal> credits(){ return MemoryJson.optionalNumber(raw,"credits"); }
    public Optional<BigDecimal> originalCredits(){ return MemoryJson.optionalNumber(raw,"original_credits"); }
    public Optional<Boolean> billable(){ return MemoryJson.optionalBoolean(raw,"billable"); }
}
