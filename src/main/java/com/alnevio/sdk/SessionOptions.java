/*
 * Holds every per-session setting in an immutable object built through a mutable Builder. build()
 * validates the ordinary and proxy environment entries. The private constructor then copies the
 * builder's maps and lists into unmodifiable snapshots, so later changes to the builder do not
 * leak into options already built. toBuilder() copies every value back into a fresh builder, which
 * lets callers derive variants of existing options. Accessors wrap fields that may be null in
 * Optional; fields the builder always fills, such as storage, memory and mirror options, are
 * returned directly.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.hook.HookRegistration;
import com.alnevio.sdk.internal.protocol.InputContext;
import com.alnevio.sdk.internal.runtime.EnvironmentValidation;
import com.alnevio.sdk.internal.session.ControlDispatcher;
import com.alnevio.sdk.mcp.ElicitationHandler;
import com.alnevio.sdk.mcp.McpServerConfig;
import com.alnevio.sdk.memory.MemoryOptions;
import com.alnevio.sdk.model.ModelSelection;
import com.alnevio.sdk.permission.ToolPermissionHandler;
import com.alnevio.sdk.session.SessionMirrorOptions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Immutable options of one query or session: how the CLI is found and launched, which host
 * callbacks it may call, and where its transcripts are stored. Unset options take the client's
 * defaults.
 */
public final class SessionOptions {

    /** Default bound of a {@code get_model_policy} callback in milliseconds (60 seconds). */
    public static final long DEFAULT_RESOLVE_MODEL_TIMEOUT_MS =
            ControlDispatcher.DEFAULT_CONTROL_REQUEST_TIMEOUT_MS;

    /**
     * Built through the same Builder that callers use, so defaults() holds exactly the builder's
     * initial values. Because the field is static, this build, including its validation of the
     * empty environment maps, runs when the class initialises.
     */
    private static final SessionOptions DEFAULTS = builder().build();

    private final SessionStorage sessionStorage;
    private final Path workingDirectory;
    private final Path alnevioCliPath;
    private final Map<String, String> environment;
    private final Map<String, SecretValue> proxyEnvironment;
    private final String resumeSessionId;
    private final boolean continueSession;
    private final boolean forkSession;
    private final ModelSelection modelSelection;
    private final long resolveModelTimeoutMs;
    private final ToolPermissionHandler canUseTool;
    private final boolean allowDangerouslySkipPermissions;
    /**
     * Boxed so that null, meaning unset and shown as an empty Optional, stays distinct from an
     * explicit true or false.
     */
    private final Boolean planMode;
    private final List<HookRegistration> hooks;
    private final boolean includeHookEvents;
    private final List<McpServerConfig> mcpServers;
    private final ElicitationHandler onElicitation;
    private final MemoryOptions memory;
    private final Map<String, String> customContext;
    private final long controlRequestTimeoutMs;
    private final DiagnosticsListener diagnosticsListener;
    private final SessionMirrorOptions sessionMirrorOptions;

    private SessionOptions(final Builder b) {
        this.sessionStorage = b.sessionStorage;
        this.workingDirectory = b.workingDirectory;
        this.alnevioCliPath = b.alnevioCliPath;
        // The builder's map is copied into a new LinkedHashMap before being wrapped. The options
        // therefore keep the builder's insertion order but are not a live view of a map that later
        // setters or toBuilder may still change.
        this.environment = Collections.unmodifiableMap(new LinkedHashMap<String, String>(b.environment));
        this.proxyEnvironment = Collections.unmodifiableMap(
                new LinkedHashMap<String, SecretValue>(b.proxyEnvironment));
        this.resumeSessionId = b.resumeSessionId;
        this.continueSession = b.continueSession;
        this.forkSession = b.forkSession;
        this.modelSelection = b.modelSelection;
        this.resolveModelTimeoutMs = b.resolveModelTimeoutMs;
        this.canUseTool = b.canUseTool;
        this.allowDangerouslySkipPermissions = b.allowDangerouslySkipPermissions;
        this.planMode = b.planMode;
        // Hooks and MCP servers get the same copy-then-wrap treatment, so these lists are
        // read-only, keep their order and are detached from the builder.
        this.hooks = Collections.unmodifiableList(new ArrayList<HookRegistration>(b.hooks));
        this.includeHookEvents = b.includeHookEvents;
        this.mcpServers = Collections.unmodifiableList(new ArrayList<McpServerConfig>(b.mcpServers));
        this.onElicitation = b.onElicitation;
        this.memory = b.memory;
        // Unlike the maps above, customContext is stored as the builder's own reference without a
        // further copy. The builder's setter already made its copy through InputContext.copy.
        this.customContext = b.customContext;
        this.controlRequestTimeoutMs = b.controlRequestTimeoutMs;
        this.diagnosticsListener = b.diagnosticsListener;
        this.sessionMirrorOptions = b.sessionMirrorOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Options with every default: inherited storage and working directory, no callbacks. */
    public static SessionOptions defaults() {
        return DEFAULTS;
    }

    /** A builder holding every value of these options. */
    public Builder toBuilder() {
        // Plain fields are assigned directly, while maps and lists are added into the new
        // builder's own collections. Editing the returned builder therefore never changes these
        // options.
        final Builder b = new Builder();
        b.sessionStorage = sessionStorage;
        b.workingDirectory = workingDirectory;
        b.alnevioCliPath = alnevioCliPath;
        b.environment.putAll(environment);
        b.proxyEnvironment.putAll(proxyEnvironment);
        b.resumeSessionId = resumeSessionId;
        b.continueSession = continueSession;
        b.forkSession = forkSession;
        b.modelSelection = modelSelection;
        b.resolveModelTimeoutMs = resolveModelTimeoutMs;
        b.canUseTool = canUseTool;
        b.allowDangerouslySkipPermissions = allowDangerouslySkipPermissions;
        b.planMode = planMode;
        b.hooks.addAll(hooks);
        b.includeHookEvents = includeHookEvents;
        b.mcpServers.addAll(mcpServers);
        b.onElicitation = onElicitation;
        b.memory = memory;
        // The same customContext map reference is passed on. The builder replaces it only through
        // its setter, which copies the map it is given.
        b.customContext = customContext;
        b.controlRequestTimeoutMs = controlRequestTimeoutMs;
        b.diagnosticsListener = diagnosticsListener;
        b.sessionMirrorOptions = sessionMirrorOptions;
        return b;
    }

    /** Where transcripts live; {@link SessionStorage.Mode#INHERIT} unless set. */
    public SessionStorage sessionStorage() {
        // Never null: the builder starts with inherit storage and its setter rejects null.
        return sessionStorage;
    }

    /** The CLI's working directory; the client's project directory when unset. */
    public Optional<Path> workingDirectory() {
        return Optional.ofNullable(workingDirectory);
    }

    /** An explicit CLI executable; when absent the managed runtime is installed and used. */
    public Optional<Path> alnevioCliPath() {
        return Optional.ofNullable(alnevioCliPath);
    }

    /** Extra variables of the CLI's environment, which otherwise carries only PATH. */
    public Map<String, String> environment() {
        return environment;
    }

    /** Proxy variables of the CLI's environment, held as secrets and redacted from output. */
    public Map<String, SecretValue> proxyEnvironment() {
        return proxyEnvironment;
    }

    /** The stored session to resume. */
    public Optional<String> resumeSessionId() {
        return Optional.ofNullable(resumeSessionId);
    }

    /** Whether to continue the latest stored session. */
    public boolean continueSession() {
        return continueSession;
    }

    /** Whether a resumed session is branched into a new session id. */
    public boolean forkSession() {
        return forkSession;
    }

    public Optional<ModelSelection> modelSelection() {
        return Optional.ofNullable(modelSelection);
    }

    /** Bound of one dynamic or policy model resolution; non-positive means no deadline. */
    public long resolveModelTimeoutMs() {
        return resolveModelTimeoutMs;
    }

    /** Decides the CLI's tool-use permission requests. */
    public Optional<ToolPermissionHandler> canUseTool() {
        return Optional.ofNullable(canUseTool);
    }

    /** The second switch that {@code bypassPermissions} requires. */
    public boolean allowDangerouslySkipPermissions() {
        return allowDangerouslySkipPermissions;
    }

    /** Plan Mode to set once the CLI has started. */
    public Optional<Boolean> planMode() {
        return Optional.ofNullable(planMode);
    }

    public List<HookRegistration> hooks() {
        return hooks;
    }

    /** Whether hook broadcast messages reach the message stream. */
    public boolean includeHookEvents() {
        return includeHookEvents;
    }

    public List<McpServerConfig> mcpServers() {
        return mcpServers;
    }

    public Optional<ElicitationHandler> onElicitation() {
        return Optional.ofNullable(onElicitation);
    }

    /** SDK-requested memory; disabled unless set. */
    public MemoryOptions memory() {
        // Never null: the builder starts with MemoryOptions.disabled() and its setter rejects
        // null.
        return memory;
    }

    /** Session default custom context; an input's own context replaces it. */
    public Optional<Map<String, String>> customContext() {
        return Optional.ofNullable(customContext);
    }

    /** Bound of one control request in milliseconds; non-positive means no deadline. */
    public long controlRequestTimeoutMs() {
        return controlRequestTimeoutMs;
    }

    /** Overrides the client's diagnostics listener for this session. */
    public Optional<DiagnosticsListener> diagnosticsListener() {
        return Optional.ofNullable(diagnosticsListener);
    }

    /** Bounds of mirroring into an external session store. */
    public SessionMirrorOptions sessionMirrorOptions() {
        // Never null: the builder starts with SessionMirrorOptions.defaults() and its setter
        // rejects null.
        return sessionMirrorOptions;
    }

    /** Mutable builder for {@link SessionOptions}; nullable options are cleared with null. */
    public static final class Builder {
        /**
         * Builder starting values are inherit storage, disabled memory, default mirror options,
         * and the control dispatcher's default timeout for both control requests and model
         * resolution. Everything else starts as null, false or empty.
         */
        private SessionStorage sessionStorage = SessionStorage.inherit();
        private Path workingDirectory;
        private Path alnevioCliPath;
        /**
         * The collection fields are final and are cleared and refilled by their setters rather
         * than replaced. The builder therefore never keeps a reference to a map or list passed in
         * by the caller.
         */
        private final Map<String, String> environment = new LinkedHashMap<String, String>();
        private final Map<String, SecretValue> proxyEnvironment = new LinkedHashMap<String, SecretValue>();
        private String resumeSessionId;
        private boolean continueSession;
        private boolean forkSession;
        private ModelSelection modelSelection;
        private long resolveModelTimeoutMs = DEFAULT_RESOLVE_MODEL_TIMEOUT_MS;
        private ToolPermissionHandler canUseTool;
        private boolean allowDangerouslySkipPermissions;
        private Boolean planMode;
        private final List<HookRegistration> hooks = new ArrayList<HookRegistration>();
        private boolean includeHookEvents;
        private final List<McpServerConfig> mcpServers = new ArrayList<McpServerConfig>();
        private ElicitationHandler onElicitation;
        private MemoryOptions memory = MemoryOptions.disabled();
        private Map<String, String> customContext;
        private long controlRequestTimeoutMs = ControlDispatcher.DEFAULT_CONTROL_REQUEST_TIMEOUT_MS;
        private DiagnosticsListener diagnosticsListener;
        private SessionMirrorOptions sessionMirrorOptions = SessionMirrorOptions.defaults();

        /**
         * Package-private, so code outside this package gets builders only through
         * SessionOptions.builder() or toBuilder().
         */
        Builder() {
        }

        public Builder sessionStorage(final SessionStorage sessionStorage) {
            // Storage, both environment maps, hooks, MCP servers, memory and mirror options reject
            // null, because the built options return them without an Optional. The other object
            // setters accept null to clear a value.
            if (sessionStorage == null) {
                throw new NullPointerException("sessionStorage");
            }
            this.sessionStorage = sessionStorage;
            return this;
        }

        public Builder workingDirectory(final Path workingDirectory) {
            this.workingDirectory = workingDirectory;
            return this;
        }

        public Builder alnevioCliPath(final Path alnevioCliPath) {
            this.alnevioCliPath = alnevioCliPath;
            return this;
        }

        /** Replaces the extra environment variables. */
        public Builder environment(final Map<String, String> environment) {
            if (environment == null) {
                throw new NullPointerException("environment");
            }
            // Clearing first makes this a replacement, not a merge. For example, setting {A=1} and
            // then {B=2} leaves only B=2. Names and values are not checked until build().
            this.environment.clear();
            this.environment.putAll(environment);
            return this;
        }

        /** Replaces the proxy environment variables. */
        public Builder proxyEnvironment(final Map<String, SecretValue> proxyEnvironment) {
            if (proxyEnvironment == null) {
                throw new NullPointerException("proxyEnvironment");
            }
            this.proxyEnvironment.clear();
            this.proxyEnvironment.putAll(proxyEnvironment);
            return this;
        }

        /** The stored session to resume; null clears it. */
        public Builder resume(final String sessionId) {
            this.resumeSessionId = sessionId;
            return this;
        }

        /**
         * Resume id, continue and fork are stored independently. No combination of them is checked
         * here or in build().
         */
        public Builder continueSession(final boolean continueSession) {
            this.continueSession = continueSession;
            return this;
        }

        public Builder forkSession(final boolean forkSession) {
            this.forkSession = forkSession;
            return this;
        }

        public Builder modelSelection(final ModelSelection modelSelection) {
            this.modelSelection = modelSelection;
            return this;
        }

        /**
         * No range check: any long is stored as given, including zero or negative values.
         */
        public Builder resolveModelTimeoutMs(final long resolveModelTimeoutMs) {
            this.resolveModelTimeoutMs = resolveModelTimeoutMs;
            return this;
        }

        public Builder canUseTool(final ToolPermissionHandler canUseTool) {
            this.canUseTool = canUseTool;
            return this;
        }

        public Builder allowDangerouslySkipPermissions(final boolean allow) {
            this.allowDangerouslySkipPermissions = allow;
            return this;
        }

        public Builder planMode(final Boolean planMode) {
            this.planMode = planMode;
            return this;
        }

        /** Replaces the hook registrations. */
        public Builder hooks(final List<HookRegistration> hooks) {
            if (hooks == null) {
                throw new NullPointerException("hooks");
            }
            // Same replacement rule as environment: earlier registrations are dropped, and the new
            // ones are added in the given list order.
            this.hooks.clear();
            this.hooks.addAll(hooks);
            return this;
        }

        public Builder includeHookEvents(final boolean includeHookEvents) {
            this.includeHookEvents = includeHookEvents;
            return this;
        }

        /** Replaces the MCP servers. */
        public Builder mcpServers(final List<McpServerConfig> mcpServers) {
            if (mcpServers == null) {
                throw new NullPointerException("mcpServers");
            }
            this.mcpServers.clear();
            this.mcpServers.addAll(mcpServers);
            return this;
        }

        public Builder onElicitation(final ElicitationHandler onElicitation) {
            this.onElicitation = onElicitation;
            return this;
        }

        public Builder memory(final MemoryOptions memory) {
            if (memory == null) {
                throw new NullPointerException("memory");
            }
            this.memory = memory;
            return this;
        }

        /** Session default custom context; null clears it. */
        public Builder customContext(final Map<String, String> customContext) {
            // The context is copied when it is set, so later changes to the caller's map do not
            // reach these options.
            this.customContext = customContext == null ? null : InputContext.copy(customContext);
            return this;
        }

        /**
         * Not range-checked. Its default is the same ControlDispatcher constant that backs the
         * model-resolution default.
         */
        public Builder controlRequestTimeoutMs(final long controlRequestTimeoutMs) {
            this.controlRequestTimeoutMs = controlRequestTimeoutMs;
            return this;
        }

        public Builder diagnosticsListener(final DiagnosticsListener diagnosticsListener) {
            this.diagnosticsListener = diagnosticsListener;
            return this;
        }

        public Builder sessionMirrorOptions(final SessionMirrorOptions sessionMirrorOptions) {
            if (sessionMirrorOptions == null) {
                throw new NullPointerException("sessionMirrorOptions");
            }
            this.sessionMirrorOptions = sessionMirrorOptions;
            return this;
        }

        /** Validates the environment names and values, then builds the options. */
        public SessionOptions build() {
            // Validation runs only here, not in the setters, so an invalid name or value surfaces
            // when build() is called, and nothing is built if any check throws.
            EnvironmentValidation.validate(environment);
            // Proxy entries are checked one pair at a time with the name and value checks, because
            // their values are SecretValue rather than String and do not fit the map-level check.
            for (Map.Entry<String, SecretValue> entry : proxyEnvironment.entrySet()) {
                EnvironmentValidation.name(entry.getKey());
                EnvironmentValidation.value(entry.getValue());
            }
            // The constructor copies the collections, so this builder can be changed and built
            // again without affecting options built earlier.
            return new SessionOptions(this);
        }
    }
}
