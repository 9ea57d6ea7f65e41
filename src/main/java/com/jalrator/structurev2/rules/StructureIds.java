/*
 * Maps old structure entry IDs and prefab names to current ones, so rules and prefabs written
 * under retired names still resolve to the same entries. Entry IDs are looked up
 * case-insensitively but keep their own casing when not renamed. Prefab keys are lowercased, and
 * only their last dot-separated segment is renamed. The comparison helpers canonicalise both sides
 * before comparing.
 */
package com.jalrator.structurev2.rules;

import com.jalrator.structurev2.api.PrefabKeys;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Canonical structure entry IDs and prefab keys. */
public final class StructureIds {

    /** Boss island entry ID. */
    public static final String BOSS_ISLAND        = "boss_island";
    /**
     * Equal to a key of LEGACY_ENTRY_IDS, so canonicalEntryId turns it into BOSS_ISLAND.
     */
    public static final String LEGACY_BOSS_ISLAND = "island_boss_island_b";

    /** Old entry IDs mapped to active equivalents. */
    private static final Map<String, String> LEGACY_ENTRY_IDS = Map.ofEntries(
            Map.entry("island_boss_island_b", BOSS_ISLAND),
            Map.entry("waterwell", "minor_landmarks"),
            Map.entry("island_islandsmall", "minor_landmarks"),
            Map.entry("island_random", "minor_landmarks"),
            Map.entry("spawnerairship1_cold_land", "AirShip1"),
            Map.entry("spawnerairship_cold_land",  "AirShip"),
            Map.entry("spawnerairship1",           "AirShip1"),
            Map.entry("spawnerairship",            "AirShip"),
            Map.entry("dead_monster_plains",       "dead_monster"),
            Map.entry("dead_monster2_plains",      "dead_monster2"),
            Map.entry("dead_monster3_plains",      "dead_monster3"),
            Map.entry("bbbtower", "Big_Tower_Goblin"),
            Map.entry("stonge",   "Stonehenge"),
            Map.entry("plains_plains_bigtree", "big_tree"),
            Map.entry("plains_bigtree",        "big_tree"));

    /** Old prefab stems mapped to their current names. */
    private static final Map<String, String> LEGACY_PREFAB_STEMS = Map.of(
            "bbbtower",            "big_tower_goblin",
            "stonge",              "stonehenge",
            "spawnerairship",      "airship",
            "spawnerairship1",     "airship1",
            "plains_bigtree",      "big_tree");

    /**
     * Holds static helpers only; it is never instantiated.
     */
    private StructureIds() {}

    /** Returns the mapped legacy ID, or the trimmed ID; blank input gives an empty string. */
    @Nonnull
    public static String canonicalEntryId(@Nullable String entryId) {
        if (entryId == null || entryId.isBlank()) return "";
        String trimmed = entryId.trim();
        // The lookup uses the lowercased trimmed ID, so " SpawnerAirShip1 " maps to "AirShip1",
        // while an unmapped ID such as " MyTower " comes back as "MyTower" with its case kept.
        String mapped = LEGACY_ENTRY_IDS.get(trimmed.toLowerCase(Locale.ROOT));
        return mapped != null ? mapped : trimmed;
    }

    public static boolean sameEntry(@Nullable String a, @Nullable String b) {
        // Compares case-insensitively after mapping, so "stonge" and "STONEHENGE" match; two null
        // or blank inputs also match, since both become "".
        return canonicalEntryId(a).equalsIgnoreCase(canonicalEntryId(b));
    }

    /** Lower-case canonical entry key. */
    @Nonnull
    public static String entryKey(@Nullable String entryId) {
        return canonicalEntryId(entryId).toLowerCase(Locale.ROOT);
    }

    /** Canonicalises a prefab key, renaming a legacy stem and keeping its prefix. */
    @Nonnull
    public static String canonicalPrefabKey(@Nullable String key) {
        if (key == null || key.isBlank()) return "";
        String canonical = PrefabKeys.canonical(key).toLowerCase(Locale.ROOT);
        // Only the part after the last dot is looked up; for example, a canonical key "x.bbbtower"
        // becomes "x.big_tower_goblin" and the "x." prefix is kept.
        int dot = canonical.lastIndexOf('.');
        String stem = dot >= 0 ? canonical.substring(dot + 1) : canonical;
        String renamed = LEGACY_PREFAB_STEMS.get(stem);
        if (renamed == null) return canonical;
        return dot >= 0 ? canonical.substring(0, dot + 1) + renamed : renamed;
    }

    /** Leaf stem after legacy-prefab canonicalisation. */
    @Nonnull
    public static String prefabStem(@Nullable String key) {
        String stem = PrefabKeys.stem(key);
        // The stem is not lowercased here, so only stems that PrefabKeys.stem already returns in
        // lowercase hit the rename table.
        return LEGACY_PREFAB_STEMS.getOrDefault(stem, stem);
    }

    /** Whether two prefab spellings denote the same prefab. */
    public static boolean prefabMatches(@Nullable String a, @Nullable String b) {
        if (a == null || b == null) return false;
        if (PrefabKeys.matches(a, b)) return true;
        String sa = prefabStem(a);
        // Falls back to comparing renamed stems, so keys under different prefixes with the same
        // stem match; an empty stem never matches.
        return !sa.isEmpty() && sa.equals(prefabStem(b));
    }
}
