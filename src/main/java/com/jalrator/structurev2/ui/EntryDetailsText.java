/*
 * Turns a `StructureRule` and the current `StructureSettings` into display strings for the admin
 * entry-details card: list and dropdown labels, a search predicate, property rows, an asset
 * summary and a preview title. `properties` reads the effective spawn rules from the settings and
 * adds a description of the live override, while `assetInfo` reads only the rule's own asset
 * rules. Both call `PrefabDisplayNames` for plain names and descriptions. The methods keep no
 * state, so call order does not matter.
 */
package com.jalrator.structurev2.ui;

import com.jalrator.structurev2.config.StructureRuleOverride;
import com.jalrator.structurev2.config.StructureSettings;
import com.jalrator.structurev2.rules.PrefabDisplayNames;
import com.jalrator.structurev2.rules.SpawnRules;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.support.CompanionGate;
import com.jalrator.structurev2.ui.core.UiFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Pure formatting for the entry-details card: the dropdown/list labels, the property rows, the asset
 * summary, and the preview caption. No UI state — every method derives its text from the rule and a
 * {@link StructureSettings} snapshot.
 */
final class EntryDetailsText {

    /** Fallback minimum distance used when a rule doesn't set its own {@code minDistanceFromOtherStructures}. */
    private static final int OTHER_DISTANCE_FLOOR = 64;

    /**
     * Static helpers only; never instantiated.
     */
    private EntryDetailsText() {}

    /** A single labelled fact (key + already-composed value) for the entry-details panel. */
    record Prop(@Nonnull String key, @Nonnull String value) {}

    /** The human label for a rule: id plus a pretty name, or a variant count for multi-prefab rules. */
    @Nonnull
    static String label(@Nonnull StructureRule rule) {
        // Assumes at least one prefab key, since both branches read index 0.
        int n = rule.prefabKeys().size();
        if (n > 1) {
            // A variant rule: show the shared base name (the first prefab's plain name without its trailing
            // number, unless the rule has an explicit admin name) and the variant count.
            String base = rule.adminName().equals(rule.id())
                    ? PrefabDisplayNames.plain(rule.prefabKeys().get(0)).replaceAll("\\s*\\d+$", "").trim()
                    : rule.adminName();
            // A trailing number is stripped from the first prefab's name. Id "towers" with three
            // prefabs, the first named "Stone Tower 01", gives "towers  ·  Stone Tower ×3"; if the
            // stripped name is blank, "variants" is used instead.
            return rule.id() + "  ·  " + (base.isBlank() ? "variants" : base)
                    + " ×" + n;
        }
        // A single prefab shows its plain name only when that name is non-blank and differs from
        // the id, ignoring case.
        String pretty = PrefabDisplayNames.plain(rule.prefabKeys().get(0));
        if (!pretty.isBlank() && !pretty.equalsIgnoreCase(rule.id())) {
            return rule.id() + "  ·  " + pretty;
        }
        // Otherwise falls back to the admin name, omitted when it just repeats the id.
        return rule.adminName().equals(rule.id()) ? rule.id() : rule.id() + "  ·  " + rule.adminName();
    }

    /** Short dropdown label — id + admin name, with an OFF marker when disabled. */
    @Nonnull
    static String dropdownLabel(@Nonnull StructureRule rule, boolean enabled) {
        // Uses an em dash where `label` uses a middle dot.
        String base = rule.adminName().equals(rule.id()) ? rule.id() : rule.id() + " — " + rule.adminName();
        return enabled ? base : base + "  · OFF";
    }

    /** Whether {@code rule} matches the search {@code query} — empty matches all; matches id, names, or any prefab key. */
    static boolean matchesSearch(@Nonnull StructureRule rule, @Nonnull String query) {
        // An empty query shows every rule.
        if (query.isEmpty()) return true;
        if (UiFormat.containsQuery(rule.id(), query)) return true;
        if (UiFormat.containsQuery(rule.adminName(), query)) return true;
        if (UiFormat.containsQuery(rule.sourceName(), query)) return true;
        // Each prefab is tested both by its raw key and by its plain display name.
        for (String key : rule.prefabKeys()) {
            if (UiFormat.containsQuery(key, query)) return true;
            if (UiFormat.containsQuery(PrefabDisplayNames.plain(key), query)) return true;
        }
        return false;
    }

    /**
     * Resolves the «distance from other structures» value: explicit rule value wins, otherwise
     * {@code max(minDistanceBetweenStructures/4, 64)}.
     */
    static int effectiveDistanceFromOthers(@Nonnull SpawnRules rules) {
        // Any positive explicit value wins; zero or a negative value falls back to the derived
        // one.
        if (rules.minDistanceFromOtherStructures() > 0) return rules.minDistanceFromOtherStructures();
        // Integer division: 400 gives max(100, 64) = 100, while 200 gives max(50, 64) = 64.
        return Math.max(rules.minDistanceBetweenStructures() / 4, OTHER_DISTANCE_FLOOR);
    }

    /**
     * Builds the entry-details property rows from the rule and its effective spawn rules.
     */
    @Nonnull
    static List<Prop> properties(@Nonnull StructureRule rule,
                                 @Nonnull StructureSettings structures,
                                 @Nonnull AdminServices services) {
        // These are the effective rules after settings are applied, so the numbers below can
        // differ from `rule.rules()`.
        SpawnRules rules = structures.effectiveRules(rule);
        List<Prop> out = new ArrayList<>();
        int n = rule.prefabKeys().size();
        // The spawn command: `/sv2 spawn <id>`, with a `[:variant]` hint when there are several prefabs.
        out.add(new Prop("spawnCmd", "/sv2 spawn " + rule.id() + (n > 1 ? "[:variant]" : "")));
        // The label row is added only when the admin name differs from the id.
        if (!rule.adminName().equals(rule.id())) out.add(new Prop("label", rule.adminName()));
        // One row per prefab.
        for (int i = 0; i < n; i++) {
            String key = rule.prefabKeys().get(i);
            // Prefabs that need a missing companion are marked as such rather than as missing.
            boolean needsCompanion = CompanionGate.missingCompanion(key) || CompanionGate.missingCompanion(rule.id());
            // Resolution is checked only when no companion is missing, so those prefabs are tagged
            // for the companion rather than as missing.
            boolean resolves = !needsCompanion && services.prefabResolves(key);
            // Weight is only shown when there is an actual choice to weight.
            String weight = n > 1
                    ? "  w=" + (i < rule.prefabWeights().size() ? rule.prefabWeights().get(i) : 1.0) : "";
            // Mark whether the prefab resolves inline.
            String tag = needsCompanion ? "  [needs DungeonBosses]" : resolves ? "  [ok]" : "  [MISSING]";
            // For example, "Stone Tower  w=2.0  [ok]". When the weights list is shorter than the
            // key list, the weight shown is 1.0.
            out.add(new Prop("prefab", PrefabDisplayNames.plain(key) + weight + tag));
        }
        // An empty mask is shown as "*".
        out.add(new Prop("biomes", rule.biomeMask().isEmpty() ? "*" : String.join(", ", rule.biomeMask())));
        out.add(new Prop("zones", rule.zoneMask().isEmpty() ? "*" : String.join(", ", rule.zoneMask())));
        // Surface the live override (if any) so the admin sees what changed relative to the asset.
        StructureRuleOverride override = structures.overrideFor(rule.id());
        // An override that exists but is empty adds no row.
        if (override != null && !override.isEmpty()) {
            // Changes are described relative to the asset's own rules.
            out.add(new Prop("override", override.describeChanges(rule.rules())));
        }
        // Values are written in their raw form; only the instance limits go through `formatLimit`.
        out.add(new Prop("chance", String.valueOf(rules.spawnChance())));
        out.add(new Prop("minBetween", String.valueOf(rules.minDistanceBetweenStructures())));
        // Shows the resolved value from `effectiveDistanceFromOthers`, not the raw rule field.
        out.add(new Prop("minOther", String.valueOf(effectiveDistanceFromOthers(rules))));
        out.add(new Prop("maxBiome", UiFormat.formatLimit(rules.maxInstancesPerBiome())));
        out.add(new Prop("maxWorld", UiFormat.formatLimit(rules.maxInstancesPerWorld())));
        out.add(new Prop("terrain", String.valueOf(rules.terrainChecksEnabled())));
        out.add(new Prop("sameBiome", String.valueOf(rules.requireSameBiome())));
        out.add(new Prop("solid", String.valueOf(rules.requireSolidSupport())));
        out.add(new Prop("slope", String.valueOf(rules.maxFootprintSlope())));
        out.add(new Prop("water", String.valueOf(rules.allowWater())));
        out.add(new Prop("surfaceOffset", String.valueOf(rule.surfaceOffset())));
        out.add(new Prop("file", UiFormat.shortPath(rule.sourceName())));
        // Per-prefab notes, only for prefabs that have a description.
        for (String key : rule.prefabKeys()) {
            // Prefabs with a blank description add no note row.
            String desc = PrefabDisplayNames.description(key);
            if (!desc.isBlank()) out.add(new Prop("note", desc));
        }
        return out;
    }

    /**
     * Single-line summary of the rule's asset metadata (masks, prefabs, notes and the asset's own terrain
     * settings).
     */
    @Nonnull
    static String assetInfo(@Nonnull StructureRule rule) {
        // Uses the asset's own rules, not `effectiveRules`, so live overrides never appear in this
        // summary.
        SpawnRules r = rule.rules();
        String biomes = rule.biomeMask().isEmpty() ? "*" : String.join(", ", rule.biomeMask());
        String zones = rule.zoneMask().isEmpty() ? "*" : String.join(", ", rule.zoneMask());
        // An empty blacklist is shown as "none".
        String blacklist = r.blacklistedBlocks().isEmpty() ? "none" : String.join(", ", r.blacklistedBlocks());

        StringBuilder prefabs = new StringBuilder();
        StringBuilder notes = new StringBuilder();
        // Prefab names are joined with commas and notes with " | ". The notes part is left out
        // entirely when no prefab has a description.
        for (String key : rule.prefabKeys()) {
            if (prefabs.length() > 0) prefabs.append(", ");
            prefabs.append(PrefabDisplayNames.plain(key));
            String desc = PrefabDisplayNames.description(key);
            if (!desc.isBlank()) {
                if (notes.length() > 0) notes.append(" | ");
                notes.append(desc);
            }
        }
        return "Asset: biomes=" + biomes + "  zones=" + zones
                + "  surfaceOffset=" + rule.surfaceOffset()
                + "  prefabs=" + prefabs + (notes.length() == 0 ? "" : "  notes=" + notes)
                + "  terrainChecks=" + r.terrainChecksEnabled()
                + "  requireSameBiome=" + r.requireSameBiome()
                + "  requireSolidSupport=" + r.requireSolidSupport()
                + "  maxSlope=" + r.maxFootprintSlope()
                + "  allowWater=" + r.allowWater()
                + "  blacklistedBlocks=" + blacklist;
    }

    /** Preview-card title — the upper-cased plain name of the prefab. */
    @Nonnull
    static String previewTitle(@Nonnull String prefabKey) {
        // Upper-cased with `Locale.ROOT`, so the title does not depend on the server's default
        // locale.
        return PrefabDisplayNames.plain(prefabKey).toUpperCase(Locale.ROOT);
    }
}
