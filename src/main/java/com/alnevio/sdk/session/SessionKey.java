/*
 * Identifies one stored transcript by a project key, a session id and an optional subpath, and
 * serves as a value key through equals and hashCode over all three. The project key can be derived
 * from a working directory with projectKeyFor.
 */
package com.alnevio.sdk.session;

import java.nio.file.Path;

/** Stable identity for a persisted Alnevio session transcript. */
public final class SessionKey {
    public static final String DEFAULT_PROJECT = "default";

    private final String projectKey;
    private final String sessionId;
    private final String subpath;

    private SessionKey(final String projectKey, final String sessionId, final String subpath) {
        if (projectKey == null) {
            throw new NullPointerException("projectKey");
        }
        if (sessionId == null) {
            throw new NullPointerException("sessionId");
        }

        this.projectKey = projectKey;
        this.sessionId = sessionId;
        // A null subpath is stored as "", so of(p, s), of(p, s, null) and of(p, s, "") are equal
        // keys, and equals, hashCode and toString never meet a null field.
        this.subpath = subpath != null ? subpath : "";
    }

    public static SessionKey of(final String projectKey, final String sessionId) {
        return new SessionKey(projectKey, sessionId, "");
    }

    public static SessionKey of(final String projectKey, final String sessionId, final String subpath) {
        return new SessionKey(projectKey, sessionId, subpath);
    }

    /**
     * Resolves the path against the current directory and removes "." and ".." segments, so
     * "a/../b" and "./b" give the same key; a null directory maps to DEFAULT_PROJECT.
     */
    public static String projectKeyFor(final Path workingDirectory) {
        if (workingDirectory == null) {
            return DEFAULT_PROJECT;
        }
        return workingDirectory.toAbsolutePath().normalize().toString();
    }

    public String projectKey() {
        return projectKey;
    }

    public String sessionId() {
        return sessionId;
    }

    public String subpath() {
        return subpath;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof SessionKey)) {
            return false;
        }
        final SessionKey that = (SessionKey) other;
        return projectKey.equals(that.projectKey)
            && sessionId.equals(that.sessionId)
            && subpath.equals(that.subpath);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using the usual multiply-by-31
        // chaining.
        int result = projectKey.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + subpath.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // An empty subpath drops its segment, e.g. "SessionKey(p/s)" versus "SessionKey(p/s/sub)".
        return "SessionKey(" + projectKey + "/" + sessionId
            + (subpath.isEmpty() ? "" : "/" + subpath) + ")";
    }
}
