/*
 * Parsing and formatting helpers for UI fields. Blank text means "not set", numbers go back out as
 * strings, and limits at or below zero or at Integer.MAX_VALUE render as 0. Search text is
 * lower-cased with the root locale, so matching does not change with the server's default locale.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.server.core.Message;

import java.util.Collection;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UiFormat {
    private UiFormat() {}

    @Nullable
    public static Double parseOptionalDouble(@Nullable String raw) {
        // Null or blank gives null, but any other non-numeric text throws NumberFormatException,
        // unlike parseIndex.
        return raw == null || raw.isBlank() ? null : Double.parseDouble(raw.trim());
    }

    @Nullable
    public static Integer parseOptionalInt(@Nullable String raw) {
        return raw == null || raw.isBlank() ? null : Integer.parseInt(raw.trim());
    }

    public static int parseInt(@Nullable String raw, int fallback) {
        return raw == null || raw.isBlank() ? fallback : Integer.parseInt(raw.trim());
    }

    public static int parseIndex(@Nullable String raw) {
        // Never throws: null, blank or non-numeric text all give -1, so "abc" gives -1 and " 3 "
        // gives 3.
        if (raw == null || raw.isBlank()) return -1;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Nonnull
    public static String fieldOrEmpty(@Nullable Number override, @Nullable Number fallback) {
        if (override != null) return String.valueOf(override);
        return fallback != null ? String.valueOf(fallback) : "";
    }

    @Nonnull
    public static String limitFieldOrEmpty(@Nullable Integer override, int fallback) {
        int value = override != null ? override : fallback;
        return formatLimit(value);
    }

    @Nonnull
    public static String formatLimit(int value) {
        // Non-positive values and Integer.MAX_VALUE both collapse to "0", so formatLimit(-5) and
        // formatLimit(Integer.MAX_VALUE) both return "0" while formatLimit(12) returns "12".
        return value <= 0 || value == Integer.MAX_VALUE ? "0" : String.valueOf(value);
    }

    @Nonnull
    public static Message onOff(boolean active) {
        return Message.raw(active ? "ON" : "OFF");
    }

    @Nonnull
    public static String shortPath(@Nullable String path) {
        if (path == null) return "";
        // Backslashes count as separators too, so a\b/c.json gives c.json. A path with no
        // separator comes back whole.
        int slash = path.replace('\\', '/').lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    @Nonnull
    public static String normalizeSearch(@Nullable String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean containsQuery(@Nullable String haystack, @Nonnull String query) {
        // Only the haystack is lower-cased here, so the query must already be normalized by
        // normalizeSearch.
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(query);
    }

    @Nonnull
    public static String maskLines(@Nonnull Collection<String> mask) {
        // An empty mask prints as a single indented asterisk. Otherwise each item gets its own "
        // - " line, so [x, y] becomes "  - x", a newline, then "  - y".
        if (mask.isEmpty()) return "  *";
        StringBuilder out = new StringBuilder();
        for (String item : mask) {
            if (out.length() > 0) out.append('\n');
            out.append("  - ").append(item);
        }
        return out.toString();
    }
}
