/*
 * Base of the package's JSON model: each subclass overrides the type predicates and as* accessors
 * for its own kind. The base versions return false, or throw IllegalStateException naming the
 * actual type through typeName. Rendering goes through toJson and the abstract write. Containers
 * are written, compared and hashed by explicit stack loops in place of recursion, and each frame
 * holds an iterator over one container's children. The constructor is package-private, so every
 * subclass lives in this package.
 */
package com.alnevio.sdk.json;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;

/**
 * A minimal, immutable JSON document model.
 */
public abstract class JsonValue {

    JsonValue() {
    }

    /** Parses a JSON document. */
    public static JsonValue parse(String json) {
        // Each call hands the whole text to a new JsonParser.
        return new JsonParser(json).parseDocument();
    }

    public boolean isNull() {
        return false;
    }

    public boolean isBoolean() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    public boolean isString() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    public boolean isObject() {
        return false;
    }

    public boolean asBoolean() {
        throw notA("boolean");
    }

    public BigDecimal asNumber() {
        throw notA("number");
    }

    public String asString() {
        throw notA("string");
    }

    public JsonArray asArray() {
        throw notA("array");
    }

    public JsonObject asObject() {
        throw notA("object");
    }

    /** Renders this value back to compact JSON. */
    public final String toJson() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    /**
     * Appends this value's compact JSON to out; writeContainer calls it only for non-container
     * values.
     */
    abstract void write(StringBuilder out);

    /** Serializes a container without recursion, so deep wire payloads do not exhaust the stack. */
    final void writeContainer(StringBuilder out) {
        ArrayDeque<WriteFrame> stack = new ArrayDeque<>();
        JsonValue current = this;
        // Each pass writes current, and a container writes only its opening bracket and pushes a
        // frame, so write is never called on a nested container and the depth lives on the heap
        // stack. Trace for [1,[]]: write '[' and push A, write 1, write ',' then '[' and push B, B
        // is empty so write ']', A is exhausted so write ']', and the stack is empty, giving
        // [1,[]].
        while (true) {
            if (current.isObject()) {
                out.append('{');
                stack.push(new WriteFrame(current.asObject().members().entrySet().iterator(), true));
            } else if (current.isArray()) {
                out.append('[');
                stack.push(new WriteFrame(current.asArray().values().iterator(), false));
            } else {
                current.write(out);
            }

            // Closes every exhausted frame from the top down, including a container pushed in this
            // same pass with no children, which yields {} or [].
            while (!stack.isEmpty() && !stack.peek().iterator.hasNext()) {
                out.append(stack.pop().object ? '}' : ']');
            }
            if (stack.isEmpty()) {
                return;
            }

            WriteFrame frame = stack.peek();
            // first stays true only until the first child is taken, so commas go between children
            // and never before the first one.
            if (!frame.first) {
                out.append(',');
            }
            frame.first = false;
            if (frame.object) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, JsonValue> member =
                        (Map.Entry<String, JsonValue>) frame.iterator.next();
                // Keys get the same escaping as string values.
                JsonString.writeEscaped(member.getKey(), out);
                out.append(':');
                current = member.getValue();
            } else {
                current = (JsonValue) frame.iterator.next();
            }
        }
    }

    /** Compares containers without recursion. Nested value semantics remain JSON value semantics. */
    final boolean containerEquals(JsonValue other) {
        ArrayDeque<EqualityFrame> pending = new ArrayDeque<>();
        JsonValue left = this;
        JsonValue right = other;
        while (true) {
            // Identical references count as equal without inspection, which also skips descending
            // into a shared subtree.
            if (left != right) {
                // A null right comes from the key lookup below yielding null, which ends the
                // comparison as unequal.
                if (right == null) {
                    return false;
                }
                if (left.isArray()) {
                    // Sizes are checked before pushing, so the array walk below can index right by
                    // position without running past its end. For objects, equal sizes plus every
                    // left key found in right mean the key sets match.
                    if (!right.isArray() || left.asArray().size() != right.asArray().size()) {
                        return false;
                    }
                    pending.push(new EqualityFrame(left, right));
                } else if (left.isObject()) {
                    if (!right.isObject() || left.asObject().size() != right.asObject().size()) {
                        return false;
                    }
                    pending.push(new EqualityFrame(left, right));
                } else if (!left.equals(right)) {
                    return false;
                }
            }

            // Drops finished frames; once none remain, every pair has matched.
            while (!pending.isEmpty() && !pending.peek().iterator.hasNext()) {
                pending.pop();
            }
            if (pending.isEmpty()) {
                return true;
            }
            EqualityFrame frame = pending.peek();
            if (frame.right.isArray()) {
                left = (JsonValue) frame.iterator.next();
                // Arrays pair elements by position: left comes from the iterator and right from
                // the frame's running index.
                right = frame.right.asArray().get(frame.index++);
            } else {
                @SuppressWarnings("unchecked")
                Map.Entry<String, JsonValue> member =
                        (Map.Entry<String, JsonValue>) frame.iterator.next();
                left = member.getValue();
                // Objects pair members by key, so member order does not change the result.
                right = frame.right.asObject().get(member.getKey());
            }
        }
    }

    /**
     * Hashes containers without recursion: arrays combine element hashes like a list,
     * objects sum key-hash XOR value-hash like a map.
     */
    final int containerHashCode() {
        ArrayDeque<HashFrame> stack = new ArrayDeque<>();
        JsonValue current = this;
        // Example: for [x] where x hashes to 5, the frame starts at 1, folds in 31 * 1 + 5 = 36,
        // is then exhausted, and 36 is returned. An empty array hashes to 1 and an empty object to
        // 0.
        while (true) {
            int hash;
            if (current.isArray() || current.isObject()) {
                HashFrame frame = new HashFrame(current);
                stack.push(frame);
                // A container with children descends into its first child; an empty one yields its
                // starting hash at once.
                if (frame.iterator.hasNext()) {
                    current = frame.next();
                    continue;
                }
                hash = frame.hash;
                stack.pop();
            } else {
                hash = current.hashCode();
            }

            while (!stack.isEmpty()) {
                HashFrame frame = stack.peek();
                // Folds the finished child's hash into its parent. keyHash belongs to the member
                // this frame's next() returned last, so it still matches the child even after
                // deeper objects were visited. Object sums do not depend on member order, in line
                // with the key lookup in containerEquals.
                frame.hash = frame.object
                        ? frame.hash + (frame.keyHash ^ hash)
                        : 31 * frame.hash + hash;
                // If siblings remain, the loop exits to hash the next one. Otherwise this frame is
                // done, and its hash becomes the child hash for the frame below.
                if (frame.iterator.hasNext()) {
                    current = frame.next();
                    break;
                }
                hash = frame.hash;
                stack.pop();
            }
            if (stack.isEmpty()) {
                return hash;
            }
        }
    }

    /**
     * Pairs an iterator over the left container's children with the right container. index is the
     * next right-array position and goes unused for objects.
     */
    private static final class EqualityFrame {
        final JsonValue right;
        final Iterator<?> iterator;
        int index;

        EqualityFrame(JsonValue left, JsonValue right) {
            this.right = right;
            this.iterator = left.isArray()
                    ? left.asArray().values().iterator()
                    : left.asObject().members().entrySet().iterator();
        }
    }

    private static final class HashFrame {
        final boolean object;
        final Iterator<?> iterator;
        int hash;
        /**
         * Hash of the key of the member that next() returned last, read when that member's value
         * hash is folded in.
         */
        int keyHash;

        HashFrame(JsonValue value) {
            this.object = value.isObject();
            // The starting values, 1 for arrays and 0 for objects, follow the list and map hash
            // conventions.
            this.hash = object ? 0 : 1;
            this.iterator = object
                    ? value.asObject().members().entrySet().iterator()
                    : value.asArray().values().iterator();
        }

        JsonValue next() {
            if (!object) {
                return (JsonValue) iterator.next();
            }
            @SuppressWarnings("unchecked")
            Map.Entry<String, JsonValue> entry = (Map.Entry<String, JsonValue>) iterator.next();
            keyHash = entry.getKey().hashCode();
            return entry.getValue();
        }
    }

    private static final class WriteFrame {
        final Iterator<?> iterator;
        final boolean object;
        boolean first = true;

        WriteFrame(Iterator<?> iterator, boolean object) {
            this.iterator = iterator;
            this.object = object;
        }
    }

    abstract String typeName();

    private IllegalStateException notA(String expected) {
        return new IllegalStateException("Not a JSON " + expected + ": " + typeName());
    }

    @Override
    public final String toString() {
        // Final, so every value's toString is its compact JSON, including the full text of any
        // strings.
        return toJson();
    }
}
