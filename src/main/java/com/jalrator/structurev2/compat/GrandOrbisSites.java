/*
 * Decides whether a biome name falls in a reserved set, first with a cheap case-insensitive "WGO_"
 * test and then with a lower-cased prefix match against RESERVED.
 */
package com.jalrator.structurev2.compat;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Biomes where Grand Orbis already has its own site, so shared landmark structures must not be
 * pasted there.
 */
public final class GrandOrbisSites {

    private GrandOrbisSites() {
    }

    /**
     * Lower-case biome name prefixes reserved for Grand Orbis sites.
     */
    private static final String[] RESERVED = {
        "wgo_factions",                    // Azure Hall
        "wgo_azurehall",                   // Azure Hall
        "wgo_z3_warlands_fortress",        // contested forge, warlands variant
        "wgo_z3_hearthsprings_forge",      // contested forge, hearthsprings variant
        "wgo_z4_forge_great_volcano",      // volcanic forge
    };

    /**
     * Whether landmarks must not be pasted over a biome with this name.
     *
     * @param biomeName the targeted biome name, e.g. {@code "WGO_Warlands"}
     */
    public static boolean isReserved(@Nullable String biomeName) {
        // Null and names lacking "WGO_" in any case are rejected before a lower-case copy is made.
        // Every RESERVED entry starts with that prefix, so no reserved name is skipped.
        if (biomeName == null || !biomeName.regionMatches(true, 0, "WGO_", 0, 4)) {
            return false;
        }
        // Locale.ROOT keeps the lowering independent of the server locale, so "WGO_AzureHall_East"
        // becomes "wgo_azurehall_east" and matches.
        String lower = biomeName.toLowerCase(Locale.ROOT);
        for (String prefix : RESERVED) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
