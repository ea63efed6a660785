package com.alnevio.sdk.command;

import com.alnevio.sdk.internal.protocol.WireCodec;
import com.alnevio.sdk.json.JsonObject;

import java.util.Optional;

/** A discovered slash command.
 *
 * <p>{@link #of} creates a value whose raw JSON object is always present; an absent object is
 * normalized to an empty one. {@link #raw()} preserves unknown CLI metadata.</p>
 */
public final class CommandInfo {
    private final String name;

    /**
     * Never null: of() replaces a null with an empty object.
     */
    private final JsonObject raw;

    private CommandInfo(String name, JsonObject raw) {
        this.name = name;
        this.raw = raw;
    }

    /** Creates command metadata, using an empty raw object when {@code raw} is null. */
    public static CommandInfo of(String name, JsonObject raw) {
        if (name == null) throw new NullPointerException("name");
        // Normalizing here means description() and argumentHint() never read from a null object. A
        // null name is rejected.
        return new CommandInfo(name, raw == null ? JsonObject.empty() : raw);
    }

    public String name() { return name; }

    public Optional<String> description() {
        // Empty when the raw object has no "description" entry.
        return Optional.ofNullable(WireCodec.optString(raw, "description"));
    }

    public Optional<String> argumentHint() {
        return Optional.ofNullable(WireCodec.optString(raw, "argumentHint"));
    }

    public JsonObject raw() { return raw; }
}
