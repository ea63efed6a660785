/*
 * Holds a ModelPolicyProvider plus an optional starting model. The ModelSelection.dynamic
 * factories null-check their arguments before calling the package-private constructor, which
 * checks nothing itself.
 */
package com.alnevio.sdk.model;

import java.util.Optional;

/** Policy-backed model strategy. */
public final class DynamicModelSelection extends ModelSelection {
    private final ModelId initialModel;
    private final ModelPolicyProvider provider;

    DynamicModelSelection(ModelId initialModel, ModelPolicyProvider provider) {
        this.initialModel = initialModel;
        this.provider = provider;
    }

    public ModelPolicyProvider provider() {
        return provider;
    }

    /** Optional initial model. */
    public Optional<ModelId> initialModel() {
        return Optional.ofNullable(initialModel);
    }

    @Override
    public String toString() {
        // With no initial model the body is empty, giving DynamicModelSelection{}. The provider is
        // never printed.
        return "DynamicModelSelection{"
                + (initialModel == null ? "" : "initialModel=" + initialModel)
                + '}';
    }
}
