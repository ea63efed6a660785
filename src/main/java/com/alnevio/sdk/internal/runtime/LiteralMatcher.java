/*
 * Marks in a BitSet every text position covered by any of a set of literal strings, merging
 * overlapping or touching matches into single ranges before setting bits. compile packs literals
 * in order into Aho-Corasick automata of at most 65536 total characters each, and gives any single
 * longer literal its own KMP matcher. mark runs every chunk over the same text and BitSet in turn;
 * chunks only set bits and never clear them, so the result is the union of all chunks' matches
 * plus whatever bits the caller already held. An empty literal list yields no chunks and marks
 * nothing.
 */
package com.alnevio.sdk.internal.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compiles many literal patterns into bounded deterministic finite automata. Literals are packed into
 * groups of at most 65536 UTF-16 code units; overflow starts another automaton. {@link #mark(CharSequence,
 * BitSet)} performs one left-to-right pass over each automaton and records the longest match ending at each
 * text position.
 */
final class LiteralMatcher {
    /**
     * Each literal character adds at most one trie node, so an automaton built from a full group
     * has at most 65537 states.
     */
    static final int CHUNK_CHARACTERS = 65_536;
    private final Chunk[] chunks;
    private LiteralMatcher(List<Chunk> chunks) { this.chunks = chunks.toArray(new Chunk[0]); }
    static LiteralMatcher compile(Iterable<String> literals) {
        List<Chunk> chunks = new ArrayList<>();
        List<String> group = new ArrayList<>();
        int characters = 0;
        for (String literal : literals) {
            if (literal.length() > CHUNK_CHARACTERS) {
                // A single literal larger than the automaton bound cannot be packed. KMP preserves
                // the exact-literal contract without allocating an oversized trie or transition table.
                chunks.add(new Kmp(literal));
                continue;
            }
            // The isEmpty check lets a literal of exactly 65536 characters start a group alone.
            // Example: with 65000 characters grouped, a 600-character literal gives 65600, so the
            // group is flushed and the new literal opens the next one.
            if (!group.isEmpty() && characters + literal.length() > CHUNK_CHARACTERS) {
                chunks.add(new Automaton(group));
                group.clear();
                characters = 0;
            }
            group.add(literal);
            characters += literal.length();
        }
        if (!group.isEmpty()) chunks.add(new Automaton(group));
        return new LiteralMatcher(chunks);
    }
    void mark(CharSequence text, BitSet erased) {
        for (Chunk chunk : chunks) chunk.mark(text, erased);
    }
    private interface Chunk { void mark(CharSequence text, BitSet erased); }
    /** Knuth-Morris-Pratt matcher for an individually oversized literal. */
    private static final class Kmp implements Chunk {
        final String literal;
        /**
         * prefix[i] is the length of the longest proper prefix of the literal that is also a
         * suffix of its first i+1 characters.
         */
        final int[] prefix;
        Kmp(String literal) {
            this.literal = literal;
            this.prefix = new int[literal.length()];
            for (int index = 1, matched = 0; index < literal.length(); index++) {
                while (matched > 0 && literal.charAt(index) != literal.charAt(matched)) matched = prefix[matched - 1];
                if (literal.charAt(index) == literal.charAt(matched)) matched++;
                prefix[index] = matched;
            }
        }
        @Override public void mark(CharSequence text, BitSet erased) {
            if (literal.length() > text.length()) return;
            int matched = 0, mergedStart = -1, mergedEnd = 0;
            for (int index = 0; index < text.length(); index++) {
                char character = text.charAt(index);
                while (matched > 0 && character != literal.charAt(matched)) matched = prefix[matched - 1];
                if (character == literal.charAt(matched)) matched++;
                if (matched == literal.length()) {
                    int start = index + 1 - matched;
                    // Every KMP match has the same length, so starts only grow and a match that
                    // begins at or before mergedEnd simply extends the current range.
                    if (mergedStart < 0 || start > mergedEnd) {
                        if (mergedStart >= 0) erased.set(mergedStart, mergedEnd);
                        mergedStart = start;
                    }
                    mergedEnd = index + 1;
                    // Falling back instead of resetting keeps overlapping occurrences: "aa" in
                    // "aaa" matches at 0 and at 1, marking [0,3).
                    matched = prefix[matched - 1];
                }
            }
            if (mergedStart >= 0) erased.set(mergedStart, mergedEnd);
        }
    }
    /** Compact Aho-Corasick automaton with sorted character-indexed edges. */
    private static final class Automaton implements Chunk {
        /**
         * Edges of state s occupy indices offsets[s] to offsets[s+1]-1 of symbols and targets,
         * sorted by symbol because children is a TreeMap; longest[s] is the longest literal ending
         * at s, directly or through failure links.
         */
        final int[] offsets, targets, failure, longest;
        final char[] symbols;
        Automaton(List<String> literals) {
            List<Node> nodes = new ArrayList<>();
            nodes.add(new Node());
            for (String literal : literals) {
                int current = 0;
                for (int index = 0; index < literal.length(); index++) {
                    Node node = nodes.get(current);
                    if (node.children == null) node.children = new TreeMap<>();
                    char symbol = literal.charAt(index);
                    Integer child = node.children.get(symbol);
                    if (child == null) {
                        child = nodes.size();
                        node.children.put(symbol, child);
                        nodes.add(new Node());
                    }
                    current = child;
                }
                nodes.get(current).longest = Math.max(nodes.get(current).longest, literal.length());
            }
            int count = nodes.size();
            offsets = new int[count + 1];
            // A trie with count nodes has exactly count-1 edges.
            targets = new int[count - 1];
            symbols = new char[count - 1];
            failure = new int[count];
            longest = new int[count];
            for (int state = 0, edge = 0; state < count; state++) {
                offsets[state] = edge;
                Node node = nodes.get(state);
                longest[state] = node.longest;
                if (node.children != null) for (Map.Entry<Character, Integer> child : node.children.entrySet()) {
                    symbols[edge] = child.getKey();
                    targets[edge++] = child.getValue();
                }
            }
            offsets[count] = targets.length;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            // Root children keep failure 0 from array initialisation; breadth-first order finishes
            // every shallower state's failure and longest before deeper states read them.
            for (int edge = offsets[0]; edge < offsets[1]; edge++) queue.add(targets[edge]);
            while (!queue.isEmpty()) {
                int state = queue.removeFirst();
                for (int edge = offsets[state]; edge < offsets[state + 1]; edge++) {
                    int next = targets[edge], fallback = failure[state];
                    int transition = transition(fallback, symbols[edge]);
                    while (transition < 0 && fallback != 0) {
                        fallback = failure[fallback];
                        transition = transition(fallback, symbols[edge]);
                    }
                    failure[next] = transition < 0 ? 0 : transition;
                    // The failure target is shallower and already final, so its longest value is
                    // complete when inherited here.
                    longest[next] = Math.max(longest[next], longest[failure[next]]);
                    queue.add(next);
                }
            }
        }
        /**
         * Binary search over the state's sorted edge slice; -1 means no edge for the symbol.
         */
        private int transition(int state, char symbol) {
            int low = offsets[state], high = offsets[state + 1] - 1;
            while (low <= high) {
                int middle = (low + high) >>> 1;
                if (symbols[middle] == symbol) return targets[middle];
                if (symbols[middle] < symbol) low = middle + 1; else high = middle - 1;
            }
            return -1;
        }
        @Override public void mark(CharSequence text, BitSet erased) {
            int state = 0, mergedStart = -1, mergedEnd = 0;
            for (int index = 0; index < text.length(); index++) {
                char symbol = text.charAt(index);
                int transition = transition(state, symbol);
                while (transition < 0 && state != 0) { state = failure[state]; transition = transition(state, symbol); }
                state = transition < 0 ? 0 : transition;
                // Only the longest literal ending here matters, because any shorter one ending at
                // the same position lies inside it.
                if (longest[state] == 0) continue;
                int start = index + 1 - longest[state];
                if (mergedStart < 0 || start > mergedEnd) {
                    if (mergedStart >= 0) erased.set(mergedStart, mergedEnd);
                    mergedStart = start;
                } else mergedStart = Math.min(mergedStart, start);
                mergedEnd = index + 1;
            }
            if (mergedStart >= 0) erased.set(mergedStart, mergedEnd);
        }
    }
    private static final class Node {
        TreeMap<Character, Integer> children;
        /**
         * Zero means no literal ends at this node.
         */
        int longest;
    }
}
