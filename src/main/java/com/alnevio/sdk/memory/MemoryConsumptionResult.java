package com.alnevio.sdk.memory;

import com.alnevio.sdk.internal.memory.MemoryJson;
import com.alnevio.sdk.json.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Memory consumption result event. */
public final class MemoryConsumptionResult {
    private final JsonObject raw;
    private final List<File> files;

    public enum Status { SUCCESS, PARTIAL, FAILED, UNKNOWN }

    public enum FileStatus { LOADED, MISSING, FAILED, TRUNCATED, UNKNOWN }

    public MemoryConsumptionResult(JsonObject raw) {
        // Reading status once here makes any error from the status accessor happen at
        // construction. Files are parsed and cached, but status is reread on each call.
        this.raw = Objects.requireNonNull(raw, "raw");
        wireStatus();
        this.files = MemoryJson.objects(raw, "files", File::new);
    }
    public JsonObject rawJson() { return raw; }
    /** Returns the raw wire status; {@link #status()} maps it to {@link Status}. */
    public String wireStatus() { return MemoryJson.string(raw, "status"); }
    /**
     * MemoryJson.status does the mapping to Status, and wireStatus() keeps the original text.
     */
    public Status status() { return MemoryJson.status(Status.class, wireStatus()); }
    public List<File> files() { return files; }

    /** Result for one requested consumption file. */
    public static final class File {
        private final JsonObject raw;
        private File(JsonObject raw) {
            this.raw = raw;
            // Every accessor is called once, so an error any of them raises on this entry happens
            // while the files list is built.
            id(); path(); wireStatus(); error();
        }
        public String id() { return MemoryJson.string(raw, "id"); }
        public String path() { return MemoryJson.string(raw, "path"); }
        /** Returns the raw wire status; {@link #status()} maps it to {@link FileStatus}. */
        public String wireStatus() { return MemoryJson.string(raw, "status"); }
        public FileStatus status() { return MemoryJson.status(FileStatus.class, wireStatus()); }
        public Optional<String> error() { return MemoryJson.optionalString(raw, "error"); }
    }
}
