package com.alnevio.sdk.internal.runtime;

import com.alnevio.sdk.InvalidOptionsException;
import com.alnevio.sdk.SecretValue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Applies SDK environment precedence and validates names/values before process launch. */
public final class EnvironmentValidation {
    private EnvironmentValidation() {
    }

    static final String[] WINDOWS_SYSTEM_VARIABLES = {
            "SystemRoot", "windir", "SystemDrive", "ComSpec", "PATHEXT", "TEMP", "TMP", "USERPROFILE",
            "APPDATA", "LOCALAPPDATA", "ProgramData", "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432"
    };

    /**
     * Returns the inherited PATH under the platform's environment-variable rules. Windows variable names
     * are case-insensitive, so a parent environment such as {@code Path} remains inheritable.
     */
    public static String inheritedPath(Map<String, String> environment, boolean windows) {
        return windows ? windowsValue(environment, "PATH") : environment.get("PATH");
    }

    private static String windowsValue(Map<String, String> environment, String name) {
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    public static Map<String, String> launchEnvironment(Map<String, String> parent, Map<String, String> environment,
                                                        boolean windows) {
        Map<String, String> child = new LinkedHashMap<>();
        if (windows) {
            for (String name : WINDOWS_SYSTEM_VARIABLES) {
                String value = windowsValue(parent, name);
                if (value != null) child.put(name, value);
            }
        }
        String path = inheritedPath(parent, windows);
        for (String name : environment.keySet()) {
            if (windows && "PATH".equalsIgnoreCase(name)) path = null;
        }
        if (path != null) child.put("PATH", path);
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            if (windows) child.keySet().removeIf(name -> name.equalsIgnoreCase(entry.getKey()));
            child.put(entry.getKey(), entry.getValue());
        }
        return child;
    }

    public static void name(String name) {
        if (name == null || name.isEmpty() || name.indexOf('=') >= 0 || name.indexOf('\u0000') >= 0) {
            throw new InvalidOptionsException("environment name must be nonempty and contain neither '=' nor NUL");
        }
    }

    public static void value(String value) {
        if (value == null || value.indexOf('\u0000') >= 0) {
            throw new InvalidOptionsException("environment value must be nonnull and contain no NUL");
        }
    }

    public static void value(SecretValue value) {
        char[] characters = value.reveal();
        try {
            for (char character : characters) {
                if (character == 0) {
                    throw new InvalidOptionsException("environment value must be nonnull and contain no NUL");
                }
            }
        } finally {
            Arrays.fill(characters, '\u0000');
        }
    }

    public static void validate(Map<String, String> environment) {
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            name(entry.getKey());
            value(entry.getValue());
        }
    }
}
