/*
 * Immutable JSON string value that holds the already unescaped text, created only through of(),
 * which rejects null. write renders it through writeEscaped, which JsonValue also uses for object
 * keys. Equality and hash follow the held String alone.
 */
package com.alnevio.sdk.json;

import java.util.Objects;

/** A JSON string (already unescaped). Immutable. */
public final class JsonString extends JsonValue {

    private final String value;

    private JsonString(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public static JsonString of(String value) {
        return new JsonString(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean isString() {
        return true;
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    void write(StringBuilder out) {
        writeEscaped(value, out);
    }

    static void writeEscaped(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || (Character.isSurrogate(c)
                            && !(Character.isHighSurrogate(c) && i + 1 < s.length()
                                    && Character.isLowSurrogate(s.charAt(i + 1)))
                            && !(Character.isLowSurrogate(c) && i > 0
                                    && Character.isHighSurrogate(s.charAt(i - 1))))) {
                        out.append("\\u");
                        out.append(HEX[(c >> 12) & 0xF]);
                        out.append(HEX[(c >> 8) & 0xF]);
                        out.append(HEX[(c >> 4) & 0xF]);
                        out.append(HEX[c & 0xF]);
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    @Override
    String typeName() {
        return "string";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JsonString && ((JsonString) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
