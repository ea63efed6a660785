/*
 * Converts MemoryOptions into the JSON object sent as the memory extension of the CLI initialize
 * request. encode returns null for DISABLED. Otherwise it writes requester and mode, then adds
 * each optional section only if it is present, with generation and consumption building the nested
 * objects. Empty optionals are left out rather than written as JSON null. Enum values go through
 * wire as lower-case names. The class holds no state.
 */
package com.alnevio.sdk.internal.memory;

import com.alnevio.sdk.json.JsonArray;
import com.alnevio.sdk.json.JsonBoolean;
import com.alnevio.sdk.json.JsonNumber;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.memory.MemoryConsumptionFile;
import com.alnevio.sdk.memory.MemoryConsumptionOptions;
import com.alnevio.sdk.memory.MemoryGenerationOptions;
import com.alnevio.sdk.memory.MemoryOptions;
import com.alnevio.sdk.memory.MemoryRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Encodes public memory configuration to the CLI extension shape. */
public final class MemoryCodec {
    /** Stable ID registered for the SDK memory generation gate callback. */
    public static final String GATE_CALLBACK_ID = "memory_should_generate_0";

    private MemoryCodec() {
    }

    /** Encodes configured memory, or returns null when it is disabled. */
    public static JsonObject encode(final MemoryOptions options) {
        // MemoryRuntime.configuration passes this null straight back to its caller.
        if (options.mode() == MemoryOptions.Mode.DISABLED) {
            return null;
        }
        // requester is always written as "sdk", and MemoryRuntime.initialize requires the CLI to
        // echo that value back.
        final JsonObject.Builder result = JsonObject.builder()
                .put("requester", JsonString.of("sdk"))
                .put("mode", JsonString.of(wire(options.mode())));
        options.userScope().ifPresent(value -> result.put("userScope", JsonBoolean.of(value)));
        options.projectScope().ifPresent(value -> result.put("projectScope", JsonBoolean.of(value)));
        options.generation().ifPresent(value -> result.put("generation", generation(value)));
        options.consumption().ifPresent(value -> result.put("consumption", consumption(value)));
        return result.build();
    }

    private static JsonObject generation(final MemoryGenerationOptions options) {
        final JsonObject.Builder result = JsonObject.builder();
        options.enabled().ifPresent(value -> result.put("enabled", JsonBoolean.of(value)));
        options.prompt().ifPresent(value -> result.put("prompt", JsonString.of(value)));
        options.roots().ifPresent(roots -> {
            final List<JsonValue> values = new ArrayList<JsonValue>();
            for (final MemoryRoot root : roots) {
                final JsonObject.Builder value = JsonObject.builder()
                        .put("id", JsonString.of(root.id()))
                        .put("path", JsonString.of(root.path().toString()))
                        .put("access", JsonString.of(
                                root.access() == MemoryRoot.Access.READ ? "read" : "read-write"));
                root.indexFile().ifPresent(file -> value.put("indexFile", JsonString.of(file.toString())));
                values.add(value.build());
            }
            result.put("roots", JsonArray.of(values));
        });
        options.turnComplete().ifPresent(turn -> {
            final JsonObject.Builder value = JsonObject.builder()
                    .put("timeoutMs", JsonNumber.of(turn.timeoutMs()))
                    .put("onGateError", JsonString.of(wire(turn.onGateError())));
            turn.enabled().ifPresent(enabled -> value.put("enabled", JsonBoolean.of(enabled)));
            // The gate callback itself cannot be sent. Only the fixed GATE_CALLBACK_ID is written,
            // and MemoryRuntime.shouldGenerate matches incoming requests against that same id.
            turn.shouldGenerate().ifPresent(ignored -> value.put(
                    "shouldGenerateCallbackId", JsonString.of(GATE_CALLBACK_ID)));
            result.put("turnComplete", value.build());
        });
        return result.build();
    }

    private static JsonObject consumption(final MemoryConsumptionOptions options) {
        final JsonObject.Builder result = JsonObject.builder();
        options.enabled().ifPresent(value -> result.put("enabled", JsonBoolean.of(value)));
        // maxTokens is written as a long through Number.longValue.
        options.maxTokens().ifPresent(value -> result.put("maxTokens", JsonNumber.of(value.longValue())));
        options.overflow().ifPresent(value -> result.put("overflow", JsonString.of(wire(value))));
        options.failureMode().ifPresent(value -> result.put("failureMode", JsonString.of(wire(value))));
        options.files().ifPresent(files -> {
            final List<JsonValue> values = new ArrayList<JsonValue>();
            for (final MemoryConsumptionFile file : files) {
                values.add(JsonObject.builder()
                        .put("id", JsonString.of(file.id()))
                        .put("path", JsonString.of(file.path().toString()))
                        .put("required", JsonBoolean.of(file.required()))
                        .build());
            }
            result.put("files", JsonArray.of(values));
        });
        return result.build();
    }

    /**
     * A constant named ABC_DEF becomes abc_def, with underscores kept. Locale.ROOT keeps the case
     * mapping independent of the default locale.
     */
    private static String wire(final Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
