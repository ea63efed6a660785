/*
 * Typed view of the JSON reporting one generation attempt: its status and origin, request ids,
 * timing, update flags, credits, written and failed files, and token usage. The constructor runs
 * every scalar read once so that read errors surface at construction. It also parses the two file
 * lists and the usage once into fields, while the scalar accessors read the payload again on each
 * call. Status and origin each come in two forms: the raw wire string, and the enum that
 * MemoryJson.status produces from it.
 */
package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryJson;
import com.alnevio.sdk.json.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Completion detail emitted for one generation attempt. */
public final class MemoryGenerationResult {
    private final JsonObject raw;
    private final List<WrittenFile> writtenFiles;
    private final List<FailedFile> failedFiles;
    private final MemoryUsage usage;

    public enum Status { SAVED, PARTIAL, NO_CHANGE, SKIPPED, FAILED, UNKNOWN }

    /** Source of this generation attempt. */
    public enum Origin { MAIN_SESSION, TURN_COMPLETE, DREAM, UNKNOWN }

    public MemoryGenerationResult(JsonObject raw) {
        this.raw = Objects.requireNonNull(raw, "raw");
        // The returned values are dropped; only the exceptions these reads may throw matter here.
        wireStatus();
        attemptId();
        reason();
        wireOrigin();
        sourceRequestIds();
        modelRequestIds();
        durationMs();
        indexUpdated();
        contentUpdated();
        credits();
        // Both lists are parsed here once, and their getters return these same instances.
        this.writtenFiles = MemoryJson.objects(raw, "writtenFiles", WrittenFile::new);
        this.failedFiles = MemoryJson.objects(raw, "failedFiles", FailedFile::new);
        // Usage is optional: when the "usage" value is null the field stays null and usage() is
        // empty; otherwise the nested object is wrapped in MemoryUsage.
        this.usage = MemoryJson.value(raw, "usage") == null
            ? null : new MemoryUsage(MemoryJson.object(raw, "usage"));
    }
    public JsonObject rawJson() { return raw; }
    /** Returns the raw wire status; {@link #status()} maps it to {@link Status}. */
    public String wireStatus() { return MemoryJson.string(raw, "status"); }
    public Status status() { return MemoryJson.status(Status.class, wireStatus()); }
    public String attemptId() { return MemoryJson.string(raw, "attemptId"); }
    /** Reason for the outcome, if present. */
    public Optional<String> reason() { return MemoryJson.optionalString(raw, "reason"); }
    /** Returns the raw wire origin; {@link #origin()} maps it to {@link Origin}. */
    public String wireOrigin() { return MemoryJson.string(raw, "origin"); }
    /**
     * Applies the same MemoryJson.status mapping as status(), but to the Origin enum.
     */
    public Origin origin() { return MemoryJson.status(Origin.class, wireOrigin()); }
    public Optional<List<String>> sourceRequestIds() {
        return MemoryJson.strings(raw, "sourceRequestIds");
    }
    public Optional<List<String>> modelRequestIds() {
        return MemoryJson.strings(raw, "modelRequestIds");
    }
    public List<WrittenFile> writtenFiles() { return writtenFiles; }
    public List<FailedFile> failedFiles() { return failedFiles; }
    /** Whether the index was updated, if reported. */
    public Optional<Boolean> indexUpdated() {
        return MemoryJson.optionalBoolean(raw, "indexUpdated");
    }
    public Optional<Boolean> contentUpdated() {
        return MemoryJson.optionalBoolean(raw, "contentUpdated");
    }
    /**
     * A required integer field in milliseconds, read as a long.
     */
    public long durationMs() { return MemoryJson.integer(raw, "durationMs"); }
    public Optional<MemoryUsage> usage() { return Optional.ofNullable(usage); }
    /**
     * BigDecimal keeps the credits figure without binary floating-point rounding.
     */
    public Optional<BigDecimal> credits() { return MemoryJson.optionalNumber(raw, "credits"); }

    /** One file written during generation. */
    public static final class WrittenFile {
        /**
         * WrittenFile reads its two fields once at construction and keeps only the strings, not
         * the JSON.
         */
        private final String rootId;
        private final String path;
        private WrittenFile(JsonObject raw) {
            this.rootId = MemoryJson.string(raw, "rootId");
            this.path = MemoryJson.string(raw, "path");
        }
        public String rootId() { return rootId; }
        public String path() { return path; }
    }

    /** One file that failed during generation. */
    public static final class FailedFile {
        private final String rootId;
        private final String path;
        /**
         * Stored as an Optional, so whether an error is present is decided once, at construction.
         */
        private final Optional<String> error;
        private FailedFile(JsonObject raw) {
            this.rootId = MemoryJson.string(raw, "rootId");
            this.path = MemoryJson.string(raw, "path");
            this.error = MemoryJson.optionalString(raw, "error");
        }
        public String rootId() { return rootId; }
        public String path() { return path; }
        public Optional<String> error() { return error; }
    }
}
