/*
 * Base of the model selection strategies, each built through a static factory: staticModel for a
 * fixed model, dynamic for a ModelPolicyProvider, and policy for a ModelDecisionProvider. The
 * dynamic and policy forms take an optional initial model. The package-private constructor limits
 * subclasses to this package.
 */
package com.alnevio.sdk.model;

/** Model selection strategy for a conversation. */
public abstract class ModelSelection {
    ModelSelection() {
    }

    public static StaticModelSelection staticModel(ModelId model) {
        if (model == null) {
            throw new NullPointerException("model");
        }
        return new StaticModelSelection(model);
    }

    public static DynamicModelSelection dynamic(ModelPolicyProvider provider) {
        if (provider == null) {
            throw new NullPointerException("provider");
        }
        // The one-argument form passes null as the initial model, which initialModel() then
        // reports as an empty Optional.
        return new DynamicModelSelection(null, provider);
    }

    public static DynamicModelSelection dynamic(ModelId initialModel, ModelPolicyProvider provider) {
        if (initialModel == null) {
            throw new NullPointerException("initialModel");
        }
        if (provider == null) {
            throw new NullPointerException("provider");
        }
        return new DynamicModelSelection(initialModel, provider);
    }

    public static PolicyModelSelection policy(ModelDecisionProvider provider) {
        // There is no null check here because the PolicyModelSelection constructor rejects a null
        // provider itself.
        return new PolicyModelSelection(null, provider);
    }

    public static PolicyModelSelection policy(ModelId initialModel, ModelDecisionProvider provider) {
        if (initialModel == null) {
            throw new NullPointerException("initialModel");
        }
        return new PolicyModelSelection(initialModel, provider);
    }
}
