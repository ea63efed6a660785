/*
 * Immutable answer from a model policy: an optional model to select, optional JSON parameters, a
 * task id and a sub-task. Every builder setter rejects null, so a field is absent only when its
 * setter was never called. keepCurrent() builds a result with all four absent, and select() builds
 * one with only the model set.
 */
package com.alnevio.sdk.model;

import com.alnevio.sdk.json.JsonObject;

import java.util.Optional;

/** Result returned by a model policy provider. */
public final class ModelPolicyResult {
    private final ModelId model;
    private final JsonObject parameters;
    private final String taskId;
    private final String subTask;

    /**
     * Fields are taken by reference, so the parameters object is the same one the caller handed to
     * the builder.
     */
    private ModelPolicyResult(Builder b) {
        this.model = b.model;
        this.parameters = b.parameters;
        this.taskId = b.taskId;
        this.subTask = b.subTask;
    }

    /** A result with no fields set. */
    public static ModelPolicyResult keepCurrent() {
        // Each call builds a fresh instance rather than reusing a shared empty one.
        return builder().build();
    }

    /** A result selecting the given model. */
    public static ModelPolicyResult select(ModelId model) {
        // A null model throws NullPointerException from the builder's model setter.
        return builder().model(model).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Optional<ModelId> model() {
        return Optional.ofNullable(model);
    }

    public Optional<JsonObject> parameters() {
        return Optional.ofNullable(parameters);
    }

    public Optional<String> taskId() {
        return Optional.ofNullable(taskId);
    }

    public Optional<String> subTask() {
        return Optional.ofNullable(subTask);
    }

    public static final class Builder {
        private ModelId model;
        private JsonObject parameters;
        private String taskId;
        private String subTask;

        private Builder() {
        }

        /** Model to select. */
        public Builder model(ModelId model) {
            // Null is rejected so that absence is expressed only by never calling the setter; the
            // same holds for the other three setters.
            if (model == null) {
                throw new NullPointerException("model");
            }
            this.model = model;
            return this;
        }

        /** Model parameters. */
        public Builder parameters(JsonObject parameters) {
            if (parameters == null) {
                throw new NullPointerException("parameters");
            }
            this.parameters = parameters;
            return this;
        }

        /** Task identity. */
        public Builder taskId(String taskId) {
            if (taskId == null) {
                throw new NullPointerException("taskId");
            }
            this.taskId = taskId;
            return this;
        }

        /** Sub-task hint. */
        public Builder subTask(String subTask) {
            if (subTask == null) {
                throw new NullPointerException("subTask");
            }
            this.subTask = subTask;
            return this;
        }

        public ModelPolicyResult build() {
            return new ModelPolicyResult(this);
        }
    }
}
