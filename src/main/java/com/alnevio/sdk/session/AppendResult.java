/*
 * Carries the version a store reports after a successful append; of() rejects null, so
 * newVersion() is always set.
 */
package com.alnevio.sdk.session;

/** Outcome of a successful append: the version the store now holds. */
public final class AppendResult {
    private final VersionToken newVersion;

    private AppendResult(final VersionToken newVersion) {
        if (newVersion == null) {
            throw new NullPointerException("newVersion");
        }
        this.newVersion = newVersion;
    }

    public static AppendResult of(final VersionToken newVersion) {
        return new AppendResult(newVersion);
    }

    public VersionToken newVersion() {
        return newVersion;
    }
}
