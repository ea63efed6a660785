/*
 * Immutable options for fetching the model catalog: an optional fetch strategy and an optional
 * uid, each absent unless a builder call sets it. defaults() returns one shared instance with both
 * unset. builder() collects values and build() passes them to a new instance each time, so a
 * builder can keep building after its first build.
 */
package com.alnevio.sdk.model;

import java.util.Optional;

/** Model catalog fetch options. */
public final class ModelCatalogOptions {
    /** Catalog fetch strategy. */
    public enum FetchStrategy {
        /** Fetch a live snapshot. */
        LIVE("live"),
        /** Use cached data. */
        CACHE("cache");

        /**
         * Lowercase string form of the strategy, so LIVE maps to "live" and CACHE to "cache". It
         * is kept apart from name() so the constant names need not match the wire value.
         */
        private final String wireValue;

        FetchStrategy(String wireValue) {
            this.wireValue = wireValue;
        }

        public String wireValue() {
            return wireValue;
        }
    }

    /**
     * Both fields null, so both accessors on the shared defaults return an empty Optional.
     */
    private static final ModelCatalogOptions DEFAULTS = new ModelCatalogOptions(null, null);

    private final FetchStrategy fetchStrategy;
    private final String uid;

    private ModelCatalogOptions(FetchStrategy fetchStrategy, String uid) {
        this.fetchStrategy = fetchStrategy;
        this.uid = uid;
    }

    public static ModelCatalogOptions defaults() {
        return DEFAULTS;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Optional<FetchStrategy> fetchStrategy() {
        return Optional.ofNullable(fetchStrategy);
    }

    public Optional<String> uid() {
        return Optional.ofNullable(uid);
    }

    public static final class Builder {
        private FetchStrategy fetchStrategy;
        private String uid;

        private Builder() {
        }

        /**
         * Null is rejected rather than read as "unset", so once a builder has a strategy it cannot
         * be cleared.
         */
        public Builder fetchStrategy(FetchStrategy value) {
            if (value == null) {
                throw new NullPointerException("value");
            }
            this.fetchStrategy = value;
            return this;
        }

        /**
         * Null and "" are both rejected, so a set uid always has at least one character. There is
         * no way to clear it back to unset.
         */
        public Builder uid(String value) {
            if (value == null) {
                throw new NullPointerException("value");
            }
            if (value.isEmpty()) {
                throw new IllegalArgumentException("value must not be empty");
            }
            this.uid = value;
            return this;
        }

        public ModelCatalogOptions build() {
            return new ModelCatalogOptions(fetchStrategy, uid);
        }
    }
}
