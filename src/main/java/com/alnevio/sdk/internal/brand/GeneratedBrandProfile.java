/*
 * Fixed-value BrandProfile exposed as one shared instance whose methods all return constants;
 * BrandConflictDetector uses its brandId when no classpath marker supplies one.
 */
package com.alnevio.sdk.internal.brand;

public final class GeneratedBrandProfile implements BrandProfile {

    public static final GeneratedBrandProfile INSTANCE = new GeneratedBrandProfile();

    private GeneratedBrandProfile() {}

    @Override
    public String brandId() {
        return "cn";
    }

    @Override
    public String cliName() {
        return "qoderclicn";
    }

    @Override
    public String environmentVariablePrefix() {
        return "QODERCN_";
    }

    @Override
    public String configDirectoryName() {
        return ".alnevio-cn";
    }

    @Override
    public String accessTokenEnv() {
        return "QODERCN_PERSONAL_ACCESS_TOKEN";
    }
}
