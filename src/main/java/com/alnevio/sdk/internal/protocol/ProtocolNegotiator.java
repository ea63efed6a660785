/*
 * Checks the protocol_version declared in a system/init frame against the SDK's wire version. It
 * also turns the capabilities in the initialize response into an immutable NegotiationResult.
 * negotiate needs the system/init frame to have arrived before the response. A missing declaration
 * or an older minor version adds a warning, a different major version throws
 * ProtocolVersionMismatchException, and a malformed version throws ProtocolException. Capability
 * names map to SUPPORTED or UNSUPPORTED, and a lookup of any other name returns UNKNOWN.
 */
package com.alnevio.sdk.internal.protocol;

import com.alnevio.sdk.CapabilityState;
import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.ProtocolVersionMismatchException;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Negotiates the wire version and builds the per-process capability snapshot.
 *  SDK wire version is 1.5.0. */
public final class ProtocolNegotiator {

    public static final String SDK_WIRE_VERSION = "1.5.0";

    /**
     * These must agree with the major and minor parts of SDK_WIRE_VERSION: negotiate compares
     * against these numbers, while its messages quote the string.
     */
    public static final int SDK_WIRE_MAJOR = 1;
    public static final int SDK_WIRE_MINOR = 5;

    /**
     * The length is checked before the regex runs, which keeps matching bounded; the 128 in the
     * error text must follow this value.
     */
    private static final int MAX_VERSION_LENGTH = 128;

    /** Outcome of compatibility negotiation. */
    public static final class NegotiationResult {
        private final String wireVersion;
        private final List<String> warnings;
        private final Map<String, CapabilityState> capabilities;

        /**
         * Warnings and capabilities are copied into unmodifiable collections, so changes to
         * negotiate's working list and map cannot reach the result.
         */
        NegotiationResult(String wireVersion, List<String> warnings,
                          Map<String, CapabilityState> capabilities) {
            this.wireVersion = wireVersion;
            this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
            this.capabilities = Collections.unmodifiableMap(new HashMap<>(capabilities));
        }

        /** The declared CLI wire version, or {@code null} when not declared. */
        public String wireVersion() {
            return wireVersion;
        }

        public List<String> warnings() {
            return warnings;
        }

        public Map<String, CapabilityState> capabilities() {
            return capabilities;
        }

        /** Capability presence; an unrecorded capability reads UNKNOWN. */
        public CapabilityState capability(String capability) {
            // An explicit UNSUPPORTED entry differs from an absent one, which reads UNKNOWN.
            CapabilityState state = capabilities.get(capability);
            return state == null ? CapabilityState.UNKNOWN : state;
        }
    }

    /**
     * Matches the semantic-version shape: three numeric parts without leading zeros, an optional
     * dot-separated pre-release after '-', and optional build metadata after '+'. For example,
     * 1.5.0, 1.6.0-rc.1 and 1.5.0+build.7 match, while 01.5.0 and 1.5 do not. The pattern needs no
     * anchors because matches() requires the whole string.
     */
    private static final Pattern VERSION = Pattern.compile(
            "(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
                    + "(?:-(?:0|[1-9][0-9]*|[0-9]*[A-Za-z-][0-9A-Za-z-]*)"
                    + "(?:\\.(?:0|[1-9][0-9]*|[0-9]*[A-Za-z-][0-9A-Za-z-]*))*)?"
                    + "(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?");

    /**
     * Validates the declared wire version and builds the capability snapshot.
     *
     * @param systemInit      the preceding system/init message; null is a protocol error
     * @param initializeResponse the initialize control_response payload
     */
    public NegotiationResult negotiate(JsonObject systemInit, JsonObject initializeResponse) {
        // A null systemInit means the frames arrived in the wrong order, so it is reported as
        // ProtocolException rather than NullPointerException.
        if (systemInit == null) {
            throw new ProtocolException("initialize response arrived without a preceding system/init");
        }
        if (initializeResponse == null) {
            throw new NullPointerException("initializeResponse");
        }
        List<String> warnings = new ArrayList<>();
        JsonValue declared = systemInit.get("protocol_version");
        String version = null;
        // An absent field is tolerated with a warning and leaves wireVersion null; a present but
        // non-string field fails below.
        if (declared == null) {
            warnings.add("CLI system/init did not declare protocol_version; "
                    + "version compatibility is unverified; declared capabilities remain available");
        } else {
            if (!declared.isString()) {
                throw new ProtocolException("system/init protocol_version must be a string");
            }
            version = declared.asString();
            if (version.length() > MAX_VERSION_LENGTH) {
                throw new ProtocolException("system/init protocol_version exceeds 128 characters");
            }
            Matcher parsed = VERSION.matcher(version);
            if (!parsed.matches()) {
                throw new ProtocolException("system/init protocol_version is not a semantic version");
            }
            // The parts are parsed as BigInteger because the pattern allows digit runs of any
            // length, such as 99999999999999999999.0.0, which would overflow int or long.
            if (!new BigInteger(parsed.group(1)).equals(BigInteger.valueOf(SDK_WIRE_MAJOR))) {
                throw new ProtocolVersionMismatchException("wire major mismatch: CLI declared "
                        + version + " but this SDK speaks " + SDK_WIRE_VERSION);
            }
            // Only an older minor version warns: 1.4.2 adds a warning, while 1.5.0 and 1.9.0 pass
            // silently, and patch and pre-release parts are never compared.
            if (new BigInteger(parsed.group(2)).compareTo(BigInteger.valueOf(SDK_WIRE_MINOR)) < 0) {
                warnings.add("CLI wire version " + version + " is older than " + SDK_WIRE_VERSION
                        + "; undeclared capabilities remain UNKNOWN");
            }
        }
        // Capabilities are read even when no version was declared.
        return new NegotiationResult(version, warnings, capabilityMap(initializeResponse));
    }

    /** Capabilities the CLI declares supported/unsupported by name; absent names
     *  read UNKNOWN downstream. */
    private static Map<String, CapabilityState> capabilityMap(JsonObject response) {
        Map<String, CapabilityState> map = new HashMap<>();
        JsonValue capabilities = response.get("capabilities");
        // With no capabilities field the map is empty and every lookup reads UNKNOWN.
        if (capabilities == null) {
            return map;
        }
        if (capabilities.isObject()) {
            JsonObject obj = capabilities.asObject();
            for (String name : obj.names()) {
                JsonValue declared = obj.get(name);
                // In object form only boolean values count, so {"a":true,"b":false,"c":"yes"}
                // records a as SUPPORTED, b as UNSUPPORTED and leaves c unrecorded.
                if (declared.isBoolean()) {
                    map.put(name, declared.asBoolean()
                            ? CapabilityState.SUPPORTED : CapabilityState.UNSUPPORTED);
                }
            }
        } else if (capabilities.isArray()) {
            // In array form each string names a supported capability and non-strings are skipped;
            // a capabilities value of any other type, such as a string, yields an empty map.
            for (JsonValue name : capabilities.asArray().values()) {
                if (name.isString()) {
                    map.put(name.asString(), CapabilityState.SUPPORTED);
                }
            }
        }
        return map;
    }
}
