/*
 * Immutable description of how to start the CLI process. The constructor requires executable,
 * arguments and environment, copies both collections so later changes by the caller have no
 * effect, and allows a null working directory. command() rebuilds the full command line from
 * executable and arguments on every call.
 */
package com.alnevio.sdk.internal.runtime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything needed to start the CLI: the executable, its arguments, the complete child
 * environment and the working directory (null for the JVM's own).
 */
public final class LaunchPlan {
    private final Path executable;
    private final List<String> arguments;
    private final Map<String, String> environment;
    private final Path workingDirectory;

    public LaunchPlan(Path executable, List<String> arguments, Map<String, String> environment,
                      Path workingDirectory) {
        if (executable == null) throw new NullPointerException("executable");
        if (arguments == null) throw new NullPointerException("arguments");
        if (environment == null) throw new NullPointerException("environment");
        this.executable = executable;
        // Copying before wrapping means the plan never shares the caller's list; the LinkedHashMap
        // copy below likewise keeps the caller's variable order.
        this.arguments = Collections.unmodifiableList(new ArrayList<>(arguments));
        this.environment = Collections.unmodifiableMap(new LinkedHashMap<>(environment));
        this.workingDirectory = workingDirectory;
    }

    public Path executable() {
        return executable;
    }

    /** The arguments, without the executable. */
    public List<String> arguments() {
        return arguments;
    }

    /** The executable followed by the arguments. */
    public List<String> command() {
        // For executable cli and arguments [--resume, abc] this returns [cli, --resume, abc]; each
        // call gives a new mutable list, unlike arguments().
        List<String> command = new ArrayList<>(arguments.size() + 1);
        command.add(executable.toString());
        command.addAll(arguments);
        return command;
    }

    /** The complete child environment; nothing is inherited beyond it. */
    public Map<String, String> environment() {
        return environment;
    }

    /** May be null. */
    public Path workingDirectory() {
        return workingDirectory;
    }
}
