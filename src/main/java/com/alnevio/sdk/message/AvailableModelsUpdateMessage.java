/*
 * System message carrying a model catalog snapshot. The subtype is fixed to
 * "available_models_update", and a null catalog throws NullPointerException.
 */
package com.alnevio.sdk.message;

import com.alnevio.sdk.model.ModelCatalogSnapshot;

import java.util.Objects;

public final class AvailableModelsUpdateMessage extends SystemMessage {
    public static final String SUBTYPE = "available_models_update";
    private final ModelCatalogSnapshot catalog;
    public AvailableModelsUpdateMessage(String uuid,String sessionId,String rawJson,ModelCatalogSnapshot catalog){super(uuid,sessionId,rawJson,SUBTYPE);this.catalog=Objects.requireNonNull(catalog,"catalog");}
    public ModelCatalogSnapshot catalog(){return catalog;}
}
