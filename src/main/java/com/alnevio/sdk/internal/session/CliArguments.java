/*
 * Turns session options into the extra CLI launch flags, always in the order MCP config, resume,
 * continue, fork, then model.
 */
package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.SessionOptions;
import com.alnevio.sdk.model.ModelSelection;
import com.alnevio.sdk.model.StaticModelSelection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The launch flags that follow the baseline arguments. Everything else reaches the CLI through
 * {@code initialize}, the environment or a control request.
 */
final class CliArguments {
    private CliArguments() {
    }

    /**
     * @param launchOptions options after a store continue was turned into a resume
     * @param mcpConfig the private MCP config file, or null when there are no MCP servers
     */
    static List<String> forOptions(SessionOptions launchOptions, Path mcpConfig) {
        List<String> args = new ArrayList<>();
        if (mcpConfig != null) {
            args.add("--mcp-config");
            args.add(mcpConfig.toString());
        }
        // Resume, continue and fork are each checked on their own, so options that set several
        // produce all of their flags.
        if (launchOptions.resumeSessionId().isPresent()) {
            args.add("--resume");
            args.add(launchOptions.resumeSessionId().get());
        }
        if (launchOptions.continueSession()) {
            args.add("--continue");
        }
        if (launchOptions.forkSession()) {
            args.add("--fork-session");
        }
        // Only a StaticModelSelection that names a model yields --model; any other selection type,
        // or a static one without a model, adds nothing here. For a static alnevio-small the list
        // ends with [--model, alnevio-small].
        ModelSelection selection = launchOptions.modelSelection().orElse(null);
        if (selection instanceof StaticModelSelection
                && ((StaticModelSelection) selection).model().isPresent()) {
            args.add("--model");
            args.add(((StaticModelSelection) selection).model().get().value());
        }
        return args;
    }
}
