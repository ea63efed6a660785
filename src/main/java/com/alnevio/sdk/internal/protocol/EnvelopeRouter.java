/*
 * Routes each inbound JSON line by its type field. Control requests, responses and cancels go to
 * their listener callbacks along with a request id. keep_alive records a System.nanoTime stamp and
 * then notifies the listener. transcript_mirror goes to a callback whose failures become notice
 * messages. Every other type, including a missing one, is decoded by WireCodec as an SDK message.
 * The codec and listener are fixed at construction, and the keep-alive stamp is volatile, so reads
 * from other threads see the latest write.
 */
package com.alnevio.sdk.internal.protocol;

import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;
import com.alnevio.sdk.message.SdkMessage;

/** Classifies one decoded inbound frame and dispatches it to the listener as an
 *  SDK message, a control frame, a keep-alive or a transcript mirror. */
public final class EnvelopeRouter {

    /**
     * Callbacks run on the thread that calls route; an exception from any callback except
     * onTranscriptMirror propagates out of route.
     */
    public interface Listener {
        void onAgentMessage(SdkMessage message);

        void onControlRequest(String requestId, String subtype, JsonObject request);

        void onControlResponse(String requestId, JsonObject response);

        void onControlCancelRequest(String requestId);

        /** Called for a system/init frame before it is delivered as a message. */
        default void onSystemInit(JsonObject frame) {
        }

        /** Transport heartbeat. */
        void onKeepAlive();

        /**
         * This is the only callback that may throw a checked exception; route turns any Exception
         * it throws into a mirror error notice.
         */
        void onTranscriptMirror(JsonObject frame, String rawFrame) throws Exception;
    }

    private final WireCodec codec;
    private final Listener listener;
    private volatile long lastKeepAliveNanos;

    public EnvelopeRouter(WireCodec codec, Listener listener) {
        if (codec == null) {
            throw new NullPointerException("codec");
        }
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        this.codec = codec;
        this.listener = listener;
    }

    /**
     * Zero until the first keep_alive arrives; the value comes from System.nanoTime, so it only
     * means something when compared with another nanoTime reading.
     */
    public long lastKeepAliveNanos() {
        return lastKeepAliveNanos;
    }

    public void route(String rawFrame) {
        JsonObject obj = WireCodec.requireObject(rawFrame);
        String type = WireCodec.optString(obj, "type");
        if ("control_request".equals(type)) {
            routeControlRequest(obj);
        } else if ("control_response".equals(type)) {
            routeControlResponse(obj);
        } else if ("control_cancel_request".equals(type)) {
            // A cancel reads request_id only from the top level of the frame.
            listener.onControlCancelRequest(requireRequestId(obj, obj));
        } else if ("keep_alive".equals(type)) {
            lastKeepAliveNanos = System.nanoTime();
            listener.onKeepAlive();
        } else if ("transcript_mirror".equals(type)) {
            routeTranscriptMirror(obj, rawFrame);
        } else {
            // A system/init frame reaches onSystemInit first and is then still delivered through
            // onAgentMessage, so the listener sees it twice, in that order.
            if ("system".equals(type) && "init".equals(WireCodec.optString(obj, "subtype"))) {
                listener.onSystemInit(obj);
            }
            listener.onAgentMessage(codec.decodeMessage(obj, rawFrame));
        }
    }

    private void routeControlRequest(JsonObject obj) {
        String requestId = requireRequestId(obj, obj);
        JsonValue request = obj.get("request");
        if (request == null || !request.isObject()) {
            throw new ProtocolException("control_request has no request payload");
        }
        JsonObject inner = request.asObject();
        listener.onControlRequest(requestId, codec.controlDiscriminant(inner), inner);
    }

    private void routeControlResponse(JsonObject obj) {
        JsonValue response = obj.get("response");
        // A missing or non-object response becomes an empty object, so the frame is still accepted
        // when its request_id sits at the top level.
        JsonObject payload = response != null && response.isObject() ? response.asObject() : JsonObject.empty();
        String requestId = WireCodec.optString(obj, "request_id");
        if (requestId == null) {
            // The top-level request_id wins; the payload's own request_id is only a fallback.
            requestId = WireCodec.optString(payload, "request_id");
        }
        if (requestId == null) {
            throw new ProtocolException("control_response has no request_id");
        }
        listener.onControlResponse(requestId, payload);
    }

    private void routeTranscriptMirror(JsonObject obj, String rawFrame) {
        try {
            listener.onTranscriptMirror(obj, rawFrame);
        } catch (Exception mirrorFailure) {
            // A failed mirror is reported as a notice correlated by the frame's own
            // uuid/session_id instead of propagating the failure.
            String uuid = WireCodec.optString(obj, "uuid");
            String sessionId = WireCodec.optString(obj, "session_id");
            // The notice goes through onAgentMessage, so the callback's exception does not
            // propagate from route; uuid and session_id are null when the frame lacks them.
            listener.onAgentMessage(codec.mirrorErrorNotice(uuid, sessionId, "MIRROR_ROUTING_FAILED"));
        }
    }

    /**
     * Both call sites pass the same object as frame and source; frame only supplies the type for
     * the error text.
     */
    private static String requireRequestId(JsonObject frame, JsonObject source) {
        String requestId = WireCodec.optString(source, "request_id");
        if (requestId == null) {
            throw new ProtocolException(
                    "frame of type " + WireCodec.optString(frame, "type") + " has no request_id");
        }
        return requestId;
    }
}
