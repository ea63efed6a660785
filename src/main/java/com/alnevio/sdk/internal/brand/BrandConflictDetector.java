/*
 * Scans every copy of the brand marker resource that a class loader can see, reads a brand id from
 * each, and returns the one id they agree on or throws a conflict error. The no-argument detect
 * uses this class's own loader. readBrandId parses each marker line by line, and conflictSummary
 * lists every marker's id and location for the error message. When no marker yields an id, the
 * result falls back to GeneratedBrandProfile's id. Nothing is cached, so each call rescans the
 * classpath.
 */
package com.alnevio.sdk.internal.brand;

import com.alnevio.sdk.AlnevioException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Detects packaging conflicts between the global and cn core distributions.
 * A classpath holding brand markers with distinct brand ids is rejected.
 */
public final class BrandConflictDetector {

    /** Classpath resource holding the brand marker. */
    public static final String MARKER_RESOURCE = "META-INF/alnevio-sdk/brand.properties";
    /** Stable failure kind. */
    public static final String CODE_BRAND_CONFLICT = "BRAND_CONFLICT";

    private BrandConflictDetector() {}

    /** @return the active brand id; throws {@code BRAND_CONFLICT} on markers that disagree. */
    public static String detect() {
        return detect(BrandConflictDetector.class.getClassLoader());
    }

    /** @return the active brand id for {@code loader}; throws on markers that disagree. */
    public static String detect(ClassLoader loader) {
        // Rejects a null loader before any resource lookup is attempted.
        if (loader == null) {
            throw new NullPointerException("loader");
        }

        // Keyed by resource URL, so two jars carrying the same id both appear in the conflict
        // message. Insertion order keeps the loader's enumeration order.
        Map<String, String> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> resources = loader.getResources(MARKER_RESOURCE);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                String brandId = readBrandId(url);
                // Markers with no brand.id line, or with an empty value, are skipped and take no
                // part in the comparison.
                if (brandId != null) {
                    found.put(url.toString(), brandId);
                }
            }
        } catch (IOException exception) {
            // A failure while listing or reading markers is reported under the same conflict code
            // as a real disagreement.
            throw new AlnevioException(CODE_BRAND_CONFLICT,
                    "unable to enumerate brand marker resources", false, exception);
        }

        // Each id is compared with the first one found. For markers cn, cn, global, the third one
        // throws, while duplicates of one id are accepted.
        String single = null;
        for (String brandId : found.values()) {
            if (single == null) {
                single = brandId;
            } else if (!single.equals(brandId)) {
                throw new AlnevioException(CODE_BRAND_CONFLICT,
                        "both the global and cn core distributions are on the"
                        + " classpath (" + conflictSummary(found) + "); they are"
                        + " mutually exclusive - depend on exactly one brand artifact",
                        false);
            }
        }
        // With no usable marker, the compiled-in profile decides the brand.
        return single != null ? single : GeneratedBrandProfile.INSTANCE.brandId();
    }

    private static String conflictSummary(Map<String, String> found) {
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<String, String> entry : found.entrySet()) {
            if (summary.length() > 0) {
                summary.append(", ");
            }
            summary.append("brand ").append(entry.getValue())
                    .append(" from ").append(entry.getKey());
        }
        return summary.toString();
    }

    /**
     * Only the first line starting with brand.id= counts, and the value is trimmed. For example, "
     * brand.id= cn  " gives cn, but "brand.id = cn" does not match because of the space before the
     * equals sign.
     */
    private static String readBrandId(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("brand.id=")) {
                    String value = line.substring("brand.id=".length()).trim();
                    return value.isEmpty() ? null : value;
                }
            }
        }
        // No matching line returns null, which detect treats as no marker.
        return null;
    }
}
