/*
 * Decides from a prefab key or rule id alone whether it names one of the boss prefabs that come
 * from a companion mod. It then asks the plugin's provider registry whether anything currently
 * owns that key. requiresDungeonBosses is a pure name test, and the missingCompanion overloads add
 * the live provider check for a single key or a whole rule. skipReason supplies the fixed text for
 * rules that are skipped for this reason.
 */
package com.jalrator.structurev2.support;

import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.rules.StructureRule;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Detects rules that reference the DungeonBosses companion mod and reports when that mod
 * provides no owner for the referenced prefab.
 */
public final class CompanionGate {

    private CompanionGate() {
    }

    public static boolean requiresDungeonBosses(@Nullable String prefabKeyOrId) {
        if (prefabKeyOrId == null || prefabKeyOrId.isBlank()) {
            return false;
        }
        // Trimming, lowercasing with Locale.ROOT and turning backslashes into slashes lets paths
        // written in either separator style match the same names.
        String normalized = prefabKeyOrId.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
        if ("boss_island".equals(normalized)
                || "island_boss_island_b".equals(normalized)
                || "ice_boss".equals(normalized)
                || "cinder_tower".equals(normalized)
                || "ironhorn_boss".equals(normalized)
                || normalized.contains("boss_island")) {
            return true;
        }
        // The stem is the part after the last slash, then after the last dot. For example,
        // "Prefabs/Boss/Cinder_Tower_B" gives "cinder_tower_b", which matches the "cinder_"
        // prefix, and "pack.ironhorn_camp" gives "ironhorn_camp".
        String stem = normalized;
        int slash = stem.lastIndexOf('/');
        if (slash >= 0) {
            stem = stem.substring(slash + 1);
        }
        int dot = stem.lastIndexOf('.');
        if (dot >= 0) {
            stem = stem.substring(dot + 1);
        }
        return "ice_boss".equals(stem)
                || "cinder_tower".equals(stem)
                || "cinder".equals(stem)
                || stem.startsWith("cinder_")
                || stem.startsWith("ironhorn");
    }

    /** True when a boss-owned prefab key/id is referenced but no provider owns it. */
    public static boolean missingCompanion(@Nullable String prefabKeyOrId) {
        if (!requiresDungeonBosses(prefabKeyOrId)) {
            return false;
        }
        StructureV2Plugin plugin = StructureV2Plugin.get();
        // A missing plugin counts as a missing provider. The owner lookup gets the argument
        // exactly as passed in, not the normalized form.
        return plugin == null || plugin.providers().owner(prefabKeyOrId) == null;
    }

    /** True when the rule directly owns or references a boss prefab with no live provider. */
    public static boolean missingCompanion(@Nonnull StructureRule rule) {
        // The rule's own id is checked first, then each prefab key, and the first match is enough.
        if (missingCompanion(rule.id())) {
            return true;
        }
        for (String key : rule.prefabKeys()) {
            if (missingCompanion(key)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    public static String skipReason() {
        return "Needs examplegroup:DungeonBosses (enable companion mod)";
    }
}
