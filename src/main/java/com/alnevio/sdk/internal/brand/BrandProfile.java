package com.alnevio.sdk.internal.brand;

/**
 * Distribution identity of the SDK.
 */
public interface BrandProfile {
    /** Stable public brand id. */
    String brandId();

    /** CLI program name. */
    String cliName();

    /** Prefix used for brand-owned environment variables. */
    String environmentVariablePrefix();

    /** Alnevio home directory name. */
    String configDirectoryName();

    /** PersonalAccessToken environment variable for this brand. */
    String accessTokenEnv();

    /** Global profile constants. */
    String GLOBAL_CLI_NAME = "qodercli";
    /**
     * Interface fields are implicitly public static final. These name the global distribution
     * whichever profile is active.
     */
    String GLOBAL_ENV_PREFIX = "QODERCLI_";
    String GLOBAL_CONFIG_DIR = ".alnevio";
    String GLOBAL_ACCESS_TOKEN_ENV = "ALNEVIO_PERSONAL_ACCESS_TOKEN";
}
