/*
 * Immutable view of the catalog's model list together with the currently active model, which may
 * be absent.
 */
package com.alnevio.sdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Current model catalog and active model. */
public final class ModelCatalogSnapshot {
    private final List<ModelInfo> models;
    private final ModelId currentModel;

    public ModelCatalogSnapshot(List<ModelInfo> models, ModelId currentModel) {
        if (models == null) {
            throw new NullPointerException("models");
        }
        // Every entry is checked before anything is stored, so a null entry fails construction
        // outright.
        for (ModelInfo model : models) {
            if (model == null) {
                throw new NullPointerException("model");
            }
        }
        // Copies into a new list and then wraps it read-only, so later changes to the caller's
        // list never show through models().
        this.models = Collections.unmodifiableList(new ArrayList<>(models));
        this.currentModel = currentModel;
    }

    public List<ModelInfo> models() {
        return models;
    }

    public Optional<ModelId> currentModel() {
        return Optional.ofNullable(currentModel);
    }
}
