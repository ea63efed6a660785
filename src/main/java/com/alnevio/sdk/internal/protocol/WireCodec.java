package com.alnevio.sdk.internal.protocol;

import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.internal.memory.MemoryJson;
import com.alnevio.sdk.json.JsonArray;
import com.alnevio.sdk.json.JsonBoolean;
import com.alnevio.sdk.json.JsonNull;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.memory.MemoryConsumptionResult;
import com.alnevio.sdk.memory.MemoryGenerationResult;
import com.alnevio.sdk.message.AgentsMdSizeWarningMessage;
import com.alnevio.sdk.message.AssistantMessage;
import com.alnevio.sdk.message.AvailableModelsUpdateMessage;
import com.alnevio.sdk.message.BackgroundTasksChangedMessage;
import com.alnevio.sdk.message.CommandsChangedMessage;
import com.alnevio.sdk.message.ContentBlock;
import com.alnevio.sdk.message.HookEventMessage;
import com.alnevio.sdk.message.HookProgressMessage;
import com.alnevio.sdk.message.HookResponseMessage;
import com.alnevio.sdk.message.HookStartedMessage;
import com.alnevio.sdk.message.MemoryConsumptionMessage;
import com.alnevio.sdk.message.MemoryGenerationMessage;
import com.alnevio.sdk.message.MirrorErrorMessage;
import com.alnevio.sdk.message.PartialMessage;
import com.alnevio.sdk.message.PermissionDeniedMessage;
import com.alnevio.sdk.message.PlanModeChangedMessage;
import com.alnevio.sdk.message.ResultMessage;
import com.alnevio.sdk.message.SdkMessage;
import com.alnevio.sdk.message.SystemMessage;
import com.alnevio.sdk.message.TaskUpdatedMessage;
import com.alnevio.sdk.message.TextBlock;
import com.alnevio.sdk.message.UnknownContentBlock;
import com.alnevio.sdk.message.UnknownMessage;
import com.alnevio.sdk.message.Usage;
import com.alnevio.sdk.message.UserReplayMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Encodes and decodes wire JSON frames. Pure: no I/O, no timers, no state.
 *
 * <p>Known frames decode to a {@link SdkMessage} subtype; anything unrecognised decodes to
 * {@link UnknownMessage} preserving the raw JSON. A frame that is not a JSON object, or whose
 * {@code type} discriminator is absent, is a {@link ProtocolException}.
 */
public final class WireCodec {

    // Control frame discriminators.
    /** Frame type: an inbound/outbound control_request. */
    public static final String TYPE_CONTROL_REQUEST = "control_request";
    /** Frame type: an outbound control_response. */
    public static final String TYPE_CONTROL_RESPONSE = "control_response";
    /** Frame type: an inbound control_cancel_request. */
    public static final String TYPE_CONTROL_CANCEL_REQUEST = "control_cancel_request";
    /** Frame type: a keep-alive frame. */
    public static final String TYPE_KEEP_ALIVE = "keep_alive";
    /** Frame type: a transcript mirror frame. */
    public static final String TYPE_TRANSCRIPT_MIRROR = "transcript_mirror";

    /** Builds a (local) {@link MirrorErrorMessage} notice. */
    MirrorErrorMessage mirrorErrorNotice(String uuid, String sessionId, String error) {
        JsonObject.Builder notice = JsonObject.builder()
                .put("type", JsonString.of("mirror_error"))
                .put("error", JsonString.of(error));
        // uuid and session_id are left out of the notice JSON when null instead of being written
        // as JSON null, which matches how decodeMessage reads absent keys.
        if (uuid != null) {
            notice.put("uuid", JsonString.of(uuid));
        }
        if (sessionId != null) {
            notice.put("session_id", JsonString.of(sessionId));
        }
        // The notice carries a rawJson built like a wire frame, so this local notice looks the
        // same as a decoded mirror_error.
        return new MirrorErrorMessage(uuid, sessionId, notice.build().toJson());
    }

    /**
     * Control commands that carry a dual {@code type} + {@code subtype} discriminant.
     */
    public static final Set<String> LEGACY_DUAL_DISCRIMINANT_COMMANDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("cancel_async_message", "stop_task", "background_tasks")));

    /**
     * Resolves the control {@code type} discriminant of a control_request body.
     *
     * <ul>
     *   <li>If both {@code type} and {@code subtype} are present and equal, that value is the type.</li>
     *   <li>If only one of {@code type} or {@code subtype} is present it is the type.</li>
     *   <li>{@code type} and {@code subtype} carrying <em>different</em> values, or neither being
     *       present, is a protocol error.</li>
     * </ul>
     */
    public String controlDiscriminant(JsonObject inner) {
        String type = optString(inner, "type");
        String subtype = optString(inner, "subtype");
        // When both keys are present they must agree. This lets legacy dual-discriminant bodies
        // decode while mismatched ones are rejected rather than silently picking one.
        if (type != null && subtype != null) {
            if (!type.equals(subtype)) {
                throw new ProtocolException(
                        "conflicting control discriminants: type=" + type + " subtype=" + subtype);
            }
            return type;
        }
        if (type != null) {
            return type;
        }
        if (subtype != null) {
            return subtype;
        }
        // An empty body, or one whose type and subtype are both non-strings, ends here.
        throw new ProtocolException("control payload carries neither type nor subtype");
    }

    /**
     * Decodes one SDK message frame into a typed {@link SdkMessage}. A frame that is not valid
     * JSON or not an object is a {@link ProtocolException}; an unrecognised {@code type} decodes to
     * {@link UnknownMessage}.
     */
    public SdkMessage decodeMessage(String rawJson) {
        // The raw text is passed along unchanged so each decoded message carries the exact frame
        // it came from.
        return decodeMessage(requireObject(rawJson), rawJson);
    }

    /** Decodes a message frame that the caller already parsed. */
    public SdkMessage decodeMessage(JsonObject obj, String rawJson) {
        String type = optString(obj, "type");
        // uuid and session_id may be absent and are then passed as null; only a missing type is
        // fatal.
        if (type == null) {
            throw new ProtocolException("message frame has no type discriminator");
        }
        String uuid = optString(obj, "uuid");
        String sessionId = optString(obj, "session_id");

        if ("assistant".equals(type)) {
            return new AssistantMessage(uuid, sessionId, rawJson, decodeContent(obj));
        }
        if ("user".equals(type)) {
            // Wire replay of a user turn. Modelled, not unknown.
            return new UserReplayMessage(uuid, sessionId, rawJson, decodeContent(obj));
        }
        if ("result".equals(type)) {
            return decodeResult(obj, uuid, sessionId, rawJson);
        }
        if ("system".equals(type)) {
            // Every subtype match below compares against this one read, so a null subtype simply
            // falls through to the generic SystemMessage.
            String memorySubtype = optString(obj, "subtype");
            if ("memory_generation".equals(memorySubtype)) {
                return new MemoryGenerationMessage(uuid, sessionId, rawJson,
                        new MemoryGenerationResult(MemoryJson.object(obj, "result")));
            }
            if ("memory_consumption".equals(memorySubtype)) {
                return new MemoryConsumptionMessage(uuid, sessionId, rawJson,
                        new MemoryConsumptionResult(MemoryJson.object(obj, "result")));
            }
            // Other distinctly-typed system subtypes become their own subtypes.
            if ("task_updated".equals(memorySubtype)) {
                return new TaskUpdatedMessage(uuid, sessionId, rawJson);
            }
            if ("background_tasks_changed".equals(memorySubtype)) {
                return new BackgroundTasksChangedMessage(uuid, sessionId, rawJson);
            }
            if ("permission_denied".equals(memorySubtype)) {
                return new PermissionDeniedMessage(uuid, sessionId, rawJson);
            }
            // Hook lifecycle broadcasts carry typed subtypes so consumers can match by class.
            if ("hook_started".equals(memorySubtype)) {
                return new HookStartedMessage(uuid, sessionId, rawJson, obj);
            }
            if ("hook_progress".equals(memorySubtype)) {
                return new HookProgressMessage(uuid, sessionId, rawJson, obj);
            }
            if ("hook_response".equals(memorySubtype)) {
                return new HookResponseMessage(uuid, sessionId, rawJson, obj);
            }
            // Catalog change broadcasts (system:plan_mode_changed / system:commands_changed /
            // system:available_models_update). For commands and models, a typed catalog that fails
            // to decode degrades to a SystemMessage rather than propagating ProtocolException out
            // of decodeMessage.
            if ("plan_mode_changed".equals(memorySubtype)) {
                return new PlanModeChangedMessage(uuid, sessionId, rawJson, CatalogCodec.plan(obj));
            }
            if ("agents_md_size_warning".equals(memorySubtype)) {
                return new AgentsMdSizeWarningMessage(uuid, sessionId, rawJson, obj);
            }
            // Only the commands and models decodes are inside the try. A ProtocolException from
            // the plan decode above is not caught and propagates out of decodeMessage.
            try {
                if ("commands_changed".equals(memorySubtype)) {
                    return new CommandsChangedMessage(uuid, sessionId, rawJson,
                            CatalogCodec.commands(obj, "commands"));
                }
                if ("available_models_update".equals(memorySubtype)) {
                    return new AvailableModelsUpdateMessage(uuid, sessionId, rawJson,
                            CatalogCodec.models(obj, true));
                }
            } catch (ProtocolException tolerated) {
                // Malformed catalog payload — degrade to a SystemMessage below; decode stays best effort.
            }
            // This is reached for any other subtype, for a missing or non-string subtype (which is
            // passed as null), and for a commands or models catalog that failed to decode.
            return new SystemMessage(uuid, sessionId, rawJson, optString(obj, "subtype"));
        }
        // Both wire spellings map to the same PartialMessage.
        if ("stream_event".equals(type) || "partial".equals(type)) {
            return new PartialMessage(uuid, sessionId, rawJson);
        }
        if ("mirror_error".equals(type)) {
            return new MirrorErrorMessage(uuid, sessionId, rawJson);
        }
        if ("hook_event".equals(type)) {
            // The snake_case key is preferred and camelCase is the fallback. If neither is a
            // string, the event name is "" and never null.
            String eventName = optString(obj, "event_name");
            if (eventName == null) {
                eventName = optString(obj, "eventName");
            }
            return new HookEventMessage(uuid, sessionId, rawJson, eventName == null ? "" : eventName);
        }
        // The subtype is kept even for unknown types, so callers can still route on it. rawJson
        // preserves the whole frame.
        return new UnknownMessage(type, optString(obj, "subtype"), uuid, sessionId, rawJson);
    }

    private ResultMessage decodeResult(JsonObject obj, String uuid, String sessionId, String rawJson) {
        ResultMessage.Builder builder =
                ResultMessage.builder().uuid(uuid).sessionId(sessionId).rawJson(rawJson);
        // `subtype` defaults to "" only if absent or not a string.
        String subtype = optString(obj, "subtype");
        builder.wireSubtype(subtype == null ? "" : subtype);

        // A present-but-non-boolean `is_error` is treated as absent, so no override is set.
        JsonValue isError = obj.get("is_error");
        if (isError != null && isError.isBoolean()) {
            builder.wireIsError(isError.asBoolean());
        }
        String result = optString(obj, "result");
        // A missing or non-string result is not set, which is different from setting an empty
        // string.
        if (result != null) {
            builder.result(result);
        }
        JsonValue errors = obj.get("errors");
        if (errors != null && errors.isArray()) {
            List<String> texts = new ArrayList<>();
            for (JsonValue error : errors.asArray().values()) {
                // Non-string entries are kept as their JSON text, so an errors array maps
                // one-to-one onto the list.
                texts.add(error.isString() ? error.asString() : error.toJson());
            }
            builder.errors(texts);
        }
        // Any wire `usage` object is honoured, mapping absent/malformed counters to 0.
        JsonValue usage = obj.get("usage");
        // A usage object with both counters missing still sets Usage(0, 0). A missing or
        // non-object usage leaves the builder's usage untouched.
        if (usage != null && usage.isObject()) {
            builder.usage(new Usage(optLong(usage.asObject(), "input_tokens"),
                    optLong(usage.asObject(), "output_tokens")));
        }
        return builder.build();
    }

    /** Returns the list of normalised content blocks for an assistant or user frame. */
    private List<ContentBlock> decodeContent(JsonObject obj) {
        JsonValue container = obj.get("message");
        // When "message" is an object, only its "content" is read; a missing nested content yields
        // an empty list and does not fall back to the top-level "content". The top-level field is
        // used only when "message" is absent or not an object.
        JsonValue content =
                container != null && container.isObject() ? container.asObject().get("content") : obj.get("content");
        List<ContentBlock> blocks = new ArrayList<>();
        if (content == null) {
            return blocks;
        }
        if (content.isString()) {
            blocks.add(new TextBlock(content.asString()));
            return blocks;
        }
        // A number, boolean or object content produces no blocks rather than an error.
        if (!content.isArray()) {
            return blocks;
        }
        for (JsonValue value : content.asArray().values()) {
            // Non-object entries are kept as "unknown" blocks holding their JSON, so the block
            // count always matches the wire array.
            if (!value.isObject()) {
                blocks.add(new UnknownContentBlock("unknown", value.toJson()));
                continue;
            }
            JsonObject block = value.asObject();
            String blockType = optString(block, "type");
            String text = optString(block, "text");
            // A "text" block whose text is missing or not a string is kept as an unknown block
            // under its own type, not dropped.
            if ("text".equals(blockType) && text != null) {
                blocks.add(new TextBlock(text));
            } else {
                blocks.add(new UnknownContentBlock(blockType == null ? "unknown" : blockType, block.toJson()));
            }
        }
        return blocks;
    }

    // -------- Outbound frame encoders --------

    /**
     * Encodes an outbound {@code control_request}. {@code request} is a fully formed body object,
     * e.g. {@code {"subtype":"initialize", ...}}, and is emitted verbatim under {@code "request"}.
     */
    public String encodeControlRequest(String requestId, JsonObject request) {
        requireNonNull(requestId, "requestId");
        requireNonNull(request, "request");
        // The request body is embedded as given, so the caller decides which discriminator key
        // (type or subtype) it carries.
        return JsonObject.builder()
                .put("type", JsonString.of(TYPE_CONTROL_REQUEST))
                .put("request_id", JsonString.of(requestId))
                .put("request", request)
                .build()
                .toJson();
    }

    /**
     * Encodes an outbound {@code control_response}. The fields of {@code response} are copied
     * under {@code "response"} after {@code request_id}; a {@code request_id} in
     * {@code response} is ignored.
     */
    public String encodeControlResponse(String requestId, JsonObject response) {
        requireNonNull(requestId, "requestId");
        requireNonNull(response, "response");
        // request_id is put first, and the loop skips any request_id in the response. This way the
        // argument always wins and the inner object never carries the key twice.
        JsonObject.Builder inner = JsonObject.builder().put("request_id", JsonString.of(requestId));
        for (String name : response.names()) {
            if (!"request_id".equals(name)) {
                inner.put(name, response.get(name));
            }
        }
        return JsonObject.builder()
                .put("type", JsonString.of(TYPE_CONTROL_RESPONSE))
                .put("response", inner.build())
                .build()
                .toJson();
    }

    /** Encodes an outbound {@code control_cancel_request}. */
    public String encodeControlCancelRequest(String requestId) {
        requireNonNull(requestId, "requestId");
        return JsonObject.builder()
                .put("type", JsonString.of(TYPE_CONTROL_CANCEL_REQUEST))
                .put("request_id", JsonString.of(requestId))
                .build()
                .toJson();
    }

    /** Encodes an outbound {@code keep_alive} frame. */
    public String encodeKeepAlive() {
        return JsonObject.builder().put("type", JsonString.of(TYPE_KEEP_ALIVE)).build().toJson();
    }

    /**
     * Encodes a user input turn frame.
     *
     * <p>The frame always emits {@code "parent_tool_use_id": null} plus a top-level
     * {@code "uuid"}. {@code "shouldQuery": false} is emitted only when {@code shouldQuery} is false.
     *
     * @param message      message object, e.g.
     *                     {@code {"role":"user","content":"hello" | [...blocks]}}
     * @param uuid         the per-turn correlation id
     * @param priority     the turn priority, emitted verbatim
     * @param shouldQuery  when {@code false}, emit {@code "shouldQuery": false}
     */
    public String encodeUserInputFrame(JsonObject message, String uuid, String priority, boolean shouldQuery) {
        return encodeUserInputFrame(message, uuid, priority, shouldQuery, null, null, null);
    }

    /**
     * Encodes a user input turn frame carrying the optional fields.
     *
     * @param message          message object.
     * @param uuid             the per-turn correlation id.
     * @param priority         the turn priority, emitted verbatim.
     * @param shouldQuery      when {@code false}, emit {@code "shouldQuery": false}.
     * @param customContext    optional free-form host context, emitted verbatim under
     *                         {@code "custom_context"}; omitted when {@code null}.
     * @param clientComposed   optional {@code "client_composed"} flag; omitted when {@code null}.
     * @param selectedSkills   optional {@code "selected_skills"} array; omitted when {@code null}
     *                         or empty.
     */
    public String encodeUserInputFrame(
            JsonObject message,
            String uuid,
            String priority,
            boolean shouldQuery,
            JsonObject customContext,
            Boolean clientComposed,
            JsonArray selectedSkills) {
        requireNonNull(message, "message");
        requireNonNull(uuid, "uuid");
        requireNonNull(priority, "priority");
        JsonObject.Builder frame = JsonObject.builder()
                .put("type", JsonString.of("user"))
                .put("message", message)
                .put("parent_tool_use_id", JsonNull.INSTANCE)
                .put("priority", JsonString.of(priority))
                .put("uuid", JsonString.of(uuid));
        // shouldQuery is written only when false; its absence means true.
        if (!shouldQuery) {
            frame.put("shouldQuery", JsonBoolean.of(false));
        }
        // Optional context fields. Omitted when null/empty.
        if (customContext != null) {
            frame.put("custom_context", customContext);
        }
        if (clientComposed != null) {
            frame.put("client_composed", JsonBoolean.of(clientComposed));
        }
        // An empty skills array is omitted exactly as if it were null.
        if (selectedSkills != null && !selectedSkills.values().isEmpty()) {
            frame.put("selected_skills", selectedSkills);
        }
        return frame.build().toJson();
    }

    // -------- helpers --------

    /** Parses a frame as a JSON object or fails with a {@link ProtocolException}. */
    public static JsonObject requireObject(String rawJson) {
        JsonValue value;
        try {
            // Any parser failure is rethrown as ProtocolException with the cause attached, so
            // callers only need to handle a single exception type.
            value = JsonValue.parse(rawJson);
        } catch (RuntimeException e) {
            throw new ProtocolException("malformed JSON frame: " + e.getMessage(), e);
        }
        // Valid JSON that is an array, string, number or literal is still rejected here.
        if (!value.isObject()) {
            throw new ProtocolException("top-level frame is not a JSON object");
        }
        return value.asObject();
    }

    /** Returns a string field or {@code null} when absent / not a string. */
    public static String optString(JsonObject obj, String name) {
        JsonValue value = obj.get(name);
        return value != null && value.isString() ? value.asString() : null;
    }

    /** Returns an integer field or {@code null} when absent, not an exact integer, or out of int range. */
    public static Integer optInt(JsonObject obj, String name) {
        JsonValue value = obj.get(name);
        if (value == null || !value.isNumber()) {
            return null;
        }
        try {
            long exact = exactLong(value);
            // exactLong already guarantees a long, so this check narrows it to int. For example,
            // 3000000000 parses as a long but returns null here instead of being truncated by the
            // cast.
            if (exact < Integer.MIN_VALUE || exact > Integer.MAX_VALUE) {
                return null;
            }
            return (int) exact;
        } catch (ArithmeticException e) {
            return null; // non-integral / out of range
        }
    }

    /**
     * Token-count fields, defaulted to {@code 0} when absent, not an exact integer, or out of
     * long range.
     */
    private static long optLong(JsonObject obj, String name) {
        JsonValue value = obj.get(name);
        if (value == null || !value.isNumber()) {
            return 0L;
        }
        try {
            // Negative integers pass through unchanged. Only a non-number, a non-integral value or
            // an out-of-range value becomes 0.
            return exactLong(value);
        } catch (ArithmeticException e) {
            return 0L; // non-integral / out of range
        }
    }

    /**
     * Converts a JSON number to a {@code long} exactly. Zero yields {@code 0}; a non-integral value,
     * a value with magnitude below 1, or one with more than 19 integer digits or otherwise outside
     * the long range throws {@link ArithmeticException}.
     */
    private static long exactLong(JsonValue value) {
        BigDecimal number = value.asNumber();
        // Any zero (e.g. "0", "0.0", "0e99") is 0 — short-circuited because its precision()
        // does not reflect its magnitude.
        if (number.signum() == 0) {
            return 0L;
        }
        // Integer-digit count = precision - scale.
        long integerDigits = (long) number.precision() - number.scale();
        // precision minus scale counts the digits left of the decimal point; for example, 12345
        // gives 5 - 0 = 5, 1.5 gives 2 - 1 = 1, 1E+3 gives 1 - (-3) = 4, and 0.5 gives 1 - 1 = 0,
        // which throws. Values with more than 19 digits are rejected before longValueExact ever
        // expands something like 1E+100. A 19-digit value above Long.MAX_VALUE, or any fractional
        // part such as 1.5, still throws from longValueExact.
        if (integerDigits > 0 && integerDigits <= 19) {
            return number.longValueExact();
        }
        throw new ArithmeticException("not a long");
    }

    private static void requireNonNull(Object value, String name) {
        if (value == null) {
            // The message is the parameter name, so the failure points at the argument that was
            // missing.
            throw new NullPointerException(name);
        }
    }
}
