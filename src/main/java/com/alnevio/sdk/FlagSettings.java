package com.alnevio.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Raw boolean settings flags.
 */
public final class FlagSettings {
    private final Map<String, Boolean> flags;

    /** Creates an immutable settings flag object. */
    public FlagSettings(final Map<String, Boolean> flags) {
        if (flags == null) {
            throw new NullPointerException("flags");
        }
        // This copy keeps insertion order and is detached from the caller's map. Null keys or
        // values are copied as given.
        this.flags = Collections.unmodifiableMap(new LinkedHashMap<String, Boolean>(flags));
    }

    /** Returns the immutable boolean flags. */
    public Map<String, Boolean> flags() {
        return flags;
    }
}
