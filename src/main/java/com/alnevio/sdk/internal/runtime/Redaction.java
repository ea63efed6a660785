/*
 * Masks credentials in text, JSON trees and exception graphs before they reach logs or error
 * messages. Text redaction marks character ranges in BitSets using five detectors: registered
 * literals, bearer tokens, key/value assignments, prefixed opaque keys and URL user-info. It then
 * rebuilds the string with one marker per erased run. Registered literals are reference-counted
 * under REGISTRY_LOCK, and each change bumps a revision and drops the cached matcher, which
 * literalMatcher rebuilds lazily under its own lock. JSON is walked iteratively with a frame
 * stack, and throwables are copied with redacted messages, frames, causes and suppressed entries,
 * within fixed depth and count bounds.
 */
package com.alnevio.sdk.internal.runtime;

import com.alnevio.sdk.AlnevioException;
import com.alnevio.sdk.json.JsonArray;
import com.alnevio.sdk.json.JsonObject;
import com.alnevio.sdk.json.JsonString;
import com.alnevio.sdk.json.JsonValue;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Best-effort redaction for diagnostics that may reach logs or exceptions.
 */
public final class Redaction {
    static final String REDACTED = "[REDACTED]";

    // Reference counts let overlapping registrations share a literal; removal decrements
    // rather than deleting unconditionally. A count per fragment length keeps the longest
    // registered length available without scanning all literals.
    private static final ConcurrentHashMap<String, Integer> LITERAL_REFCOUNTS = new ConcurrentHashMap<>();
    /**
     * Guards every write to the refcounts, the length counts, the revision and the published
     * index, so these four stay consistent with one another.
     */
    private static final Object REGISTRY_LOCK = new Object();
    /**
     * Serialises matcher builds; it is always taken before REGISTRY_LOCK and never inside it, and
     * compiling happens outside REGISTRY_LOCK so registrations are not blocked by a build.
     */
    private static final Object INDEX_BUILD_LOCK = new Object();
    // Test hook: runs inside the build lock after the registry revision is captured.
    static volatile Runnable literalBuildStartedForTest;
    /**
     * Maps a fragment length to the number of distinct registered fragments of that length;
     * lastKey() gives the maximum in O(log n).
     */
    private static final TreeMap<Integer, Integer> LITERAL_LENGTHS = new TreeMap<>();
    /**
     * Volatile so maxRegisteredLiteralLength can read it without a lock; written only in
     * registryChangedLocked.
     */
    private static volatile int MAX_LITERAL_LENGTH;
    /**
     * Incremented on every change to the set of distinct fragments; readers compare it with a
     * snapshot's revision to detect a stale matcher.
     */
    private static volatile long LITERAL_REVISION;
    /**
     * Null after any registry change, which forces the next literalMatcher call to rebuild.
     */
    private static volatile LiteralSnapshot LITERAL_INDEX;

    /**
     * Pairs a compiled matcher with the revision of the literal set it was built from.
     */
    private static final class LiteralSnapshot {
        final long revision;
        final LiteralMatcher matcher;

        LiteralSnapshot(long revision, LiteralMatcher matcher) {
            this.revision = revision;
            this.matcher = matcher;
        }
    }
    // Assignment values may be wrapped in quotes; only the value part is erased.
    private static final Pattern KEY_VALUE = Pattern.compile(
        "(?i)^\\b([\\w-]*(?:token|secret|password|passwd|api[_-]?key|apikey|credential|authorization|key))\\b(\"?'?\\s*[:=]\\s*\"?'?)[^\\s\"',;]+"
    );
    /**
     * Used to find the first word boundary inside a key-character run, where the anchored
     * KEY_VALUE pattern is then tried.
     */
    private static final Pattern WORD_BOUNDARY = Pattern.compile("\\b");
    /**
     * Only group 1, the token, is erased, so the word "bearer" stays readable.
     */
    private static final Pattern BEARER = Pattern.compile("(?i)\\bbearer\\s+([A-Za-z0-9._~+/=-]+)");
    /**
     * Case-sensitive; the whole match including the prefix is erased, and at least eight
     * characters must follow the dash, so "sk-short" is left alone.
     */
    private static final Pattern OPAQUE_KEY = Pattern.compile("\\b(?:sk|pat|ghp|gho|key)-[A-Za-z0-9_-]{8,}\\b");
    /**
     * The ^ anchor matches at the start of the region set by markUrlUserInfo, because anchoring
     * bounds are on by default.
     */
    private static final Pattern URL_USER_INFO = Pattern.compile("(?i)^([a-z][a-z0-9+.-]*://)[^\\s/?#]*@");

    private Redaction() {}

    /**
     * Registers a secret literal using its full value and every non-empty line of it. Null or empty
     * values are ignored.
     */
    public static void registerSecretLiteral(String value) {
        // A single-line value yields one fragment; "a\nb" yields "a\nb", "a" and "b".
        Set<String> fragments = literalFragments(value);
        if (fragments.isEmpty()) {
            return;
        }
        synchronized (REGISTRY_LOCK) {
            boolean changed = false;
            for (String fragment : fragments) {
                Integer current = LITERAL_REFCOUNTS.get(fragment);
                // Only a first registration of a fragment touches the length counts;
                // re-registering an existing fragment just raises its count and leaves the cached
                // index valid.
                LITERAL_REFCOUNTS.put(fragment, current == null ? 1 : current + 1);
                if (current == null) {
                    Integer length = fragment.length();
                    Integer count = LITERAL_LENGTHS.get(length);
                    LITERAL_LENGTHS.put(length, count == null ? 1 : count + 1);
                    changed = true;
                }
            }
            // Revision and index are touched only when the set of distinct fragments grew.
            if (changed) registryChangedLocked();
        }
    }

    /**
     * Removes one registration of the value and of the line fragments created by
     * {@link #registerSecretLiteral}.
     */
    public static void unregisterSecretLiteral(String value) {
        // Computes the same fragment set as registerSecretLiteral, so one call undoes exactly one
        // registration of the same value.
        Set<String> fragments = literalFragments(value);
        if (fragments.isEmpty()) {
            return;
        }
        synchronized (REGISTRY_LOCK) {
            boolean changed = false;
            for (String fragment : fragments) {
                Integer current = LITERAL_REFCOUNTS.get(fragment);
                // Unknown fragments are skipped, so an extra unregister is a no-op.
                if (current == null) continue;
                if (current <= 1) {
                    LITERAL_REFCOUNTS.remove(fragment);
                    Integer length = fragment.length();
                    // Every fragment present in the refcounts has its length counted, so this
                    // lookup is non-null here.
                    int remaining = LITERAL_LENGTHS.get(length) - 1;
                    if (remaining == 0) LITERAL_LENGTHS.remove(length);
                    else LITERAL_LENGTHS.put(length, remaining);
                    changed = true;
                } else {
                    LITERAL_REFCOUNTS.put(fragment, current - 1);
                }
            }
            if (changed) registryChangedLocked();
        }
    }

    /**
     * Returns the length of the longest registered literal fragment, or 0 if none is registered.
     */
    public static int maxRegisteredLiteralLength() {
        // Lock-free volatile read; it may lag a concurrent registration by one update.
        return MAX_LITERAL_LENGTH;
    }

    /**
     * Drops all registrations regardless of their counts and forces a matcher rebuild.
     */
    static void clearSecretLiteralsForTest() {
        synchronized (REGISTRY_LOCK) {
            LITERAL_REFCOUNTS.clear();
            LITERAL_LENGTHS.clear();
            registryChangedLocked();
        }
    }

    private static Set<String> literalFragments(String value) {
        Set<String> fragments = new LinkedHashSet<>();
        if (value == null || value.isEmpty()) return fragments;
        fragments.add(value);
        // Splits on CRLF, CR or LF; empty lines are skipped, and the full value was added first so
        // it is kept even when it has no line breaks.
        for (String line : value.split("\r\n|\r|\n")) {
            if (!line.isEmpty()) fragments.add(line);
        }
        return fragments;
    }

    /**
     * Must be called while holding REGISTRY_LOCK; an empty registry gives a maximum length of 0.
     */
    private static void registryChangedLocked() {
        MAX_LITERAL_LENGTH = LITERAL_LENGTHS.isEmpty() ? 0 : LITERAL_LENGTHS.lastKey();
        LITERAL_REVISION++;
        LITERAL_INDEX = null;
    }

    /**
     * Double-checked caching: the fast path uses only volatile reads, and a build happens at most
     * once per revision unless the registry changes during compilation.
     */
    private static LiteralMatcher literalMatcher() {
        LiteralSnapshot ready = LITERAL_INDEX;
        if (ready != null && ready.revision == LITERAL_REVISION) return ready.matcher;
        synchronized (INDEX_BUILD_LOCK) {
            ready = LITERAL_INDEX;
            if (ready != null && ready.revision == LITERAL_REVISION) return ready.matcher;
            long revision;
            List<String> literals;
            synchronized (REGISTRY_LOCK) {
                revision = LITERAL_REVISION;
                // Copies the keys under the registry lock so the matcher is compiled from a
                // consistent set that matches the captured revision.
                literals = new ArrayList<String>(LITERAL_REFCOUNTS.keySet());
            }
            // Lets tests observe when the index is built.
            Runnable observer = literalBuildStartedForTest;
            if (observer != null) observer.run();
            ready = new LiteralSnapshot(revision, LiteralMatcher.compile(literals));
            synchronized (REGISTRY_LOCK) {
                // If the registry changed during compilation, the result is still used for this
                // call but not published, so the next caller rebuilds.
                if (revision == LITERAL_REVISION) LITERAL_INDEX = ready;
            }
            return ready.matcher;
        }
    }

    /**
     * Redacts JSON string values and object keys, returning the original instance for unchanged parts.
     */
    public static JsonValue redactJson(JsonValue value) {
        if (value == null) return null;
        // Scalars need no traversal; non-strings come back unchanged.
        if (!value.isArray() && !value.isObject()) return redactScalar(value);
        // Iterative traversal so deeply nested trees do not overflow the Java stack.
        ArrayDeque<JsonFrame> stack = new ArrayDeque<JsonFrame>();
        stack.push(new JsonFrame(value));
        for (;;) {
            JsonFrame frame = stack.peek();
            if (frame.hasNext()) {
                JsonValue child = frame.next();
                // Scalar children are redacted at once, while containers get their own frame and
                // are completed later.
                if (!child.isArray() && !child.isObject()) frame.add(child, redactScalar(child));
                else stack.push(new JsonFrame(child));
                continue;
            }
            // A finished frame hands its result to the parent together with its original, so the
            // parent can detect a change by identity.
            JsonValue result = frame.finish();
            stack.pop();
            if (stack.isEmpty()) return result;
            stack.peek().add(frame.original, result);
        }
    }

    private static JsonValue redactScalar(JsonValue value) {
        if (!value.isString()) return value;
        String original = value.asString();
        String redacted = redact(original);
        // Returns the same instance when nothing was erased, so identity checks upstream see no
        // change.
        return original.equals(redacted) ? value : JsonString.of(redacted);
    }

    /**
     * Rebuilds one array or object: elements is non-null for arrays and entries for objects, and
     * key holds the current member's key between next() and add().
     */
    private static final class JsonFrame {
        final JsonValue original;
        final Iterator<JsonValue> elements;
        final Iterator<Map.Entry<String, JsonValue>> entries;
        final List<JsonValue> array = new ArrayList<JsonValue>();
        final Map<String, JsonValue> object = new LinkedHashMap<String, JsonValue>();
        /**
         * Per redacted key, the next collision suffix to try.
         */
        final Map<String, Integer> suffixes = new HashMap<String, Integer>();
        String key;
        boolean changed;

        JsonFrame(JsonValue original) {
            this.original = original;
            this.elements = original.isArray() ? original.asArray().values().iterator() : null;
            this.entries = original.isObject() ? original.asObject().members().entrySet().iterator() : null;
        }

        boolean hasNext() {
            return elements != null ? elements.hasNext() : entries.hasNext();
        }

        JsonValue next() {
            if (elements != null) return elements.next();
            Map.Entry<String, JsonValue> entry = entries.next();
            key = entry.getKey();
            return entry.getValue();
        }

        void add(JsonValue originalChild, JsonValue redactedChild) {
            // Identity comparison works because redactScalar and finish return the original
            // instance when nothing changed.
            changed |= originalChild != redactedChild;
            if (elements == null) {
                // Keys are redacted too, so two distinct keys can collapse to the same text and
                // need a suffix.
                String safeKey = redact(key);
                changed |= !Objects.equals(safeKey, key);
                // Track the next suffix per redacted key so repeated collisions do not rescan from 1.
                String unique = safeKey;
                // For example, keys "token=abc" then "token=xyz" both redact to
                // "token=[REDACTED]": the first keeps it and stores suffix 1, and the second finds
                // it taken and becomes "token=[REDACTED]#1", storing 2. A name also counts as
                // taken when another original key already holds it.
                int suffix = suffixes.containsKey(safeKey) ? suffixes.get(safeKey) : 1;
                for (; object.containsKey(unique)
                                || (!unique.equals(key) && original.asObject().contains(unique));
                        unique = safeKey + "#" + suffix++) {
                }
                suffixes.put(safeKey, suffix);
                object.put(unique, redactedChild);
            } else {
                array.add(redactedChild);
            }
        }

        JsonValue finish() {
            // Unchanged subtrees keep their original instance all the way up to the root.
            if (!changed) return original;
            return elements != null ? JsonArray.of(array) : JsonObject.of(object);
        }
    }

    /**
     * For example, "password=abc123 ok" becomes "password=[REDACTED] ok": markAssignments erases
     * only the value range, and the rebuild swaps that run for the marker.
     */
    public static String redact(String line) {
        if (line == null || line.isEmpty()) return line;
        BitSet erased = new BitSet();
        BitSet emptyUserInfo = new BitSet();
        markCredentials(line, erased, emptyUserInfo);
        // With nothing marked, the input instance is returned, which callers use to detect no
        // change.
        if (erased.isEmpty() && emptyUserInfo.isEmpty()) return line;
        StringBuilder out = new StringBuilder(line.length());
        for (int i = 0; i < line.length();) {
            if (erased.get(i)) {
                out.append(REDACTED);
                // Jumps past the whole run, so adjacent or overlapping ranges from different
                // detectors collapse into one marker.
                i = erased.nextClearBit(i);
            } else {
                // The marker is placed before the '@' itself, which is kept.
                if (emptyUserInfo.get(i)) out.append(REDACTED);
                out.append(line.charAt(i++));
            }
        }
        return out.toString();
    }

    /**
     * Every detector scans the unmodified text and only adds bits, so their order does not change
     * the result.
     */
    static void markCredentials(CharSequence text, BitSet erased, BitSet emptyUserInfo) {
        literalMatcher().mark(text, erased);
        markPrefixed(text, BEARER, true, erased);
        markAssignments(text, erased);
        markPrefixed(text, OPAQUE_KEY, false, erased);
        markUrlUserInfo(text, erased, emptyUserInfo);
    }

    /**
     * A cheap first-character filter skips most positions: 'b' or 'B' for the case-insensitive
     * bearer pattern, lowercase s, p, g or k for opaque keys. Transparent bounds let \b see the
     * character before the region.
     */
    static void markPrefixed(CharSequence text, Pattern pattern, boolean bearer, BitSet erased) {
        Matcher matcher = pattern.matcher(text).useTransparentBounds(true);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (bearer ? (c != 'b' && c != 'B') : (c != 's' && c != 'p' && c != 'g' && c != 'k')) continue;
            matcher.region(i, text.length());
            if (matcher.lookingAt()) {
                erased.set(bearer ? matcher.start(1) : matcher.start(), matcher.end());
                // Resumes right after the match, so a matched token is not scanned again.
                i = matcher.end() - 1;
            }
        }
    }

    /**
     * Scans runs of ASCII letters, digits, '_' and '-', the characters of KEY_VALUE's key group; a
     * run starting with '-' has its first boundary inside the run.
     */
    static void markAssignments(CharSequence text, BitSet erased) {
        // The pattern is anchored, so it is tried at the first word boundary of each key-character run.
        Matcher assignment = KEY_VALUE.matcher(text).useTransparentBounds(true);
        Matcher boundary = WORD_BOUNDARY.matcher(text).useTransparentBounds(true);
        int cursor = 0;
        while (cursor < text.length()) {
            if (!isKeyCharacter(text.charAt(cursor))) {
                cursor++;
                continue;
            }
            int end = cursor + 1;
            while (end < text.length() && isKeyCharacter(text.charAt(end))) end++;
            boundary.region(cursor, end);
            // The boundary must lie inside the run, because a zero-width \b at the region end
            // would start the pattern on a non-key character.
            if (boundary.find() && boundary.start() < end) {
                assignment.region(boundary.start(), text.length());
                if (assignment.lookingAt()) {
                    // Erases from the end of the separator group to the end of the value, keeping
                    // the key and any quotes and separators visible.
                    erased.set(assignment.end(2), assignment.end());
                    // Resume from the last key-character run inside the matched value so an
                    // assignment embedded there is still found.
                    cursor = lastKeyRunStart(text, assignment.end(2), assignment.end());
                    continue;
                }
            }
            cursor = end;
        }
    }

    /**
     * Finds the start of the last key-character run in [from, to); for a value "x1=y2" it backs up
     * to 'y'. Because from lies past the key, the result is always beyond the old cursor.
     */
    private static int lastKeyRunStart(CharSequence text, int from, int to) {
        int end = to;
        while (end > from && !isKeyCharacter(text.charAt(end - 1))) end--;
        int start = end;
        while (start > from && isKeyCharacter(text.charAt(start - 1))) start--;
        // Without a key run inside the range, continue after it to guarantee progress.
        return start < end ? start : to;
    }

    static void markUrlUserInfo(CharSequence text, BitSet erased, BitSet emptyUserInfo) {
        // A user-info match can only start with an ASCII scheme letter, so the anchored pattern is
        // tried only at the first letter of each scheme-character run.
        Matcher url = URL_USER_INFO.matcher(text);
        for (int cursor = 0; cursor < text.length();) {
            if (!isSchemeCharacter(text.charAt(cursor))) {
                cursor++;
                continue;
            }
            int end = cursor;
            int start = -1;
            while (end < text.length() && isSchemeCharacter(text.charAt(end))) {
                if (start < 0 && isAsciiLetter(text.charAt(end))) start = end;
                end++;
            }
            if (start >= 0) {
                url.region(start, text.length());
                if (url.lookingAt()) {
                    int startUserInfo = url.end(1);
                    int endUserInfo = url.end() - 1;
                    if (startUserInfo == endUserInfo) {
                        emptyUserInfo.set(startUserInfo);
                    } else {
                        erased.set(startUserInfo, endUserInfo);
                    }
                    // Resumes after the '@', so the host part is never treated as another scheme.
                    cursor = url.end();
                    continue;
                }
            }
            cursor = end;
        }
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Matches ASCII \w plus '-', the same set the key group of KEY_VALUE allows.
     */
    private static boolean isKeyCharacter(char c) {
        return isAsciiLetter(c) || (c >= '0' && c <= '9') || c == '_' || c == '-';
    }

    /**
     * Scheme characters per RFC 3986: letters, digits, '+', '.' and '-'.
     */
    private static boolean isSchemeCharacter(char c) {
        return isAsciiLetter(c) || (c >= '0' && c <= '9') || c == '+' || c == '.' || c == '-';
    }

    /**
     * Returns the cause itself when nothing in it needs redacting, otherwise a detached copy of the
     * cause graph with redacted messages and stack frames.
     */
    public static Throwable safeCause(Throwable cause) {
        // Copies are plain IOException or RuntimeException instances, so the original subclass
        // type is lost when anything changed.
        return snapshot(cause, true);
    }

    /**
     * Always returns a copy built from the Printed types, with every frame rebuilt, so nothing of
     * the original graph is kept.
     */
    public static Throwable diagnosticSnapshot(Throwable cause) {
        return snapshot(cause, false);
    }

    private static Throwable snapshot(Throwable cause, boolean preserveHarmlessCause) {
        if (cause == null) return null;
        try {
            boolean[] changed = new boolean[1];
            // changed is a one-element array so all recursive calls share one flag; forPrinting is
            // the inverse of preserveHarmlessCause.
            Throwable safe = copyCause(cause, new IdentityHashMap<Throwable, Boolean>(), 0, changed, !preserveHarmlessCause, new SnapshotContext());
            return preserveHarmlessCause && !changed[0] ? cause : safe;
        } catch (Throwable inspectionFailure) {
            // Inspection failed; return a placeholder without any details of the cause.
            return preserveHarmlessCause
                ? new RuntimeException("cause details unavailable")
                : printedSnapshot(cause, "cause details unavailable");
        }
    }

    /**
     * Limits the copy to depth 16 and 128 distinct throwables; an instance met again, whether in a
     * cycle or shared between a cause and a suppressed entry, becomes a placeholder.
     */
    private static Throwable copyCause(Throwable cause, IdentityHashMap<Throwable, Boolean> seen, int depth, boolean[] changed, boolean forPrinting, SnapshotContext context)
            throws NoSuchMethodException {
        if (depth >= 16 || seen.size() >= 128 || seen.put(cause, Boolean.TRUE) != null) {
            changed[0] = true;
            return new RuntimeException("additional cause omitted");
        }
        if (overridesDiagnostics(cause.getClass())) {
            // Overridden diagnostic methods are not trusted, so the original is never returned.
            changed[0] = true;
        }
        // Both toString and getMessage are checked, since toString may expose text the message
        // does not.
        String description = cause.toString();
        String message = cause.getMessage();
        String safeMessage = context.redact(message);
        if (!Objects.equals(message, safeMessage) || !Objects.equals(description, context.redact(description))) {
            changed[0] = true;
        }
        // The class name itself is redacted as well.
        String safeDescription = context.redact(cause.getClass().getName()) + (safeMessage == null ? "" : ": " + safeMessage);
        Throwable copy = forPrinting
            ? printedSnapshot(cause, safeDescription)
            : cause instanceof IOException ? new IOException(safeDescription) : new RuntimeException(safeDescription);
        StackTraceElement[] stack = cause.getStackTrace();
        // Bound the number of retained frames.
        int length = Math.min(stack.length, 128);
        if (length != stack.length) changed[0] = true;
        StackTraceElement[] safeStack = new StackTraceElement[length];
        for (int i = 0; i < length; i++) {
            StackTraceElement frame = stack[i];
            String type = context.redact(frame.getClassName());
            String method = context.redact(frame.getMethodName());
            String file = context.redact(frame.getFileName());
            // A frame is reused only outside printing mode and when none of its names or module
            // metadata change under redaction.
            if (!forPrinting && !sensitiveFrameMetadata(frame, context)
                    && Objects.equals(type, frame.getClassName())
                    && Objects.equals(method, frame.getMethodName())
                    && Objects.equals(file, frame.getFileName())) {
                safeStack[i] = frame;
            } else {
                // Rebuilt frames carry only redacted names and the line number; class loader and
                // module names are dropped.
                safeStack[i] = new StackTraceElement(type, method, file, frame.getLineNumber());
                changed[0] = true;
            }
        }
        copy.setStackTrace(safeStack);
        Throwable nested = cause.getCause();
        // The copy was built from a message alone, so its cause is still unset and initCause can
        // be called once here.
        if (nested != null) copy.initCause(copyCause(nested, seen, depth + 1, changed, forPrinting, context));
        Throwable[] suppressed = cause.getSuppressed();
        // Only the first 16 suppressed throwables are copied; each shares the seen map and counts
        // toward the depth limit.
        for (int i = 0; i < Math.min(suppressed.length, 16); i++)
            copy.addSuppressed(copyCause(suppressed[i], seen, depth + 1, changed, forPrinting, context));
        if (suppressed.length > 16) {
            changed[0] = true;
        }
        return copy;
    }

    /**
     * Returns true when any of the three metadata values changes under redaction; a missing first
     * method means a pre-9 runtime, so the frame is treated as harmless.
     */
    private static boolean sensitiveFrameMetadata(StackTraceElement frame, SnapshotContext context) {
        // Java 9+ frame metadata, looked up reflectively so older runtimes still work.
        for (String name : new String[] {"getClassLoaderName", "getModuleName", "getModuleVersion"}) {
            try {
                String value = (String) StackTraceElement.class.getMethod(name).invoke(frame);
                if (!Objects.equals(value, context.redact(value))) return true;
            } catch (NoSuchMethodException withoutModules) {
                return false;
            } catch (ReflectiveOperationException | SecurityException unavailable) {
                // Fail closed if the metadata cannot be inspected.
                return true;
            }
        }
        return false;
    }

    /**
     * Caches redactions for one snapshot call, since class, method and file names repeat across
     * many frames.
     */
    private static final class SnapshotContext {
        private long revision = Long.MIN_VALUE;
        private final Map<String, String> memo = new HashMap<String, String>();

        String redact(String text) {
            if (text == null) return null;
            long current = LITERAL_REVISION;
            if (revision != current) {
                // The registry changed, so cached results may be stale.
                memo.clear();
                revision = current;
            }
            String known = memo.get(text);
            // redact never returns null for non-null input, so a null here only means a cache
            // miss.
            if (known != null) return known;
            String safe = Redaction.redact(text);
            // Bound the memo so many unique texts cannot grow it without limit.
            if (memo.size() < 1024) memo.put(text, safe);
            return safe;
        }
    }

    /**
     * getMethod resolves the implementation the class actually uses, so its declaring class shows
     * whether any non-bootstrap class overrides these diagnostic methods.
     */
    private static boolean overridesDiagnostics(Class<?> type) throws NoSuchMethodException {
        for (String method : new String[] {"toString", "getMessage", "getLocalizedMessage", "getCause",
                "getStackTrace", "printStackTrace"}) {
            if (untrustedDiagnostic(type.getMethod(method))) return true;
        }
        return untrustedDiagnostic(type.getMethod("printStackTrace", PrintStream.class))
                || untrustedDiagnostic(type.getMethod("printStackTrace", PrintWriter.class));
    }

    private static boolean untrustedDiagnostic(Method method) {
        Class<?> owner = method.getDeclaringClass();
        // Methods declared by bootstrap classes or by AlnevioException are trusted.
        return owner.getClassLoader() != null && owner != AlnevioException.class;
    }

    private static Throwable printedSnapshot(Throwable cause, String description) {
        // Keep the VirtualMachineError / Error / RuntimeException category of the original.
        if (cause instanceof VirtualMachineError) return new PrintedVmError(description);
        if (cause instanceof Error) return new PrintedError(description);
        return new PrintedSnapshot(description);
    }

    /**
     * Its toString returns only the message, which already begins with the redacted original class
     * name, so this class's own name is never shown.
     */
    private static final class PrintedVmError extends VirtualMachineError {
        private static final long serialVersionUID = 1L;

        PrintedVmError(String description) {
            super(description);
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }

    /**
     * Like PrintedVmError, toString prints only the redacted description.
     */
    private static final class PrintedError extends Error {
        private static final long serialVersionUID = 1L;

        PrintedError(String description) {
            super(description);
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }

    /**
     * Like PrintedVmError, toString prints only the redacted description, never this class's name.
     */
    private static final class PrintedSnapshot extends RuntimeException {
        private static final long serialVersionUID = 1L;

        PrintedSnapshot(String description) {
            super(description);
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }
}
