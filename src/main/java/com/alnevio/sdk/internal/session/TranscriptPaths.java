package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.ProtocolException;
import com.alnevio.sdk.session.SessionKey;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

final class TranscriptPaths {
    private TranscriptPaths() {}

    static Path canonicalCwd(final Path cwd) {
        Path actual = cwd == null ? Paths.get("") : cwd;
        actual = actual.toAbsolutePath().normalize();
        try {
            return actual.toRealPath();
        } catch (final IOException ignored) {
            return actual;
        }
    }

    static String projectBucket(final Path cwd) {
        return sanitize(canonicalCwd(cwd).toString());
    }

    static String sanitize(final String name) {
        final char[] chars = name.toCharArray();
        final char[] result = new char[chars.length];
        for (int index = 0; index < chars.length; index++) {
            final char value = chars[index];
            result[index] = value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z' || value >= '0' && value <= '9'
                    ? value
                    : '-';
        }
        final String sanitized = new String(result);
        if (sanitized.length() <= 200) {
            return sanitized;
        }
        int hash = 5381;
        for (int index = 0; index < name.length(); index++) {
            hash = hash * 33 ^ name.charAt(index);
        }
        return sanitized.substring(0, 200) + "-" + Long.toString(Math.abs((long) hash), 36);
    }

    static SessionKey key(final String filePath, final Path cwd) {
        if (filePath == null || filePath.indexOf('\u0000') >= 0) {
            throw invalid();
        }
        final String path = filePath.replace('\\', '/');
        final String marker = "/projects/";
        final int start = path.lastIndexOf(marker);
        if (start < 0) {
            throw invalid();
        }
        final String rest = path.substring(start + marker.length());
        final String[] parts = rest.split("/", -1);
        if (parts.length < 2 || !parts[0].equals(projectBucket(cwd))) {
            throw invalid();
        }
        for (final String part : parts) {
            requireSegment(part);
        }
        final String last = parts[parts.length - 1];
        if (!last.endsWith(".jsonl")) {
            throw invalid();
        }
        final String sessionId = parts.length == 2 ? last.substring(0, last.length() - 6) : parts[1];
        requireSessionId(sessionId);
        final StringBuilder subpath = new StringBuilder();
        for (int index = 2; index < parts.length; index++) {
            if (subpath.length() > 0) {
                subpath.append('/');
            }
            final String segment = index == parts.length - 1 ? parts[index].substring(0, parts[index].length() - 6) : parts[index];
            subpath.append(segment);
        }
        if (parts.length > 2) {
            requireSubpath(subpath.toString());
        }
        return SessionKey.of(SessionKey.projectKeyFor(cwd), sessionId, subpath.toString());
    }

    static void requireSessionId(final String value) {
        if (value == null || !value.matches("[a-zA-Z0-9_-]+")) {
            throw invalid();
        }
    }

    static void requireSubpath(final String value) {
        if (value == null || value.isEmpty() || value.indexOf('\\') >= 0) {
            throw invalid();
        }
        for (final String part : value.split("/", -1)) {
            requireSegment(part);
        }
    }

    private static void requireSegment(final String value) {
        if (value.isEmpty() || ".".equals(value) || "..".equals(value)
                || value.indexOf(':') >= 0 || value.indexOf('\u0000') >= 0) {
            throw invalid();
        }
    }

    private static ProtocolException invalid() {
        return new ProtocolException("invalid or foreign transcript path");
    }
}
