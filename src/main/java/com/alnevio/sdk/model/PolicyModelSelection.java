/*
 * Pairs a ModelDecisionProvider with an optional initial model. The constructor rejects a null
 * provider, whichever factory calls it.
 */
package com.alnevio.sdk.model;

import java.util.Optional;

/** Async policy-backed model strategy with optional initial model. */
public final class PolicyModelSelection extends ModelSelection {
    private final ModelId initialModel;
    private final ModelDecisionProvider provider;

    PolicyModelSelection(ModelId initialModel, ModelDecisionProvider provider) {
        if (provider == null) {
            throw new NullPointerException("provider");
        }
        this.initialModel = initialModel;
        this.provider = provider;
    }

    public ModelDecisionProvider provider() {
        return provider;
    }

    /**
     * Empty when the selection was created through the one-argument policy factory.
     */
    public Optional<ModelId> initialModel() {
        return Optional.ofNullable(initialModel);
    }
}
