/*
 * Holds one immutable message to send: an ordered list of content blocks (text, base64 image,
 * image URL or tool result) plus delivery settings for priority, querying, custom context, a
 * client-composed flag and selected skills. Callers use text() for a single text block, or use
 * builder(), add blocks in display order, set options and call build(). Each content class checks
 * its own arguments, so a null or bad value fails at the add call rather than at build. The
 * constructor copies the builder's lists into unmodifiable lists, so later builder calls leave an
 * already built input unchanged.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.internal.protocol.InputContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class UserInput {
    private final List<Content> content;
    private final SendPriority priority;
    private final boolean shouldQuery;
    private final Map<String, String> customContext;
    /**
     * A Boolean rather than a boolean, so null can mean never set; clientComposed() then returns
     * an empty Optional instead of false.
     */
    private final Boolean clientComposed;
    private final List<SelectedSkill> selectedSkills;

    /**
     * The package-private constructor means only classes in this package can add content kinds.
     */
    public abstract static class Content {
        Content() {
        }
    }

    public static final class TextContent extends Content {
        private final String text;

        TextContent(String text) {
            if (text == null) {
                throw new NullPointerException("text");
            }
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    public static final class ImageContent extends Content {
        private final String mediaType;
        private final String base64Data;

        ImageContent(String mediaType, String base64Data) {
            if (mediaType == null) {
                throw new NullPointerException("mediaType");
            }
            if (base64Data == null) {
                throw new NullPointerException("base64Data");
            }
            this.mediaType = mediaType;
            this.base64Data = base64Data;
        }

        public String mediaType() {
            return mediaType;
        }

        public String base64Data() {
            return base64Data;
        }
    }

    public static final class ToolResultContent extends Content {
        private final String toolUseId;
        private final String content;

        ToolResultContent(String toolUseId, String content) {
            if (toolUseId == null) {
                throw new NullPointerException("toolUseId");
            }
            if (content == null) {
                throw new NullPointerException("content");
            }
            this.toolUseId = toolUseId;
            this.content = content;
        }

        public String toolUseId() {
            return toolUseId;
        }

        public String content() {
            return content;
        }
    }

    private UserInput(Builder builder) {
        // An input with only options set is rejected; for example, builder().priority(p).build()
        // throws IllegalStateException.
        if (builder.content.isEmpty()) {
            throw new IllegalStateException("UserInput requires at least one content block");
        }
        // Copying before wrapping matters because the builder keeps its own list; adding more
        // blocks to the same builder after build does not reach this instance.
        this.content = Collections.unmodifiableList(new ArrayList<Content>(builder.content));
        this.priority = builder.priority;
        this.shouldQuery = builder.shouldQuery;
        // Not copied again here; the builder already holds the result of InputContext.copy, and
        // two inputs built from one builder share that map.
        this.customContext = builder.customContext;
        this.clientComposed = builder.clientComposed;
        this.selectedSkills = Collections.unmodifiableList(new ArrayList<SelectedSkill>(builder.selectedSkills));
    }

    /** Creates a simple text-only user input. */
    public static UserInput text(String text) {
        // A null text throws NullPointerException from TextContent before build is reached.
        return builder().addText(text).build();
    }

    /** Starts building a mixed-content user input. */
    public static Builder builder() {
        return new Builder();
    }

    public List<Content> content() {
        return content;
    }

    public SendPriority priority() {
        return priority;
    }

    public boolean shouldQuery() {
        return shouldQuery;
    }

    /**
     * Empty when the builder held no map.
     */
    public Optional<Map<String, String>> customContext() {
        return Optional.ofNullable(customContext);
    }

    public Optional<Boolean> clientComposed() {
        return Optional.ofNullable(clientComposed);
    }

    public List<SelectedSkill> selectedSkills() {
        return selectedSkills;
    }

    public static final class UrlImageContent extends Content {
        private final URI url;

        /**
         * Private, so only Builder.addImageUrl can create one, and every instance has passed the
         * URL check below.
         */
        private UrlImageContent(URI url) {
            if (url == null) {
                throw new NullPointerException("url");
            }
            // Needs all three of an absolute URI, a host and an http or https scheme in any letter
            // case. A file URI fails on both host and scheme, a relative reference starting with
            // // fails as not absolute, and an opaque form such as http:name fails for lack of a
            // host.
            if (!url.isAbsolute() || url.getHost() == null
                    || (!"https".equalsIgnoreCase(url.getScheme()) && !"http".equalsIgnoreCase(url.getScheme()))) {
                throw new IllegalArgumentException("image URL must be an absolute HTTP(S) URI");
            }
            this.url = url;
        }

        public URI url() {
            return url;
        }
    }

    public static final class Builder {
        private final List<Content> content = new ArrayList<Content>();
        /**
         * Defaults when unset: NOW priority, querying enabled, no custom context, client-composed
         * unset and no selected skills.
         */
        private SendPriority priority = SendPriority.NOW;
        private boolean shouldQuery = true;
        private Map<String, String> customContext;
        private Boolean clientComposed;
        private List<SelectedSkill> selectedSkills = Collections.emptyList();

        /** Sets custom context values. */
        public Builder customContext(Map<String, String> context) {
            this.customContext = InputContext.copy(context);
            return this;
        }

        /** Marks whether this input is client-composed. */
        public Builder clientComposed(boolean clientComposed) {
            // Once called, even with false, the flag is present in the built input.
            this.clientComposed = clientComposed;
            return this;
        }

        /** Sets the selected skills, rejecting null entries. */
        public Builder selectedSkills(List<SelectedSkill> skills) {
            // Every entry is checked before the field is replaced, so a rejected list leaves the
            // previous selection in place.
            if (skills == null) {
                throw new NullPointerException("skills");
            }
            for (SelectedSkill skill : skills) {
                if (skill == null) {
                    throw new NullPointerException("skill");
                }
            }
            // Copied so that later changes to the caller's list do not alter this builder or what
            // it builds.
            this.selectedSkills = new ArrayList<SelectedSkill>(skills);
            return this;
        }

        /** Adds one HTTP(S) image URL. */
        public Builder addImageUrl(URI url) {
            content.add(new UrlImageContent(url));
            return this;
        }

        /**
         * Package-private, so code outside the package starts from UserInput.builder().
         */
        Builder() {
        }

        public Builder addText(String text) {
            content.add(new TextContent(text));
            return this;
        }

        public Builder addImage(String mediaType, String base64Data) {
            content.add(new ImageContent(mediaType, base64Data));
            return this;
        }

        public Builder addToolResult(String toolUseId, String content) {
            // Written as this.content because the parameter of the same name hides the list field.
            this.content.add(new ToolResultContent(toolUseId, content));
            return this;
        }

        public Builder priority(SendPriority priority) {
            if (priority == null) {
                throw new NullPointerException("priority");
            }
            this.priority = priority;
            return this;
        }

        public Builder shouldQuery(boolean shouldQuery) {
            this.shouldQuery = shouldQuery;
            return this;
        }

        /**
         * Can be called more than once; each call takes a new snapshot of the current blocks and
         * skills.
         */
        public UserInput build() {
            return new UserInput(this);
        }
    }
}
