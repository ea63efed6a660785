/*
 * Immutable pair of input and output token counts with value equality, so two instances holding
 * the same counts compare equal and hash alike. empty() hands out one shared zero instance.
 */
package com.alnevio.sdk.message;

/**
 * Token accounting: input and output token counts.
 */
public final class Usage {
    /**
     * One instance is shared by every empty() call, which works because both fields are final.
     */
    private static final Usage EMPTY = new Usage(0L, 0L);

    private final long inputTokens;
    private final long outputTokens;

    public Usage(long inputTokens, long outputTokens) {
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
    }

    /** Empty usage with both counts at {@code 0}. */
    public static Usage empty() {
        return EMPTY;
    }

    /** Input token count. */
    public long inputTokens() {
        return inputTokens;
    }

    /** Output token count. */
    public long outputTokens() {
        return outputTokens;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and yields false without a separate null
        // check.
        if (!(obj instanceof Usage)) {
            return false;
        }
        final Usage other = (Usage) obj;
        return other.inputTokens == inputTokens && other.outputTokens == outputTokens;
    }

    @Override
    public int hashCode() {
        // Folds both counts into one long before reducing it to an int. For example, inputTokens 2
        // and outputTokens 5 give h = 67, and 67 ^ (67 >>> 32) = 67.
        final long h = inputTokens * 31L + outputTokens;
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "Usage[inputTokens=" + inputTokens + ", outputTokens=" + outputTokens + "]";
    }
}
