/*
 * Wraps a JSON payload holding the effective memory configuration and gives typed reads of its
 * fields. The constructor reads every modelled scalar once and parses the roots list once. After
 * that, the scalar accessors read the payload again on each call, while roots() returns the list
 * parsed at construction. rawJson() returns the same object that was passed in, so fields without
 * an accessor can still be read from it.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryJson;
import com.alnevio.sdk.json.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Effective memory configuration. {@link #rawJson()} gives access to the full
 * payload, including fields not modelled here.
 */
public final class EffectiveMemoryConfig {
    private final JsonObject raw;
    private final List<Root> roots;

    public EffectiveMemoryConfig(JsonObject raw) {
        this.raw = Objects.requireNonNull(raw, "raw");
        // The results are discarded: these calls only make any exception from reading a field
        // surface here, at construction, rather than from a later getter.
        enabled();
        requester();
        mode();
        generationEnabled();
        turnCompleteEnabled();
        consumptionEnabled();
        // Each entry under "roots" becomes a Root here, and this is the only place Root objects
        // are built, so roots() always returns this one list.
        this.roots = MemoryJson.objects(raw, "roots", Root::new);
    }
    /** Raw effective configuration payload. */
    public JsonObject rawJson() { return raw; }
    public boolean enabled() { return MemoryJson.bool(raw, "enabled"); }
    public String requester() { return MemoryJson.string(raw, "requester"); }
    public Optional<String> mode() { return MemoryJson.optionalString(raw, "mode"); }
    public boolean generationEnabled() { return MemoryJson.bool(raw, "generationEnabled"); }
    public boolean turnCompleteEnabled() { return MemoryJson.bool(raw, "turnCompleteEnabled"); }
    public boolean consumptionEnabled() { return MemoryJson.bool(raw, "consumptionEnabled"); }
    public List<Root> roots() { return roots; }

    /** One effective memory root. */
    public static final class Root {
        private final String id;
        private final String access;
        private Root(JsonObject raw) {
            this.id = MemoryJson.string(raw, "id");
            this.access = MemoryJson.string(raw, "access");
        }
        public String id() { return id; }
        public String access() { return access; }
    }
}
