/*
 * Static argument checks that return their input unchanged on success, so a caller can validate
 * and assign in one expression. text rejects null or whitespace-only strings. path builds on text
 * for non-null paths whose string form is not blank. index adds two rules: the path must be
 * relative and must have no parent segments. entries returns a read-only copy of a list after
 * checking that it is non-empty, has no null entries and has distinct ids.
 */
package com.alnevio.sdk.internal.memory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Small validation helpers for the memory value types. */
public final class MemoryValues {

    private MemoryValues() {
    }

    /**
     * Whitespace-only input such as "  " fails as empty, but a valid value is returned untrimmed,
     * so callers keep their original spacing.
     */
    public static String text(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return value;
    }

    public static Path path(Path value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        // The path's string form goes through text, so a path that renders as blank fails with
        // IllegalArgumentException rather than NullPointerException.
        text(value.toString(), name);
        return value;
    }

    public static Path index(Path value) {
        Path indexFile = path(value, "indexFile");
        // Backslashes become slashes before the checks, so "C:\data\idx" and "..\idx" are caught
        // the same way as their forward-slash forms.
        String normalized = indexFile.toString().replace('\\', '/');
        // A leading slash or a drive-letter prefix such as "C:" marks the path as absolute.
        if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*")) {
            throw new IllegalArgumentException("indexFile must be relative to its root");
        }
        // Only a whole ".." segment is refused; "a/..b/idx" passes because "..b" is an ordinary
        // name.
        for (String part : normalized.split("/")) {
            if ("..".equals(part)) {
                throw new IllegalArgumentException("indexFile must stay within its root");
            }
        }
        return indexFile;
    }

    /**
     * Zero does not count as positive, so 0 and every negative value throw.
     */
    public static long positive(long value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    /** Copies {@code values}, rejecting a null/empty list, null entries and duplicate
     *  ids (extracted by {@code id}). */
    public static <T> List<T> entries(List<T> values, Function<T, String> id, String name) {
        if (values == null) {
            throw new NullPointerException(name + " must not be null");
        }
        if (values.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        Set<String> ids = new HashSet<>();
        for (T value : values) {
            if (value == null) {
                throw new NullPointerException(name + " entry must not be null");
            }
            // Set.add returns false on the second occurrence of an id, so ids [a, b, a] fail at
            // the third entry.
            if (!ids.add(id.apply(value))) {
                throw new IllegalArgumentException(name + " contains duplicate ids");
            }
        }
        // The copy is taken after validation, so later changes to the caller's list do not reach
        // the returned one.
        return Collections.unmodifiableList(new ArrayList<>(values));
    }
}
