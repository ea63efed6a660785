/*
 * Fixed-model strategy; the staticModel factory rejects null, yet model() still wraps the field in
 * an Optional.
 */
package com.alnevio.sdk.model;

import java.util.Optional;

/** Static model strategy. */
public final class StaticModelSelection extends ModelSelection {
    private final ModelId model;

    StaticModelSelection(ModelId model) {
        this.model = model;
    }

    public Optional<ModelId> model() {
        return Optional.ofNullable(model);
    }

    @Override
    public String toString() {
        // The model is printed through ModelId's own toString.
        return "StaticModelSelection{model=" + model + '}';
    }
}
