/*
 * Decides whether an id such as a biome passes a list of allow patterns and "!"-prefixed deny
 * patterns, ignoring case. matchesAny walks the list, rejects at once on any deny hit and
 * otherwise needs one allow hit, while matches does each single comparison: it strips the value's
 * namespace when the pattern has none, then uses either word-segment matching or '*' wildcards.
 */
package com.jalrator.structurev2.rules;

import java.util.Collection;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Wildcard mask matching for biome and similar ids. */
public final class BiomeMasks {

    private BiomeMasks() {}

    /** True if {@code value} matches any pattern and no "!" pattern. Empty/null list matches (no restriction). */
    public static boolean matchesAny(@Nullable Collection<String> patterns, @Nullable String value) {
        if (patterns == null || patterns.isEmpty()) {
            return true;         // empty = no restriction = matches every context
        }
        if (value == null) {
            return false;        // a requirement exists but there's no value to match -> fail closed
        }
        boolean hasPositive = false;
        boolean positiveMatched = false;
        for (String pattern : patterns) {
            // Null or blank entries are skipped, so a list holding only blanks has no allow
            // patterns and matches every non-null value.
            if (pattern == null || pattern.isBlank()) {
                continue;
            }
            if (pattern.startsWith("!")) {
                if (matches(pattern.substring(1), value)) {
                    return false;    // a deny pattern is hit: exclude regardless of the allow patterns
                }
            } else {
                hasPositive = true;
                if (matches(pattern, value)) {
                    positiveMatched = true;
                }
            }
        }
        // Example: ["forest*", "!forest_dark"] rejects "forest_dark" at the deny check, accepts
        // "forest_light" and rejects "desert".
        return !hasPositive || positiveMatched;  // no allow patterns = only deny alive; otherwise need >=1 allow hit
    }

    /** Case-insensitive match: pattern with '*' (prefix/suffix/mixed); a plain word matches a whole "_" segment. */
    public static boolean matches(@Nonnull String pattern, @Nonnull String value) {
        String p = pattern.toLowerCase(Locale.ROOT);
        String v = value.toLowerCase(Locale.ROOT);
        // a pattern without a namespace is matched against the part of the value after ':'
        int colon = v.indexOf(':');
        // Example: pattern "forest" against "ns:Forest" compares "forest" with "forest", but
        // pattern "ns:forest" must match the whole namespaced value.
        if (!p.contains(":") && colon >= 0) {
            v = v.substring(colon + 1);
        }
        if ("*".equals(p)) {
            return true;
        }
        // The digit rule accepts only '1', so "zone" matches "zone1_forest" but not
        // "zone2_forest".
        if (!p.contains("*")) {
            if (p.equals(v)) {
                return true;
            }
            // word-aligned "contains": "goblin" matches "Trork_Goblin_Warrior" and "Goblin_Thief",
            // but "cat" does not match "category".
            return v.startsWith(p + "_") || v.endsWith("_" + p) || v.contains("_" + p + "_")
                    // also accept the word followed by the digit 1 ("zone" matches "zone1_forest")
                    || v.startsWith(p + "1_") || v.contains("_" + p + "1_");
        }
        // wildcard: each literal segment must appear left to right, first anchored to start if the
        // pattern does not start with '*', last must end the value unless pattern ends with '*'.
        String[] parts = p.split("\\*", -1);
        // With the -1 limit, split keeps trailing empty segments, so "forest*" gives ["forest",
        // ""].
        int cursor = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                continue;          // empty segment from leading/trailing/consecutive '*'
            }
            // Each segment is searched from the end of the previous hit. For example,
            // "zone*forest" against "zone1_forest" finds "zone" at 0, moves the cursor to 4, then
            // finds "forest" at 6.
            int idx = v.indexOf(part, cursor);
            if (idx < 0) {
                return false;
            }
            // A first segment found later than index 0 fails when the pattern is anchored, so
            // "one*" does not match "zone1".
            if (i == 0 && !p.startsWith("*") && idx != 0) {
                return false;
            }
            cursor = idx + part.length();
        }
        if (!p.endsWith("*")) {
            // The end check tests endsWith on the last segment separately from the cursor.
            String last = parts[parts.length - 1];
            return last.isEmpty() || v.endsWith(last);
        }
        return true;
    }
}
