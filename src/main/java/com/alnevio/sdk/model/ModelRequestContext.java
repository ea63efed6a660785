/*
 * Immutable bundle of facts about a request, handed to model policy providers: session, purpose,
 * turn index, agent identity, an already resolved model and the available models. The builder
 * accepts null for every scalar field, which just leaves that field absent. The model list
 * defaults to empty and is the only field the builder validates. build() passes the builder to a
 * private constructor that copies its fields, so later builder calls do not change contexts
 * already built.
 */
package com.alnevio.sdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Context supplied to a model policy provider. */
public final class ModelRequestContext {
    private final String sessionId;
    private final String purpose;
    /**
     * Boxed so that an unset turn index (null) stays distinct from turn 0.
     */
    private final Integer turnIndex;
    private final String agentId;
    private final String agentType;
    private final ModelId resolvedModel;
    private final List<ModelInfo> availableModels;

    private ModelRequestContext(Builder b) {
        this.sessionId = b.sessionId;
        this.purpose = b.purpose;
        this.turnIndex = b.turnIndex;
        this.agentId = b.agentId;
        this.agentType = b.agentType;
        this.resolvedModel = b.resolvedModel;
        // The copy keeps the context's list independent of the builder's list. Wrapping it
        // read-only stops callers of availableModels() from changing it.
        this.availableModels = Collections.unmodifiableList(new ArrayList<>(b.availableModels));
    }

    public static Builder builder() {
        return new Builder();
    }

    public Optional<String> sessionId() {
        return Optional.ofNullable(sessionId);
    }

    public Optional<String> purpose() {
        return Optional.ofNullable(purpose);
    }

    public Optional<Integer> turnIndex() {
        return Optional.ofNullable(turnIndex);
    }

    public Optional<String> agentId() {
        return Optional.ofNullable(agentId);
    }

    public Optional<String> agentType() {
        return Optional.ofNullable(agentType);
    }

    public Optional<ModelId> resolvedModel() {
        return Optional.ofNullable(resolvedModel);
    }

    public List<ModelInfo> availableModels() {
        return availableModels;
    }

    @Override
    public String toString() {
        // Only session, purpose and turn index are printed, in that order, and each only when set.
        // For example, purpose "chat" with turn 3 gives ModelRequestContext{purpose=chat,
        // turnIndex=3}.
        List<String> fields = new ArrayList<>();
        if (sessionId != null) {
            fields.add("sessionId=" + sessionId);
        }
        if (purpose != null) {
            fields.add("purpose=" + purpose);
        }
        if (turnIndex != null) {
            fields.add("turnIndex=" + turnIndex);
        }
        return "ModelRequestContext{" + String.join(", ", fields) + '}';
    }

    public static final class Builder {
        private String sessionId;
        private String purpose;
        private Integer turnIndex;
        private String agentId;
        private String agentType;
        private ModelId resolvedModel;
        /**
         * Starts as an empty list so that build() works even if availableModels is never called.
         */
        private List<ModelInfo> availableModels = Collections.emptyList();

        private Builder() {
        }

        /**
         * Null is accepted and resets the field to absent. This differs from availableModels,
         * which throws on null.
         */
        public Builder sessionId(String value) {
            this.sessionId = value;
            return this;
        }

        public Builder purpose(String value) {
            this.purpose = value;
            return this;
        }

        public Builder turnIndex(Integer value) {
            this.turnIndex = value;
            return this;
        }

        public Builder agentId(String value) {
            this.agentId = value;
            return this;
        }

        public Builder agentType(String value) {
            this.agentType = value;
            return this;
        }

        public Builder resolvedModel(ModelId value) {
            this.resolvedModel = value;
            return this;
        }

        public Builder availableModels(List<ModelInfo> value) {
            if (value == null) {
                throw new NullPointerException("availableModels");
            }
            // Copies first so later edits to the caller's list do not reach the builder, then
            // rejects any null entry.
            this.availableModels = new ArrayList<>(value);
            for (ModelInfo model : this.availableModels) {
                if (model == null) {
                    throw new NullPointerException("availableModels entry");
                }
            }
            return this;
        }

        public ModelRequestContext build() {
            return new ModelRequestContext(this);
        }
    }
}
