/*
 * Static readers that pull typed fields out of memory JsonObjects. Each reader throws a
 * ProtocolException naming the key when a required field is missing, JSON null or of the wrong
 * type. value is the common base: it treats an absent key and an explicit null the same way. The
 * optional readers return empty in that case but still throw when the field is present with the
 * wrong type. objects and strings check every array element and return unmodifiable lists, and
 * status maps wire strings to enum constants with an UNKNOWN fallback.
 */
package com.alnevio.sdk.internal.memory;

import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.json.JsonArray;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/** Typed readers for memory JSON fields. */
public final class MemoryJson {
    private MemoryJson() {
    }

    /** Returns an optional non-null field. */
    public static JsonValue value(final JsonObject object, final String key) {
        final JsonValue value = object.get(key);
        // An absent key and a JSON null both give null here, so no caller can tell them apart.
        return value == null || value.isNull() ? null : value;
    }

    /** Requires a string. */
    public static String string(final JsonObject object, final String key) {
        final JsonValue value = value(object, key);
        if (value == null || !value.isString()) {
            throw invalid(key);
        }
        return value.asString();
    }

    /** Reads an optional string. */
    public static Optional<String> optionalString(final JsonObject object, final String key) {
        // A present value of the wrong type still throws. For example, {"k": 5} makes
        // optionalString(obj, "k") throw rather than return empty.
        return value(object, key) == null ? Optional.<String>empty() : Optional.of(string(object, key));
    }

    /** Requires a boolean. */
    public static boolean bool(final JsonObject object, final String key) {
        final JsonValue value = value(object, key);
        if (value == null || !value.isBoolean()) {
            throw invalid(key);
        }
        return value.asBoolean();
    }

    /** Reads an optional boolean. */
    public static Optional<Boolean> optionalBoolean(final JsonObject object, final String key) {
        return value(object, key) == null
                ? Optional.<Boolean>empty()
                : Optional.of(Boolean.valueOf(bool(object, key)));
    }

    /** Requires a number. */
    public static BigDecimal number(final JsonObject object, final String key) {
        final JsonValue value = value(object, key);
        if (value == null || !value.isNumber()) {
            throw invalid(key);
        }
        return value.asNumber();
    }

    /** Requires a number that is an exact long integer. */
    public static long integer(final JsonObject object, final String key) {
        try {
            // longValueExact accepts 2.0 as 2 but throws for 1.5 or for anything outside the long
            // range, and either case becomes a ProtocolException.
            return number(object, key).longValueExact();
        } catch (final ArithmeticException exception) {
            throw invalid(key);
        }
    }

    /** Requires an object. */
    public static JsonObject object(final JsonObject object, final String key) {
        final JsonValue value = value(object, key);
        if (value == null || !value.isObject()) {
            throw invalid(key);
        }
        return value.asObject();
    }

    /** Reads an optional number. */
    public static Optional<BigDecimal> optionalNumber(final JsonObject object, final String key) {
        return value(object, key) == null ? Optional.<BigDecimal>empty() : Optional.of(number(object, key));
    }

    /** Requires an array. */
    public static JsonArray array(final JsonObject object, final String key) {
        final JsonValue value = value(object, key);
        if (value == null || !value.isArray()) {
            throw invalid(key);
        }
        return value.asArray();
    }

    /** Decodes a required object array. */
    public static <T> List<T> objects(
            final JsonObject object,
            final String key,
            final Function<JsonObject, T> decoder) {
        final List<T> result = new ArrayList<T>();
        // The array is required, so an absent field throws, while an empty array gives an empty
        // list.
        for (final JsonValue value : array(object, key).values()) {
            // A single non-object element fails the whole decode. Exceptions thrown by the decoder
            // propagate unchanged.
            if (!value.isObject()) {
                throw invalid(key);
            }
            result.add(decoder.apply(value.asObject()));
        }
        return Collections.unmodifiableList(result);
    }

    /** Reads an optional string array. */
    public static Optional<List<String>> strings(final JsonObject object, final String key) {
        if (value(object, key) == null) {
            return Optional.empty();
        }
        final List<String> result = new ArrayList<String>();
        for (final JsonValue value : array(object, key).values()) {
            if (!value.isString()) {
                throw invalid(key);
            }
            result.add(value.asString());
        }
        return Optional.of(Collections.unmodifiableList(result));
    }

    /** Converts an enum on the wire and maps unknown values to UNKNOWN. */
    public static <E extends Enum<E>> E status(final Class<E> type, final String value) {
        try {
            // The wire value is upper-cased before lookup, so "in_progress" matches a constant
            // IN_PROGRESS. The enum must declare UNKNOWN, otherwise the fallback lookup itself
            // throws, and a null value throws from toUpperCase.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException exception) {
            return Enum.valueOf(type, "UNKNOWN");
        }
    }

    /**
     * Returned rather than thrown, so that callers write throw invalid(key).
     */
    private static ProtocolException invalid(final String key) {
        return new ProtocolException("Invalid memory field: " + key);
    }
}
