/*
 * Validates a caller's custom context map and returns an unmodifiable copy that is ready to send
 * as custom_context.
 */
package com.alnevio.sdk.internal.protocol;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Validates and copies the custom context an input or session sends as {@code custom_context}. */
public final class InputContext {
    private InputContext() {
    }

    /**
     * Returns an immutable copy in the caller's order; a null map, key or value throws
     * {@link NullPointerException}.
     */
    public static Map<String, String> copy(Map<String, String> context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        // A LinkedHashMap keeps the caller's iteration order, so a map iterating as {b=1, a=2} is
        // sent in that same order.
        Map<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : context.entrySet()) {
            if (entry.getKey() == null) {
                throw new NullPointerException("custom context key");
            }
            if (entry.getValue() == null) {
                // The key goes into the message so the offending entry can be found; validation
                // stops at the first null, and the partial copy is dropped without being returned.
                throw new NullPointerException("custom context value for '" + entry.getKey() + "'");
            }
            copy.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(copy);
    }
}
