/*
 * Immutable description of one file used for memory consumption, created through a builder that
 * fixes the id and path at creation and lets the required flag be set afterwards; build() copies
 * the builder's three values into a new instance.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryValues;

import java.nio.file.Path;

/** One file used for memory consumption. */
public final class MemoryConsumptionFile {
    private final String id;
    private final Path path;
    private final boolean required;

    private MemoryConsumptionFile(Builder builder) {
        this.id = builder.id;
        this.path = builder.path;
        this.required = builder.required;
    }

    /** Creates a consumption file entry. */
    public static Builder builder(String id, Path path) { return new Builder(id, path); }
    public String id() { return id; }
    public Path path() { return path; }
    public boolean required() { return required; }

    public static final class Builder {
        private final String id;
        private final Path path;
        /**
         * Left unset it stays false, the default for a boolean field.
         */
        private boolean required;

        private Builder(String id, Path path) {
            // Id and path pass through MemoryValues here, so any value it rejects fails at
            // builder(), before build() is ever called.
            this.id = MemoryValues.text(id, "id");
            this.path = MemoryValues.path(path, "path");
        }

        /** Marks this file as required. Default false. */
        public Builder required(boolean required) { this.required = required; return this; }

        public MemoryConsumptionFile build() { return new MemoryConsumptionFile(this); }
    }
}
