package com.alnevio.sdk.json;

import java.math.BigDecimal;
import java.util.Objects;

/** An arbitrary-precision JSON number backed by a {@link BigDecimal}. */
public final class JsonNumber extends JsonValue {
    private final BigDecimal value;
    /** The parsed token, kept only when the normalized spelling is too long or cannot be parsed back. */
    private final String wireSpelling;

    private JsonNumber(final BigDecimal value) {
        this(value, checkedSpelling(value));
    }

    private JsonNumber(final BigDecimal value, final String wireSpelling) {
        this.value = Objects.requireNonNull(value, "value");
        this.wireSpelling = wireSpelling;
    }

    private static String checkedSpelling(final BigDecimal value) {
        Objects.requireNonNull(value, "value");
        final String token = value.toString();
        // Keeps every value built from code within the parser's token cap, so its written form can
        // be read again.
        if (token.length() > JsonParser.MAX_NUMBER_CHARS) {
            throw new IllegalArgumentException(
                    "JSON number exceeds the " + JsonParser.MAX_NUMBER_CHARS + " character limit");
        }
        try {
            // BigDecimal can print an exponent its own parser rejects; such values are refused
            // rather than written.
            new BigDecimal(token);
            return token;
        } catch (final NumberFormatException invalidExponent) {
            // BigDecimal can spell an exponent that its own parser rejects; refuse such values.
            throw new IllegalArgumentException(
                    "JSON number exponent cannot be parsed back", invalidExponent);
        }
    }

    /** Builds the value for {@code token}, preserving the token verbatim when needed for re-emission. */
    static JsonNumber parsed(final String token) {
        final BigDecimal value = new BigDecimal(token);
        final String normalized = value.toString();
        // Emit the original token when the normalized spelling is too long or cannot be parsed back.
        boolean preserve = normalized.length() > JsonParser.MAX_NUMBER_CHARS;
        try {
            if (!preserve) {
                new BigDecimal(normalized);
            }
        } catch (final NumberFormatException invalidNormalizedExponent) {
            preserve = true;
        }
        // A null spelling means write value.toString(). "1.50" stays "1.50" because the scale is
        // kept, while "1e2" is written as "1E+2".
        return new JsonNumber(value, preserve ? token : null);
    }

    /** Wraps {@code value}. */
    public static JsonNumber of(final BigDecimal value) {
        return new JsonNumber(value);
    }

    /** Wraps {@code value}. */
    public static JsonNumber of(final long value) {
        // Any long prints in at most 20 characters, so the spelling check cannot fail.
        return new JsonNumber(BigDecimal.valueOf(value));
    }

    /**
     * Wraps {@code value} through its shortest round-trip decimal representation, so
     * {@code of(0.1)} equals the number parsed from the JSON text {@code 0.1}. JSON cannot
     * represent the non-finite doubles, which are rejected.
     */
    public static JsonNumber of(final double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("JSON cannot represent " + value);
        }
        // Uses the Double.toString spelling: 0.1 becomes 0.1, not the exact binary expansion.
        return new JsonNumber(BigDecimal.valueOf(value));
    }

    /** Returns the wrapped decimal. */
    public BigDecimal value() {
        return value;
    }

    @Override
    public boolean isNumber() {
        return true;
    }

    @Override
    public BigDecimal asNumber() {
        return value;
    }

    @Override
    void write(final StringBuilder out) {
        out.append(wireSpelling != null ? wireSpelling : value.toString());
    }

    @Override
    String typeName() {
        return "number";
    }

    /** Compares value and scale, so {@code 1.0} and {@code 1.00} differ. */
    @Override
    public boolean equals(final Object obj) {
        // The kept spelling is ignored, so equal values from different source tokens compare
        // equal.
        return obj instanceof JsonNumber && ((JsonNumber) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
