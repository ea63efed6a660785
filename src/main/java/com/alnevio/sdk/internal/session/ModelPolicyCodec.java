/*
 * Turns a get_model_policy request object into a ModelRequestContext without any side effects,
 * reading optional strings through WireCodec.optString and the available model list through
 * ModelCatalogCodec.parseResponse.
 */
package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.internal.protocol.WireCodec;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.model.ModelId;
import com.alnevio.sdk.model.ModelRequestContext;

/**
 * Decodes the context of a runtime {@code get_model_policy} request.
 * Pure decoding, no I/O, no dispatch.
 */
final class ModelPolicyCodec {
    private ModelPolicyCodec() {
    }

    /** Decode a request's context; an absent sessionId falls back to the owning session. */
    static ModelRequestContext context(JsonObject request, String fallbackSessionId) {
        String id = WireCodec.optString(request, "sessionId");
        String resolved = WireCodec.optString(request, "resolvedModel");
        Integer turnIndex = null;
        JsonValue raw = request.get("turnIndex");
        // A missing or JSON-null turnIndex leaves the context's turnIndex null instead of failing.
        if (raw != null && !raw.isNull()) {
            try {
                // Any RuntimeException from the conversion, for example for 2.5, becomes a
                // ProtocolException, so a bad turnIndex is reported as a protocol error.
                turnIndex = raw.asNumber().intValueExact();
            } catch (RuntimeException e) {
                throw new ProtocolException("get_model_policy turnIndex must be an integer");
            }
        }
        return ModelRequestContext.builder()
                .sessionId(id != null ? id : fallbackSessionId)
                .purpose(WireCodec.optString(request, "purpose"))
                .turnIndex(turnIndex)
                .agentId(WireCodec.optString(request, "agentId"))
                .agentType(WireCodec.optString(request, "agentType"))
                .resolvedModel(resolved == null ? null : ModelId.of(resolved))
                .availableModels(ModelCatalogCodec.parseResponse(request))
                .build();
    }
}
