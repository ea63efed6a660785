/*
 * Immutable definition of one memory root: an id, a path, an access policy and an optional index
 * file. The builder checks the id and path when it is created and defaults access to read-write;
 * build() then copies its four values into the root.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryValues;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** One memory root. */
public final class MemoryRoot {
    /** Access policy for the root. */
    public enum Access { READ, READ_WRITE }

    private final String id;
    private final Path path;
    private final Access access;
    private final Path indexFile;

    private MemoryRoot(Builder builder) {
        this.id = builder.id;
        this.path = builder.path;
        this.access = builder.access;
        this.indexFile = builder.indexFile;
    }

    /** Creates a root definition. */
    public static Builder builder(String id, Path path) { return new Builder(id, path); }
    public String id() { return id; }
    public Path path() { return path; }
    public Access access() { return access; }
    public Optional<Path> indexFile() { return Optional.ofNullable(indexFile); }

    public static final class Builder {
        private final String id;
        private final Path path;
        /**
         * Stays READ_WRITE unless access() is called.
         */
        private Access access = Access.READ_WRITE;
        /**
         * Stays null when never set, which indexFile() reports as empty.
         */
        private Path indexFile;

        private Builder(String id, Path path) {
            this.id = MemoryValues.text(id, "id");
            this.path = MemoryValues.path(path, "path");
        }

        /** Defaults to {@link Access#READ_WRITE}. */
        public Builder access(Access access) {
            this.access = Objects.requireNonNull(access, "access"); return this;
        }

        /** Explicit index file for this root. */
        public Builder indexFile(Path indexFile) {
            // Stores the result of MemoryValues.index rather than the argument itself.
            this.indexFile = MemoryValues.index(indexFile); return this;
        }

        public MemoryRoot build() { return new MemoryRoot(this); }
    }
}
