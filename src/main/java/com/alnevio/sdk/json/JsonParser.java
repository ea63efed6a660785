/*
 * Parses one complete JSON string into a JsonValue tree with a single forward cursor, pos.
 * parseDocument loops over an explicit stack of Container frames. An opening bracket pushes a
 * frame and a scalar is parsed directly. Each finished value is folded into the top frame, and a
 * closing bracket pops that frame and turns it into an immutable JsonObject or JsonArray for its
 * parent. Every error is built by fail, which stamps the current cursor position. pos is never
 * reset, so a second parseDocument call on the same instance starts at the end of the input.
 */
package com.alnevio.sdk.json;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A strict parser over a complete JSON document. Trailing content, leading zeros and raw
 * control characters in strings are rejected. Structure is stack-based and the nesting depth
 * is bounded, so hostile input cannot overflow the call stack.
 */
final class JsonParser {
    /** Nesting depth bound. */
    private static final int MAX_DEPTH = 1000;

    /**
     * Largest accepted number token, counting every lexical component (sign, integer
     * digits, fraction, exponent).
     */
    static final int MAX_NUMBER_CHARS = 1024;

    private final String input;
    /**
     * Index of the next unread char. Every helper leaves it just past what it consumed.
     */
    private int pos;

    JsonParser(final String input) {
        if (input == null) {
            throw new IllegalArgumentException("json must not be null");
        }
        this.input = input;
    }

    /** Contexts of the open containers; {@code members} doubles as the object/array marker. */
    private static final class Container {
        /**
         * Exactly one of members and values is non-null: members for an object, values for an
         * array.
         */
        final Map<String, JsonValue> members;
        final List<JsonValue> values;
        /** Name of the object member whose value is parsed next. */
        String pendingName;

        Container(final boolean object) {
            this.members = object ? new LinkedHashMap<String, JsonValue>() : null;
            this.values = object ? null : new ArrayList<JsonValue>();
        }

        /** Folds a completed child into this container. */
        void add(final JsonValue value) {
            if (members != null) {
                // A repeated name replaces the earlier value but keeps the first slot's position.
                // For example, {"a":1,"b":2,"a":3} yields a=3, b=2 in that order.
                members.put(pendingName, value);
            } else {
                values.add(value);
            }
        }

        JsonValue finish() {
            // A frame is only pushed for a non-empty container, so this always has at least one
            // child to copy.
            return members != null ? JsonObject.of(members) : JsonArray.of(values);
        }
    }

    /**
     * Parses the whole document. An explicit stack instead of recursion makes the depth
     * cap a real bound: input nested deeper than {@link #MAX_DEPTH} is rejected without
     * risking a {@link StackOverflowError}.
     */
    JsonValue parseDocument() {
        final ArrayDeque<Container> containers = new ArrayDeque<Container>();
        JsonValue value = null;
        // True when the next step must parse a value. False when value holds a just-closed
        // container to fold into its parent.
        boolean needValue = true;
        for (;;) {
            if (needValue) {
                // Checked before each value, so at most 1000 frames can be open. The child of a
                // 1001st non-empty container fails here.
                if (containers.size() > MAX_DEPTH) {
                    throw fail("nesting depth exceeds " + MAX_DEPTH);
                }
                skipWhitespace();
                if (pos >= input.length()) {
                    throw fail("unexpected end of input, expected a value");
                }
                final char c = input.charAt(pos);
                if (c == '{' || c == '[') {
                    pos++;
                    skipWhitespace();
                    // Empty containers use the shared empty instances and are never pushed, so {}
                    // never reads a member name.
                    if (peekIs(c == '{' ? '}' : ']')) {
                        pos++;
                        value = c == '{' ? JsonObject.empty() : JsonArray.empty();
                    } else {
                        final Container container = new Container(c == '{');
                        containers.push(container);
                        if (container.members != null) {
                            readMemberName(container);
                        }
                        // needValue stays true, so the next pass parses the first child.
                        continue; // the first child value is next
                    }
                } else {
                    value = parseScalar();
                }
            }
            // After the top-level value, only whitespace may remain. For example, "1 2" fails as
            // trailing content.
            if (containers.isEmpty()) {
                skipWhitespace();
                if (pos < input.length()) {
                    throw fail("unexpected trailing content");
                }
                return value;
            }
            final Container container = containers.peek();
            container.add(value);
            skipWhitespace();
            // After a comma another value is required, so a trailing comma such as [1,] fails when
            // parseScalar meets ']'.
            if (peekIs(',')) {
                pos++;
                if (container.members != null) {
                    readMemberName(container);
                }
                needValue = true;
                continue;
            }
            if (peekIs(container.members != null ? '}' : ']')) {
                pos++;
                value = container.finish();
                containers.pop();
                // The finished container becomes the value folded into its parent on the next
                // pass, without parsing anything.
                needValue = false;
                continue;
            }
            throw fail(container.members != null ? "expected ',' or '}' in object"
                    : "expected ',' or ']' in array");
        }
    }

    /**
     * Leaves pos just past the colon and stores the name for the next add.
     */
    private void readMemberName(final Container container) {
        skipWhitespace();
        if (!peekIs('"')) {
            throw fail("expected '\"' to start an object member name");
        }
        container.pendingName = parseString();
        skipWhitespace();
        if (!peekIs(':')) {
            throw fail("expected ':' after object member name");
        }
        pos++;
    }

    /**
     * Dispatches on the first char. Literals must match exactly, so "tru" fails, while "trueX"
     * fails later on the X.
     */
    private JsonValue parseScalar() {
        final char c = input.charAt(pos);
        switch (c) {
            case '"':
                return JsonString.of(parseString());
            case 't':
                expectLiteral("true");
                return JsonBoolean.TRUE;
            case 'f':
                expectLiteral("false");
                return JsonBoolean.FALSE;
            case 'n':
                expectLiteral("null");
                return JsonNull.INSTANCE;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return parseNumber();
                }
                throw fail("unexpected character '" + c + "'");
        }
    }

    private String parseString() {
        pos++; // opening quote
        final StringBuilder sb = new StringBuilder();
        for (;;) {
            if (pos >= input.length()) {
                throw fail("unterminated string");
            }
            final char c = input.charAt(pos);
            if (c == '"') {
                pos++;
                return sb.toString();
            }
            if (c == '\\') {
                pos++;
                sb.append(parseEscape());
                continue;
            }
            // Chars below 0x20 must be escaped. Everything from 0x20 upward, including DEL and
            // non-ASCII, is copied as-is.
            if (c < 0x20) {
                throw fail("unescaped control character in string");
            }
            sb.append(c);
            pos++;
        }
    }

    private char parseEscape() {
        if (pos >= input.length()) {
            throw fail("unterminated escape sequence");
        }
        final char c = input.charAt(pos);
        pos++;
        switch (c) {
            case '"':
                return '"';
            case '\\':
                return '\\';
            case '/':
                return '/';
            case 'b':
                return '\b';
            case 'f':
                return '\f';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 't':
                return '\t';
            case 'u':
                return parseUnicodeEscape();
            default:
                throw fail("invalid escape character '\\" + c + "'");
        }
    }

    private char parseUnicodeEscape() {
        if (pos + 4 > input.length()) {
            throw fail("truncated \\u escape");
        }
        int code = 0;
        for (int i = 0; i < 4; i++) {
            final char h = input.charAt(pos + i);
            final int digit;
            if (h >= '0' && h <= '9') {
                digit = h - '0';
            } else if (h >= 'a' && h <= 'f') {
                digit = h - 'a' + 10;
            } else if (h >= 'A' && h <= 'F') {
                digit = h - 'A' + 10;
            } else {
                digit = -1;
            }
            if (digit < 0) {
                throw fail("invalid hex digit '" + h + "' in \\u escape");
            }
            // Shifts in one hex digit per step, so code = code * 16 + digit.
            code = (code << 4) | digit;
        }
        pos += 4; // invalid/unpaired surrogates are carried as-is; String keeps UTF-16 verbatim
        return (char) code;
    }

    private JsonNumber parseNumber() {
        final int start = pos;
        if (peekIs('-')) {
            pos++;
        }
        if (pos >= input.length()) {
            throw fail("truncated number");
        }
        final char first = input.charAt(pos);
        // A lone leading zero is allowed, so "0", "-0" and "0.5" pass while "01" fails.
        if (first == '0') {
            pos++;
            if (pos < input.length() && isDigit(input.charAt(pos))) {
                throw fail("leading zeros are not allowed");
            }
        } else if (isDigit(first)) {
            consumeDigits(start);
        } else {
            throw fail("invalid number: digit expected");
        }
        if (peekIs('.')) {
            pos++;
            // A fraction or exponent needs at least one digit, so "1." and "1e+" are rejected.
            requireDigit("digit expected after decimal point");
            consumeDigits(start);
        }
        if (peekIs('e') || peekIs('E')) {
            pos++;
            if (peekIs('+') || peekIs('-')) {
                pos++;
            }
            requireDigit("digit expected in exponent");
            consumeDigits(start);
        }
        // The digit loops already enforce the cap; this checks the token at its full length.
        if (pos - start > MAX_NUMBER_CHARS) {
            throw fail("number exceeds " + MAX_NUMBER_CHARS + " characters");
        }
        // Passes the exact source token so JsonNumber can keep its spelling when needed.
        return JsonNumber.parsed(input.substring(start, pos));
    }

    private void requireDigit(final String message) {
        if (pos >= input.length() || !isDigit(input.charAt(pos))) {
            throw fail(message);
        }
    }

    private void consumeDigits(final int tokenStart) {
        while (pos < input.length() && isDigit(input.charAt(pos))) {
            // Stop as soon as the token reaches the cap instead of scanning the whole run.
            if (pos - tokenStart >= MAX_NUMBER_CHARS) {
                throw fail("number exceeds " + MAX_NUMBER_CHARS + " characters");
            }
            pos++;
        }
    }

    private static boolean isDigit(final char c) {
        return c >= '0' && c <= '9';
    }

    private void expectLiteral(final String literal) {
        if (!input.regionMatches(pos, literal, 0, literal.length())) {
            throw fail("expected '" + literal + "'");
        }
        pos += literal.length();
    }

    private boolean peekIs(final char expected) {
        return pos < input.length() && input.charAt(pos) == expected;
    }

    private void skipWhitespace() {
        while (pos < input.length()) {
            final char c = input.charAt(pos);
            // Only the four JSON whitespace chars are skipped. Anything else, such as a form feed,
            // is left for the caller to reject.
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else {
                return;
            }
        }
    }

    /**
     * Returns rather than throws so callers write throw fail(...). The position reported is
     * wherever pos stands, which may be past the offending char.
     */
    private IllegalArgumentException fail(final String message) {
        return new IllegalArgumentException("Invalid JSON at position " + pos + ": " + message);
    }
}
