package com.alnevio.sdk;

import com.alnevio.sdk.memory.EffectiveMemoryConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Immutable result returned by a successful initialize handshake.
 */
public final class InitializationResult {

    private final Map<String, CapabilityState> capabilities;
    private final String cliVersion;
    private final String wireVersion;
    private final String sessionId;
    private final EffectiveMemoryConfig memory;

    /**
     * Creates an immutable initialization result without memory telemetry.
     *
     * @param capabilities normalized capability map
     * @param cliVersion CLI version if reported
     * @param wireVersion wire version if reported
     * @param sessionId session identifier assigned by initialize
     */
    public InitializationResult(
            final Map<String, CapabilityState> capabilities,
            final String cliVersion,
            final String wireVersion,
            final String sessionId) {
        // A null memory value means telemetry was unavailable, and memory() then returns empty.
        this(capabilities, cliVersion, wireVersion, sessionId, null);
    }

    /**
     * Creates an immutable initialization result.
     *
     * @param capabilities normalized capability map
     * @param cliVersion CLI version if reported
     * @param wireVersion wire version if reported
     * @param sessionId session identifier assigned by initialize
     * @param memory effective memory telemetry, or {@code null} when unavailable
     */
    public InitializationResult(
            final Map<String, CapabilityState> capabilities,
            final String cliVersion,
            final String wireVersion,
            final String sessionId,
            final EffectiveMemoryConfig memory) {
        // memory is assigned before the null check, but a null capabilities map still aborts
        // construction, so no partly built instance escapes.
        this.memory = memory;
        if (capabilities == null) {
            throw new NullPointerException("capabilities");
        }
        // Copied and then wrapped, so later changes to the caller's map are not seen and the
        // returned map rejects changes. HashMap does not keep the caller's iteration order.
        this.capabilities =
                Collections.unmodifiableMap(new HashMap<String, CapabilityState>(capabilities));
        // The versions and session id may be null. The accessors expose them as Optional.
        this.cliVersion = cliVersion;
        this.wireVersion = wireVersion;
        this.sessionId = sessionId;
    }

    /**
     * Returns all normalized capabilities.
     *
     * @return capability map copied and frozen at construction
     */
    public Map<String, CapabilityState> capabilities() {
        return capabilities;
    }

    /**
     * Returns one normalized capability.
     *
     * @param name capability name
     * @return capability state, or {@link CapabilityState#UNKNOWN} when absent
     */
    public CapabilityState capability(final String name) {
        // An absent name and a name mapped to UNKNOWN both yield UNKNOWN, so callers cannot tell
        // them apart. A null name is looked up like any other key.
        final CapabilityState state = capabilities.get(name);
        return state == null ? CapabilityState.UNKNOWN : state;
    }

    /**
     * Returns the effective memory telemetry reported by the CLI, when present.
     *
     * @return optional memory telemetry
     */
    public Optional<EffectiveMemoryConfig> memory() {
        return Optional.ofNullable(memory);
    }

    /**
     * Returns the optional CLI version.
     *
     * @return optional CLI version
     */
    public Optional<String> cliVersion() {
        return Optional.ofNullable(cliVersion);
    }

    /**
     * Returns the optional wire version.
     *
     * @return optional wire version
     */
    public Optional<String> wireVersion() {
        return Optional.ofNullable(wireVersion);
    }

    /**
     * Returns the optional session identifier.
     *
     * @return optional session identifier
     */
    public Optional<String> sessionId() {
        return Optional.ofNullable(sessionId);
    }
}
