/*
 * Turns structure-rule JSON files into immutable rules and answers per-rule placement questions
 * during generation. parse accepts either an array of rule objects or a single rule object. Each
 * object goes through parseObject behind a guard that logs and skips bad entries, and its
 * SpawnRules are built from that same object. The compact constructor copies every collection and
 * rejects a rule with no prefabs. During placement, callers use the biome and zone matchers,
 * pickPrefab and chooseRotation with their own random generator.
 */
package com.jalrator.structurev2.rules;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.jalrator.structurev2.compat.GrandOrbisSites;
import com.jalrator.structurev2.config.JsonFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One entry from a structure-rule file.
 *
 * Multiple prefabs, optional weights, a pattern, biome/zone masks and spawn rules.
 */
public record StructureRule(
        /** Canonical entry id. */
        @Nonnull String id,
        /** Admin display name. */
        @Nonnull String adminName,
        /** One or more prefab keys. */
        @Nonnull List<String> prefabKeys,
        /** Optional per-prefab weights; empty is uniform. */
        @Nonnull List<Double> prefabWeights,
        /** Placement pattern. */
        @Nonnull JsonElement pattern,
        /** Allowed biome ids. */
        @Nonnull Set<String> biomeMask,
        /** Allowed worldgen zone ids. */
        @Nonnull Set<String> zoneMask,
        /** Extra Y offset. */
        int surfaceOffset,
        /** Optional per-prefab extent hints. */
        @Nonnull Map<String, Integer> prefabExtentHints,
        /** Optional mask; null when absent. */
        @Nullable JsonElement mask,
        /** File that contributed the rule. */
        @Nonnull String sourceName,
        /** Per-rule spawn and terrain limits. */
        @Nonnull SpawnRules rules
) {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Copies the collections so the rule does not see later changes to the caller's lists.
     * List.copyOf throws NullPointerException for a null list or a null element. The empty-prefab
     * IllegalArgumentException is caught by parseObjectSafe, which skips that entry.
     */
    public StructureRule {
        // A blank or missing admin name falls back to the id; the id itself is not canonicalised
        // here, only in parseObject.
        adminName = adminName == null || adminName.isBlank() ? id : adminName.trim();
        prefabKeys = List.copyOf(prefabKeys);
        prefabWeights = List.copyOf(prefabWeights);
        biomeMask = biomeMask == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(biomeMask));
        zoneMask = zoneMask == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(zoneMask));
        prefabExtentHints = prefabExtentHints == null ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(prefabExtentHints));
        sourceName = sourceName == null ? "" : sourceName;
        if (prefabKeys.isEmpty())
            throw new IllegalArgumentException("Rule " + id + " has no prefabs");
    }

    /** Deep copy of the pattern. */
    @Nonnull
    public JsonElement patternCopy() { return pattern.deepCopy(); }

    /** Optional extent hint for one prefab; zero means unknown. */
    public int extentHintFor(@Nonnull String prefabKey) {
        // Looks up the exact key spelling used in the rule, not the canonical prefab key.
        return prefabExtentHints.getOrDefault(prefabKey, 0);
    }

    public boolean matchesBiome(@Nullable String biomeName) {
        // Any name GrandOrbisSites.isReserved reports is refused before the mask is checked,
        // whatever the mask lists.
        if (GrandOrbisSites.isReserved(biomeName)) return false;
        return BiomeMasks.matchesAny(biomeMask, biomeName);
    }

    public boolean matchesZone(@Nullable String zoneName) {
        return BiomeMasks.matchesAny(zoneMask, zoneName);
    }

    @Nonnull
    public String pickPrefab(@Nonnull RandomGenerator random) {
        // A single prefab or an empty weight list always returns the first key, with no random
        // draw.
        if (prefabKeys.size() == 1 || prefabWeights.isEmpty()) return prefabKeys.get(0);
        // Only the first n keys can be chosen by weight, and negative weights count as zero.
        int n = Math.min(prefabKeys.size(), prefabWeights.size());
        double total = 0.0d;
        for (int i = 0; i < n; i++) total += Math.max(0.0d, prefabWeights.get(i));
        // When all weights are zero or negative, the pick is uniform across all prefabs.
        if (total <= 0.0d) return prefabKeys.get(random.nextInt(prefabKeys.size()));
        // For example, weights [1, 3] give a total of 4; a draw of 0.5 makes the roll 2.0, which
        // passes the first bound of 1.0 and stops at 4.0, so the second prefab is chosen; it wins
        // three times in four.
        double roll = random.nextDouble() * total;
        double acc = 0.0d;
        for (int i = 0; i < n; i++) {
            acc += Math.max(0.0d, prefabWeights.get(i));
            if (roll <= acc) return prefabKeys.get(i);
        }
        // Reached only if floating-point rounding leaves the roll above the final running sum.
        return prefabKeys.get(n - 1);
    }

    /** Picks a rotation allowed by the pattern, or any rotation. */
    @Nonnull
    public static PrefabRotation chooseRotation(@Nullable PrefabPatternGenerator pattern,
                                                @Nonnull RandomGenerator random) {
        // Uses the rotations the pattern allows; a null pattern or an empty rotation array falls
        // back to a uniform choice from all PrefabRotation values.
        if (pattern != null) {
            PrefabRotation[] rotations = pattern.getRotations();
            if (rotations != null && rotations.length > 0)
                return rotations[random.nextInt(rotations.length)];
        }
        PrefabRotation[] all = PrefabRotation.VALUES;
        return all[random.nextInt(all.length)];
    }

    /** Parses a JSON array file or a single-object rule file. */
    @Nonnull
    public static List<StructureRule> parse(@Nonnull JsonElement fileRoot, @Nonnull String sourceName) {
        // Only the last path segment becomes the fallback Id, with both / and \ treated as
        // separators.
        String fileName = lastSegment(sourceName);
        List<StructureRule> out = new ArrayList<>();
        if (fileRoot.isJsonArray()) {
            JsonArray entries = fileRoot.getAsJsonArray();
            for (int i = 0; i < entries.size(); i++) {
                JsonElement el = entries.get(i);
                if (el == null || !el.isJsonObject()) continue;
                // Entries in an array file fall back to the file name without its extension and
                // their 1-based position as their Id, e.g. "rules_2"; non-object elements are
                // skipped.
                StructureRule rule = parseObjectSafe(stripExtension(fileName) + "_" + (i + 1),
                        el.getAsJsonObject(), sourceName);
                if (rule != null) out.add(rule);
            }
        } else if (fileRoot.isJsonObject()) {
            JsonObject obj = fileRoot.getAsJsonObject();
            if (obj.has("blocks") && obj.has("version")) return List.of(); // native prefab, not a rule
            // A single-object file falls back to the file name without its extension; for example,
            // "rules/tower.json" gives "tower".
            StructureRule rule = parseObjectSafe(stripExtension(fileName), obj, sourceName);
            if (rule != null) out.add(rule);
        }
        // Any other root kind, such as a primitive or JSON null, gives an empty list; the result
        // is unmodifiable.
        return List.copyOf(out);
    }

    @Nullable
    private static StructureRule parseObjectSafe(@Nonnull String fallbackId,
                                                 @Nonnull JsonObject obj,
                                                 @Nonnull String sourceName) {
        // Catching these three types means one malformed entry is logged and skipped while the
        // rest of the file still loads.
        try {
            return parseObject(fallbackId, obj, sourceName);
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Skipping invalid rule in %s", sourceName);
            return null;
        }
    }

    @Nullable
    private static StructureRule parseObject(@Nonnull String fallbackId,
                                             @Nonnull JsonObject obj,
                                             @Nonnull String sourceName) {
        if (!obj.has("Prefab") || !obj.has("Pattern")) {
            LOGGER.atWarning().log("[StructureV2] Skipping %s - Prefab/Pattern required", sourceName);
            return null;
        }
        // The Id, or the fallback when it is absent, is canonicalised; for example, "stonge"
        // becomes "Stonehenge".
        String id = StructureIds.canonicalEntryId(JsonFields.string(obj, "Id", fallbackId));
        if (id.isEmpty()) {
            LOGGER.atWarning().log("[StructureV2] Skipping %s - empty Id", sourceName);
            return null;
        }
        String adminName = JsonFields.string(obj, "AdminName", id);
        List<String> prefabs = JsonFields.stringList(obj.get("Prefab"));
        if (prefabs.isEmpty()) {
            LOGGER.atWarning().log("[StructureV2] Skipping %s - empty Prefab list", sourceName);
            return null;
        }
        List<Double> weights = obj.has("Weight") ? JsonFields.doubleList(obj.get("Weight")) : List.of();
        // Weights must pair one to one with prefabs; for example, three prefabs with two weights
        // drop the weights, after which pickPrefab always returns the first prefab.
        if (!weights.isEmpty() && weights.size() != prefabs.size()) {
            LOGGER.atWarning().log("[StructureV2] Weight size mismatch for %s (%s vs %s) - ignoring weights",
                    id, weights.size(), prefabs.size());
            weights = List.of();
        }
        JsonElement pattern = obj.get("Pattern");
        // A top-level Mask wins; otherwise a Mask nested in the Pattern object is used, and null
        // means there is none.
        JsonElement mask = obj.has("Mask") ? obj.get("Mask") : null;
        if (mask == null && pattern.isJsonObject()) {
            JsonObject patternObj = pattern.getAsJsonObject();
            if (patternObj.has("Mask")) mask = patternObj.get("Mask");
        }
        // Pattern and mask are deep-copied, so the rule shares no mutable JSON with the parsed
        // file tree.
        return new StructureRule(id, adminName, prefabs, weights, pattern.deepCopy(),
                JsonFields.stringSet(obj.get("BiomeMask"), false),
                JsonFields.stringSet(obj.get("ZoneMask"), false),
                JsonFields.integer(obj, "SurfaceOffset", 0),
                parseExtentHints(obj.get("PrefabExtentHint"), prefabs),
                mask == null ? null : mask.deepCopy(),
                sourceName, SpawnRules.fromJson(obj, SpawnRules.DEFAULTS));
    }

    @Nonnull
    private static Map<String, Integer> parseExtentHints(@Nullable JsonElement el,
                                                         @Nonnull List<String> prefabs) {
        if (el == null || el.isJsonNull()) return Map.of();
        Map<String, Integer> out = new LinkedHashMap<>();
        // A single number applies to every prefab; for example, 12 gives each key a hint of 12.
        if (el.isJsonPrimitive()) {
            Double d = JsonFields.asDouble(el);
            // Fractions are truncated, so 7.9 becomes 7; zero, negative or unreadable values are
            // dropped, and extentHintFor then reports 0.
            int hint = d == null ? 0 : Math.max(0, d.intValue());
            if (hint > 0) for (String prefab : prefabs) out.put(prefab, hint);
            return out;
        }
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            // Array hints pair with prefabs by position; extra entries on either side are ignored.
            for (int i = 0; i < Math.min(arr.size(), prefabs.size()); i++) {
                Double d = JsonFields.asDouble(arr.get(i));
                int hint = d == null ? 0 : Math.max(0, d.intValue());
                if (hint > 0) out.put(prefabs.get(i), hint);
            }
            return out;
        }
        if (el.isJsonObject()) {
            // Object keys are stored as written, so they must match the Prefab spelling for
            // extentHintFor to find them.
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                Double d = JsonFields.asDouble(e.getValue());
                int hint = d == null ? 0 : Math.max(0, d.intValue());
                if (hint > 0) out.put(e.getKey(), hint);
            }
        }
        return out;
    }

    @Nonnull
    private static String lastSegment(@Nonnull String path) {
        // Backslashes are normalised first, so "a\b/c.json" gives "c.json".
        String s = path.replace('\\', '/');
        int slash = s.lastIndexOf('/');
        return slash >= 0 ? s.substring(slash + 1) : s;
    }

    @Nonnull
    private static String stripExtension(@Nonnull String name) {
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 leaves a name whose only dot is its first character, such as ".json",
        // whole; "tower.v2.json" becomes "tower.v2".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
