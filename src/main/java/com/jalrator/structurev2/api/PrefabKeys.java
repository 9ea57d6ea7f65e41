/*
 * Spelling rules for prefab keys. One prefab can be named as "Structure.Ruins.Tower",
 * "Structure/Ruins/Tower.prefab.json", "Server/Prefabs/Structure/Ruins/Tower.prefab.json" or with a
 * pack qualifier such as "Pack::Structure.Ruins.Tower". canonical reduces all of these to the
 * dotted form with its case kept, stem to the lower-case leaf name, and matches compares two keys
 * by their canonical forms ignoring case. Every method accepts null and treats it as blank.
 */
package com.jalrator.structurev2.api;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Canonical forms of prefab keys. */
public final class PrefabKeys {

    /** File suffixes a key may carry; the longest is tried first. */
    private static final String[] SUFFIXES = {".prefab.json", ".prefab", ".json"};

    /** Folder prefix of prefab files inside an asset pack. */
    private static final String PREFABS_FOLDER = "Server/Prefabs/";

    private PrefabKeys() {}

    /**
     * Dotted form of a key: qualifier before the last "::" dropped, backslashes and slashes turned
     * into dots, a leading Server/Prefabs/ folder and the file suffix removed. Case is kept, so
     * "Pack::Structure/Ruins/Tower.prefab.json" becomes "Structure.Ruins.Tower". Blank gives "".
     */
    @Nonnull
    public static String canonical(@Nullable String key) {
        String k = path(key);
        // Leading and trailing separators would leave empty segments after the replace.
        while (k.startsWith("/")) k = k.substring(1);
        while (k.endsWith("/")) k = k.substring(0, k.length() - 1);
        return k.replace('/', '.');
    }

    /**
     * Lower-case leaf name of a key, without folders, dotted segments or suffix: "Tower" for every
     * spelling listed above, returned as "tower". Blank or null gives "".
     */
    @Nonnull
    public static String stem(@Nullable String key) {
        String k = canonical(key);
        int dot = k.lastIndexOf('.');
        return (dot >= 0 ? k.substring(dot + 1) : k).toLowerCase(Locale.ROOT);
    }

    /**
     * True when both keys name the same prefab: their canonical forms are equal ignoring case.
     * Keys in different folders with the same leaf name do not match; a blank key matches nothing.
     */
    public static boolean matches(@Nullable String a, @Nullable String b) {
        String ca = canonical(a);
        return !ca.isEmpty() && ca.equalsIgnoreCase(canonical(b));
    }

    /**
     * The key as a slash path without qualifier, Server/Prefabs/ folder or suffix, case kept.
     */
    @Nonnull
    private static String path(@Nullable String key) {
        if (key == null || key.isBlank()) return "";
        String k = key.trim().replace('\\', '/');
        int qualifier = k.lastIndexOf("::");
        if (qualifier >= 0) {
            k = k.substring(qualifier + 2);
        }
        if (k.regionMatches(true, 0, PREFABS_FOLDER, 0, PREFABS_FOLDER.length())) {
            k = k.substring(PREFABS_FOLDER.length());
        }
        String lower = k.toLowerCase(Locale.ROOT);
        for (String suffix : SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return k.substring(0, k.length() - suffix.length());
            }
        }
        return k;
    }
}
