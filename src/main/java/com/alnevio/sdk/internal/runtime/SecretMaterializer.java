package com.alnevio.sdk.internal.runtime;

import com.alnevio.sdk.AuthenticationException;
import com.alnevio.sdk.SecretValue;
import com.alnevio.sdk.UnsupportedSecureSecretTransportException;
import com.alnevio.sdk.auth.AccessTokenAuth;
import com.alnevio.sdk.auth.AccessTokenEnvAuth;
import com.alnevio.sdk.auth.Auth;
import com.alnevio.sdk.auth.JobTokenProviderAuth;
import com.alnevio.sdk.auth.AlnevioCliAuth;
import com.alnevio.sdk.auth.ServiceAccountKeyAuth;
import com.alnevio.sdk.auth.ServiceAccountTokenProviderAuth;
import com.alnevio.sdk.internal.brand.BrandProfile;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Converts normalized credentials into a temporary CLI-compatible private file
 * and builds redacted child-process environment additions.
 */
public class SecretMaterializer {
    /** Environment variable pointing to the temporary auth payload file. */
    public static final String AUTH_PAYLOAD_FILE_ENV = "ALNEVIO_SDK_AUTH_PAYLOAD_FILE";
    /** Payload file name within the private temporary directory. */
    public static final String PAYLOAD_FILE_NAME = "auth-payload.json";

    /** All suffixes of credential env vars managed by the SDK. */
    private static final String[] SUPPRESSED_ENV_SUFFIXES = {
            "ACCESS_TOKEN", "SERVICE_ACCOUNT_KEY", "JOB_TOKEN"
    };

    private static final String[] CLI_CREDENTIAL_ENV_PREFIXES = {
            "ALNEVIO_", "QODERCN_"
    };
    private static final String[] CLI_CREDENTIAL_ENV_SUFFIXES = {
            "ACCESS_TOKEN", "PERSONAL_ACCESS_TOKEN", "JOB_TOKEN", "SERVICE_ACCOUNT_KEY"
    };
    /** SDK access token env, always suppressed. */
    private static final String CLI_SDK_ACCESS_TOKEN_ENV = "ALNEVIO_SDK_ACCESS_TOKEN";
    private final BrandProfile brand;
    private final Consumer<String> cleanupFailureListener;
    private String cleanupFailure;
    enum PermissionStrategy { POSIX, ACL }

    private final Object lock = new Object();
    private Path payloadDirectory;
    private PrivateDirectoryLease directoryLease;
    private Path payloadFile;
    private Path mcpConfigFile;
    private final List<String> registeredLiterals = new ArrayList<>();
    private final Set<String> suppressedVariables = new LinkedHashSet<>();
    private boolean materialized;
    private boolean cleaned;
    private Thread shutdownHook;

    public SecretMaterializer(BrandProfile brand) {
        this(brand, null);
    }

    public SecretMaterializer(BrandProfile brand, Consumer<String> cleanupFailureListener) {
        this.cleanupFailureListener = cleanupFailureListener;
        if (brand == null) { throw new NullPointerException("brand"); }
        this.brand = brand;
    }

    /** The environment variable name pointing to the temporary auth payload file. */
    public String authPayloadVariable() {
        return AUTH_PAYLOAD_FILE_ENV;
    }

    /**
     * Writes the auth payload to a private temporary file and records the
     * credential variables to suppress in child environments.
     */
    public void materialize(Auth auth, Map<String, String> parentEnvironment) {
        if (auth == null) { throw new NullPointerException("auth"); }
        if (parentEnvironment == null) { throw new NullPointerException("parentEnvironment"); }
        JsonObject payload;
        synchronized (lock) {
            if (cleaned) { throw new IllegalStateException("secret materializer is already cleaned up"); }
            if (materialized) { throw new IllegalStateException("already materialized"); }
            materialized = true;
            for (String suffix : SUPPRESSED_ENV_SUFFIXES) {
                suppressedVariables.add(brand.environmentVariablePrefix() + suffix);
            }
            for (String prefix : CLI_CREDENTIAL_ENV_PREFIXES) {
                for (String suffix : CLI_CREDENTIAL_ENV_SUFFIXES) { suppressedVariables.add(prefix + suffix); }
            }
            suppressedVariables.add(CLI_SDK_ACCESS_TOKEN_ENV);
            suppressedVariables.add(brand.accessTokenEnv());

            if (auth instanceof AlnevioCliAuth) {
                payload = JsonObject.builder().put("type", JsonString.of("qodercli")).build();
            } else if (auth instanceof AccessTokenAuth) {
                payload = accessTokenPayload(reveal(((AccessTokenAuth) auth).token()));
            } else if (auth instanceof AccessTokenEnvAuth) {
                String variable = ((AccessTokenEnvAuth) auth).environmentVariable();
                suppressedVariables.add(variable);
                String value = parentEnvironment.get(variable);
                if (value == null || value.isEmpty()) {
                    throw new AuthenticationException("the configured access token environment variable is not set");
                }
                registerLiteral(value);
                payload = accessTokenPayload(value);
            } else if (auth instanceof ServiceAccountKeyAuth) {
                payload = JsonObject.builder()
                        .put("type", JsonString.of("serviceAccount"))
                        .put("serviceAccountKey", JsonString.of(reveal(((ServiceAccountKeyAuth) auth).key())))
                        .build();
            } else if (auth instanceof ServiceAccountTokenProviderAuth) {
                payload = JsonObject.builder()
                        .put("type", JsonString.of("serviceAccount"))
                        .put("serviceAccountTokenProvider", JsonString.of("host"))
                        .build();
            } else if (auth instanceof JobTokenProviderAuth) {
                payload = JsonObject.builder()
                        .put("type", JsonString.of("jobToken"))
                        .put("jobTokenProvider", JsonString.of("host"))
                        .build();
            } else {
                throw new AuthenticationException("unsupported Auth implementation: " + auth.getClass().getName());
            }

            shutdownHook = new Thread(new Runnable() {
                @Override public void run() { cleanupQuietly(); }
            }, "alnevio-secret-cleanup");
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            writePayload(payload);
        }
    }

    private static JsonObject accessTokenPayload(String token) {
        return JsonObject.builder()
                .put("type", JsonString.of("accessToken"))
                .put("accessToken", JsonString.of(token))
                .build();
    }

    private String reveal(SecretValue secret) {
        char[] chars = secret.reveal();
        String value;
        try { value = new String(chars); } finally { Arrays.fill(chars, '\u0000'); }
        registerLiteral(value);
        return value;
    }

    private void registerLiteral(String value) {
        Redaction.registerSecretLiteral(value);
        registeredLiterals.add(value);
    }

    /** Pins proxy password literals for redaction without adding child env vars. */
    public void registerProxyEnvironment(Map<String, SecretValue> environment) {
        synchronized (lock) {
            if (cleaned) { throw new IllegalStateException("secret materializer is already cleaned up"); }
            for (Map.Entry<String, SecretValue> entry : environment.entrySet()) {
                if (ProxySecrets.isProxyVariable(entry.getKey())) {
                    char[] chars = entry.getValue().reveal();
                    try { ProxySecrets.register(new String(chars), this::registerLiteral); } finally {
                        Arrays.fill(chars, '\u0000');
                    }
                }
            }
        }
    }

    /** Returns a copy of base without suppressed credential variables, plus the payload file variable. */
    public Map<String, String> childEnvironment(Map<String, String> base) {
        if (base == null) { throw new NullPointerException("base"); }
        synchronized (lock) {
            Map<String, String> child = new LinkedHashMap<>(base.size() + 1);
            for (Map.Entry<String, String> entry : base.entrySet()) {
                if (!AUTH_PAYLOAD_FILE_ENV.equalsIgnoreCase(entry.getKey()) && !isSuppressedVariable(entry.getKey())) {
                    if (entry.getValue() != null && ProxySecrets.isProxyVariable(entry.getKey())) {
                        if (cleaned) { throw new IllegalStateException("secret materializer is already cleaned up"); }
                        ProxySecrets.register(entry.getValue(), this::registerLiteral);
                    }
                    child.put(entry.getKey(), entry.getValue());
                }
            }
            if (payloadFile != null && !cleaned) {
                child.put(authPayloadVariable(), payloadFile.toString());
            }
            return child;
        }
    }

    private boolean isSuppressedVariable(String name) {
        for (String suppressed : suppressedVariables) {
            if (suppressed.equalsIgnoreCase(name)) { return true; }
        }
        return false;
    }

    /** Returns the path of the materialized payload file, or null. */
    public Path payloadFile() {
        synchronized (lock) { return payloadFile; }
    }

    /** Returns true if cleanup has been performed. */
    public boolean isCleanedUp() {
        synchronized (lock) { return cleaned; }
    }

    /** Clears registered literals, removes the shutdown hook, and deletes files. */
    public void cleanup() {
        Thread hook; String failure;
        synchronized (lock) {
            if (cleaned) { return; }
            cleaned = true; hook = shutdownHook; shutdownHook = null;
            failure = deletePayloadFilesLocked(true);
            for (String literal : registeredLiterals) { Redaction.unregisterSecretLiteral(literal); }
            registeredLiterals.clear();
        }
        reportCleanupFailure(failure);
        if (hook != null) { try { Runtime.getRuntime().removeShutdownHook(hook); } catch (IllegalStateException | SecurityException ignored) {} }
    }

    /** Deletes only recreatable credential and configuration files for process retry. */
    public void deletePayloadFiles() {
        String failure;
        synchronized (lock) { failure = deletePayloadFilesLocked(false); }
        reportCleanupFailure(failure);
    }
    private String deletePayloadFilesLocked(boolean finalCleanup) {
        if (directoryLease == null) { return null; }
        try {
            if (finalCleanup) { directoryLease.delete(); }
            else { directoryLease.deleteRetryable(); }
            directoryLease = null; cleanupFailure = null;
            return null;
        } catch (IOException | RuntimeException failure) {
            boolean credentialsMayRemain = !(failure instanceof PrivateDirectoryLease.CleanupException)
                    || ((PrivateDirectoryLease.CleanupException) failure).credentialsMayRemain();
            boolean retryOriginal = !finalCleanup && failure instanceof PrivateDirectoryLease.CleanupException
                    && ((PrivateDirectoryLease.CleanupException) failure).originalErasureFailed();
            if (!finalCleanup && !retryOriginal) {
                try { directoryLease.release(); } catch (IOException | RuntimeException ignored) {}
                directoryLease = null;
            }
            String ownership = retryOriginal ? "pinned lease retained for final cleanup; "
                    : "cleanup handles released; ";
            String context = ownership + (credentialsMayRemain
                    ? "private directory cleanup incomplete; credential files may remain, including moved originals; marked directory retained; original path "
                    : "private directory retained after credential erasure; marked directory retained; original path ") + payloadDirectory;
            cleanupFailure = Redaction.redact(context);
            return cleanupFailure;
        } finally { if (finalCleanup) { directoryLease = null; } }
    }

    private void reportCleanupFailure(String failure) {
        if (failure != null && cleanupFailureListener != null) {
            try { cleanupFailureListener.accept(Redaction.redact(failure)); } catch (Throwable ignored) {}
        }
    }

    /** Returns the most recent redacted deletion failure. */
    public String cleanupFailure() {
        synchronized (lock) { return cleanupFailure; }
    }


    /** Reveals an MCP secret and registers it atomically for redaction. */
    public String revealMcpSecret(SecretValue secret) {
        synchronized (lock) {
            requireActive();
            return reveal(secret);
        }
    }

    /** Writes a cleartext MCP configuration only inside the secure lease. */
    public Path materializeMcpConfig(String json) {
        synchronized (lock) {
            requireActive();
            if (mcpConfigFile != null) { throw new IllegalStateException("MCP config already materialized"); }
            mcpConfigFile = payloadDirectory.resolve("mcp-config.json");
            try {
                directoryLease.writeCredentialFile(mcpConfigFile, json.getBytes(StandardCharsets.UTF_8));
                return mcpConfigFile;
            } catch (IOException | UnsupportedOperationException exception) {
                throw new UnsupportedSecureSecretTransportException("failed to materialize private MCP configuration", exception);
            }
        }
    }

    private void requireActive() {
        if (!materialized || cleaned || payloadDirectory == null) {
            throw new IllegalStateException("secret materializer is not active");
        }
    }

    /** Returns a redacted string representation. */
    @Override
    public String toString() {
        synchronized (lock) {
            return "SecretMaterializer{brand=" + brand.brandId() + ", materialized=" + materialized +
                    ", payload=" + (payloadFile == null ? "none" : Redaction.REDACTED) +
                    ", cleaned=" + cleaned + '}';
        }
    }

    static PermissionStrategy selectPermissionStrategy(Set<String> supportedViews) {
        if (supportedViews.contains("posix")) { return PermissionStrategy.POSIX; }
        if (supportedViews.contains("acl")) { return PermissionStrategy.ACL; }
        throw new UnsupportedSecureSecretTransportException("owner-only file permissions are unavailable");
    }

    private void writePayload(JsonObject payload) {
        try {
            directoryLease = PrivateDirectoryLease.create(null, "alnevio-auth-");
            payloadDirectory = directoryLease.directory();
            payloadFile = payloadDirectory.resolve(PAYLOAD_FILE_NAME);
            directoryLease.writeCredentialFile(payloadFile, payload.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | UnsupportedOperationException exception) {
            deletePayloadFiles();
            throw new UnsupportedSecureSecretTransportException("failed to materialize private credential payload", exception);
        }
    }

    private static FileAttribute<?>[] privateAttributes(boolean directory) {
        PermissionStrategy strategy = selectPermissionStrategy(FileSystems.getDefault().supportedFileAttributeViews());
        if (strategy == PermissionStrategy.POSIX) {
            return new FileAttribute<?>[]{PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------"))};
        }
        return new FileAttribute<?>[0];
    }

    public static void createPrivateFile(Path path) throws IOException {
        Files.createFile(path, privateAttributes(false));
        securePrivatePermissions(path, false);
    }

    public static Path createPrivateDirectory(Path parent, String prefix) throws IOException {
        Path directory = parent == null ? Files.createTempDirectory(prefix, privateAttributes(true))
                : Files.createTempDirectory(parent, prefix, privateAttributes(true));
        try { securePrivatePermissions(directory, true); return directory; }
        catch (IOException | RuntimeException failure) { deleteQuietly(directory); throw failure; }
    }

    static void securePrivatePermissions(Path path, boolean directory) throws IOException {
        PermissionStrategy strategy = selectPermissionStrategy(path.getFileSystem().supportedFileAttributeViews());
        if (strategy == PermissionStrategy.POSIX) {
            if (!Files.getPosixFilePermissions(path).equals(PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------"))) {
                throw new IOException("owner-only POSIX permissions were not applied");
            }
        } else { applyOwnerAcl(Files.getFileAttributeView(path, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)); }
    }

    static void applyOwnerAcl(AclFileAttributeView view) throws IOException {
        if (view == null) { throw new IOException("owner-only ACL view is unavailable"); }
        UserPrincipal owner = view.getOwner();
        view.setAcl(Collections.singletonList(AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW).setPrincipal(owner)
                .setPermissions(EnumSet.allOf(AclEntryPermission.class)).build()));
        verifyOwnerAcl(view);
    }

    static void verifyOwnerAcl(AclFileAttributeView view) throws IOException {
        if (view == null) { throw new IOException("owner-only ACL view is unavailable"); }
        UserPrincipal owner = view.getOwner(); List<AclEntry> actual = view.getAcl();
        if (actual.size() != 1) { throw new IOException("owner-only ACL was not applied"); }
        AclEntry entry = actual.get(0);
        if (entry.type() != AclEntryType.ALLOW || !entry.principal().equals(owner)
                || entry.flags().contains(AclEntryFlag.INHERIT_ONLY)
                || !entry.permissions().containsAll(EnumSet.allOf(AclEntryPermission.class))) {
            throw new IOException("owner-only ACL was not applied");
        }
    }

    private void cleanupQuietly() {
        try { cleanup(); } catch (RuntimeException ignored) {}
    }

    private static void deleteQuietly(Path path) {
        if (path == null) { return; }
        try { Files.deleteIfExists(path); } catch (IOException ignored) {}
    }
}
