/*
 * Turns prefab references (paths, asset keys, pack-qualified ids) into a short slug, then maps
 * that slug to an English display name, a description or a lang key. Every public method goes
 * through slug. Names come from a curated table, tried with the exact slug first and then in
 * lowercase, and fall back to title-casing the slug. The tables are built once by static
 * initializers into immutable maps, and each lowercase map is built from its source map, so it
 * must be declared after that map to avoid reading a null field.
 */
package com.jalrator.structurev2.rules;

import com.hypixel.hytale.server.core.Message;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Friendly English display names and descriptions for prefabs.
 *
 * <p>Names are looked up by the prefab <b>slug</b> (the last path segment with the prefab/json
 * suffixes removed), first exactly and then case-insensitively. A prefab without a curated name
 * falls back to a title-cased form of its slug ({@code ice_boss} -> "Ice Boss",
 * {@code dead_monster3} -> "Dead Monster3").
 */
public final class PrefabDisplayNames {

    /** Slug -> display name. */
    private static final Map<String, String> NAMES = buildNames();

    /** {@link #NAMES} keyed by the lowercase slug, so a lookup is case-insensitive. */
    private static final Map<String, String> NAMES_LOWER = lowerKeys(NAMES);

    /** Slug -> one-line description; a prefab without one returns "". */
    private static final Map<String, String> DESCRIPTIONS = buildDescriptions();

    /** {@link #DESCRIPTIONS} keyed by the lowercase slug. */
    private static final Map<String, String> DESCRIPTIONS_LOWER = lowerKeys(DESCRIPTIONS);

    private PrefabDisplayNames() {}

    /** The display name of a prefab key as a raw {@link Message}. */
    public static @Nonnull Message message(@Nullable String prefabKey) {
        // Message.raw carries the plain English text, not a lang key, so no translation lookup is
        // involved.
        return Message.raw(plain(prefabKey));
    }

    /** The English display name for a prefab key. Accepts a relative path or an asset key; empty
     *  for a blank key. */
    public static @Nonnull String plain(@Nullable String prefabKey) {
        String slug = slug(prefabKey);
        if (slug.isEmpty()) {
            return "";
        }
        // Example: "Forts/Camp.prefab" gives slug "Camp", which is an exact hit, "Bandit Camp".
        String named = lookup(NAMES, NAMES_LOWER, slug);
        return named != null ? named : titleCaseFromSlug(slug);
    }

    /** The one-line description for a prefab key, or "" if none is curated. */
    public static @Nonnull String description(@Nullable String prefabKey) {
        String slug = slug(prefabKey);
        if (slug.isEmpty()) {
            return "";
        }
        String desc = lookup(DESCRIPTIONS, DESCRIPTIONS_LOWER, slug);
        return desc != null ? desc : "";
    }

    /** The lang key for the prefab's display name: {@code "prefab." + slug + ".name"}, or "" for a
     *  blank key. */
    public static @Nonnull String langKey(@Nullable String prefabKey) {
        String slug = slug(prefabKey);
        // The slug keeps its case, so "Structure.Ships/ship1.json" gives "prefab.ship1.name" and
        // "Ship1" gives "prefab.Ship1.name".
        return slug.isEmpty() ? "" : "prefab." + slug + ".name";
    }

    private static @Nullable String lookup(
            @Nonnull Map<String, String> exact, @Nonnull Map<String, String> lower, @Nonnull String slug) {
        String hit = exact.get(slug);
        // Example: "CAMP" misses the exact map, and then "camp" hits the lowercase map, giving
        // "Bandit Camp".
        return hit != null ? hit : lower.get(slug.toLowerCase(Locale.ROOT));
    }

    /**
     * Normalizes a prefab key to its slug: drop everything up to the last {@code ::}, map ':' to
     * '/', turn a leading {@code Structure.} into {@code Structure/}, strip the extensions and keep
     * only the last path segment.
     */
    static @Nonnull String slug(@Nullable String prefabKey) {
        if (prefabKey == null || prefabKey.isBlank()) {
            return "";
        }
        // Backslashes are turned into slashes first so that Windows-style paths split on the same
        // separator below.
        String k = prefabKey.trim().replace('\\', '/');
        // qualified ids like Pack::Path: keep only the part after the last "::".
        int qual = k.lastIndexOf("::");
        if (qual >= 0) {
            // Example: "Pack::Structure.Ships/ship1.prefab.json" becomes
            // "Structure.Ships/ship1.prefab.json", then "Structure/Ships/ship1.prefab.json", then
            // "Structure/Ships/ship1", and finally slug "ship1", which is named "Ship 1".
            k = k.substring(qual + 2);
        }
        // A single-colon id such as "ns:ship1" is treated as a folder and reduces to "ship1".
        k = k.replace(':', '/');
        // treat a leading "Structure." (any case) as the "Structure/" folder
        if (k.regionMatches(true, 0, "Structure.", 0, "Structure.".length())) {
            // Without this, a key with no slash such as "Structure.ship1" would stay whole as the
            // slug and would miss the table.
            k = "Structure/" + k.substring("Structure.".length());
        }
        k = stripSuffix(k);
        int slash = k.lastIndexOf('/');
        if (slash >= 0) {
            k = k.substring(slash + 1);
        }
        return k;
    }

    private static @Nonnull String stripSuffix(@Nonnull String k) {
        String lower = k.toLowerCase(Locale.ROOT);
        // The order matters: ".prefab.json" is tried before ".json", so "x.prefab.json" becomes
        // "x". Only one suffix is removed, it is found case-insensitively, and the original case
        // is kept.
        for (String suffix : new String[] {".prefab.json", ".prefab", ".json"}) {
            if (lower.endsWith(suffix)) {
                return k.substring(0, k.length() - suffix.length());
            }
        }
        return k;
    }

    /**
     * Fallback name from the slug: take the part after the last '.', split it on '_' and
     * title-case each word (all-digit words stay as they are).
     */
    private static @Nonnull String titleCaseFromSlug(@Nonnull String slug) {
        int dot = slug.lastIndexOf('.');
        // Example: slug "pack.dead_monster3" uses "dead_monster3", which gives "Dead Monster3",
        // because digits joined to a word are not split off.
        String base = dot >= 0 ? slug.substring(dot + 1) : slug;
        if (base.isBlank()) {
            // A slug ending in '.' has a blank base and is returned as is.
            return slug;
        }
        StringBuilder out = new StringBuilder();
        for (String part : base.split("_")) {
            if (part.isBlank()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            // An all-digit word is copied unchanged, so "ship_2" gives "Ship 2".
            if (part.matches("\\d+")) {
                out.append(part);
            } else {
                out.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) {
                    // Letters after the first are lowercased, so "AIR_SHIP" gives "Air Ship".
                    out.append(part.substring(1).toLowerCase(Locale.ROOT));
                }
            }
        }
        // A base made only of underscores, such as "__", produces no words and comes back
        // unchanged.
        return out.length() > 0 ? out.toString() : base;
    }

    /** A lowercase-keyed copy of {@code map}, first entry winning on a (case-only) collision so the
     *  resolution is deterministic. */
    private static @Nonnull Map<String, String> lowerKeys(@Nonnull Map<String, String> map) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // putIfAbsent keeps one value per lowercase key. No two names in the curated table
            // differ only in case, so every entry survives.
            out.putIfAbsent(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        // Map.copyOf makes the result immutable and rejects null keys and values.
        return Map.copyOf(out);
    }

    /** Curated display names, keyed by slug. */
    private static Map<String, String> buildNames() {
        // Keys must be slugs as slug() produces them: no folder and no extension. Several aliases
        // map to the same name, and "boss_island_" includes its trailing underscore.
        Map<String, String> map = new LinkedHashMap<>();
        // Forts
        map.put("Camp", "Bandit Camp");
        map.put("Big_Tower_Goblin", "Big Goblin Tower");
        map.put("bbbtower", "Big Goblin Tower");
        map.put("kweebec_guard", "Guard Camp");
        map.put("kweebec_guard_camp2", "Guard Camp 2");
        // Villages / towers / boss
        map.put("boss_island_", "Boss Island");
        map.put("goblin_base", "Goblin Base");
        map.put("plains_tavern", "Plains Tavern");
        map.put("magic_tower_plains", "Magic Tower");
        map.put("frozen_tower", "Frozen Tower");
        map.put("cinder_tower", "Cinder Tower");
        map.put("ice_boss", "Ice Boss Arena");
        // IDAS magic towers
        map.put("idas_wizard_tower_purple", "IDAS Wizard Tower (Purple)");
        map.put("idas_wizard_tower_red", "IDAS Wizard Tower (Red)");
        map.put("idas_wizard_tower_yellow", "IDAS Wizard Tower (Yellow)");
        // Structures
        map.put("waterwell", "Water Well");
        map.put("windmill", "Windmill");
        map.put("jungle_ruin1", "Jungle Ruin");
        map.put("plains_ruin1", "Plains Ruin");
        // Ships
        map.put("ruin_ship1", "Ruin Ship 1");
        map.put("ruin_ship2", "Ruin Ship 2");
        map.put("ship1", "Ship 1");
        map.put("ship2", "Ship 2");
        // Beings
        map.put("dead_monster", "Dead Monster");
        map.put("dead_monster2", "Dead Monster 2");
        map.put("dead_monster3", "Dead Monster 3");
        // Trees
        map.put("Big_Tree", "Big Tree");
        map.put("plains_bigTree", "Big Tree");
        // Spectaculars
        map.put("AirShip", "Air Ship");
        map.put("AirShip1", "Air Ship");
        map.put("spawnerAirShip", "Air Ship");
        map.put("spawnerAirShip1", "Air Ship");
        map.put("Stonehenge", "Stonehenge");
        map.put("stonge", "Stonehenge");
        // Mines
        map.put("Mineshaft", "Mineshaft");
        map.put("big_miner", "Big Miner");
        // Islands
        map.put("islandbig1", "Big Island");
        map.put("islandsmall", "Small Island");
        // Vanilla structures
        map.put("feran_desert", "Feran Desert Camp");
        map.put("feran_desert_big", "Feran Desert Fort");
        map.put("angel_statue", "Angel Statue");
        map.put("tavern_house", "Tavern House");
        map.put("skorupa", "Skorupa Shell");
        return Map.copyOf(map);
    }

    /** Curated one-line descriptions, keyed by slug; currently none. */
    private static Map<String, String> buildDescriptions() {
        Map<String, String> map = new LinkedHashMap<>();
        // The map is empty as built, so description returns "" for every key.
        return Map.copyOf(map);
    }
}
