/*
 * Holds the structure-generation settings as an immutable record and turns them into the rules
 * each structure entry runs with. Every instance passes through the compact constructor, which
 * clamps and normalizes the values. That includes those built by createDefault, by the
 * with-methods and by fromJson. Lookup goes from overrideFor to effectiveRules, which lays a
 * stored override over the entry's own asset rules. fromJson starts from createDefault and
 * replaces only the keys present, while writeInto writes every field back, so a saved file reloads
 * to the same settings.
 */
package com.jalrator.structurev2.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrator.structurev2.rules.SpawnRules;
import com.jalrator.structurev2.rules.StructureIds;
import com.jalrator.structurev2.rules.StructureRule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure settings: the default rule template plus sparse per-entry overrides
 * ({@link StructureRuleOverride}). Values are clamped on construction and the override map
 * is stored as an unmodifiable copy.
 */
public record StructureSettings(boolean worldgenEnabled,
                                int ambientFaunaSoftCap,
                                int lazyBossIslandMaterializeRadius,
                                @Nonnull SpawnRules defaults,
                                @Nonnull Map<String, StructureRuleOverride> overrides,
                                boolean lootrChests,
                                boolean safetyMode) {

    /**
     * Used by createDefault and as the fromJson fallback for a missing key; the constructor only
     * floors it at zero.
     */
    public static final int DEFAULT_AMBIENT_FAUNA_SOFT_CAP = 12;
    /**
     * Above MIN_LAZY_MATERIALIZE_RADIUS, so it passes the constructor's clamp unchanged.
     */
    public static final int DEFAULT_LAZY_MATERIALIZE_RADIUS = 256;
    /**
     * The constructor raises any smaller radius to this, including negatives from JSON or the
     * with-method. For example, 5 becomes 16 and 300 stays 300.
     */
    public static final int MIN_LAZY_MATERIALIZE_RADIUS = 16;
    public static final boolean DEFAULT_LOOTR_CHESTS = true;

    /** The default rule template used when no defaults are given. */
    public static final SpawnRules DEFAULT_TEMPLATE = SpawnRules.DEFAULTS;

    /**
     * A compact constructor reassigns its parameters before the fields are set, so every instance
     * carries clamped values. For example, an ambientFaunaSoftCap of -3 is stored as 0.
     */
    public StructureSettings {
        ambientFaunaSoftCap = Math.max(0, ambientFaunaSoftCap);
        lazyBossIslandMaterializeRadius = Math.max(MIN_LAZY_MATERIALIZE_RADIUS, lazyBossIslandMaterializeRadius);
        // A null defaults falls back to the template, so the @Nonnull component holds even when a
        // caller passes null.
        defaults = defaults == null ? DEFAULT_TEMPLATE : defaults;
        // Copying into a LinkedHashMap keeps the caller's key order for the JSON output and
        // detaches the record from later changes to the caller's map. Null and empty maps both
        // become the shared empty Map.of().
        overrides = overrides == null || overrides.isEmpty()
            ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(overrides));
    }

    /** First-run settings: default template, factory tuning ({@link #factoryOverrides()}). */
    @Nonnull
    public static StructureSettings createDefault() {
        // First-run settings have worldgen enabled and safetyMode switched on.
        return new StructureSettings(true, DEFAULT_AMBIENT_FAUNA_SOFT_CAP,
                DEFAULT_LAZY_MATERIALIZE_RADIUS, DEFAULT_TEMPLATE, factoryOverrides(),
                DEFAULT_LOOTR_CHESTS, true);
    }

    /** Factory per-structure tuning; structures mapped to {@link StructureRuleOverride#OFF} are disabled. */
    @Nonnull
    public static Map<String, StructureRuleOverride> factoryOverrides() {
        // Each entry chains with-calls off EMPTY, setting only the fields listed for it; fields
        // not named keep EMPTY's values.
        StructureRuleOverride e = StructureRuleOverride.EMPTY;
        Map<String, StructureRuleOverride> m = new LinkedHashMap<>();
        m.put("boss_island", e.withSpawnChance(0.35).withMinDistanceBetweenStructures(1200)
                .withMaxInstancesPerBiome(2).withMaxInstancesPerWorld(20));
        m.put("ice_boss", e.withSpawnChance(0.28).withMinDistanceBetweenStructures(900)
                .withMinDistanceFromOtherStructures(180)
                .withMaxInstancesPerBiome(2).withMaxInstancesPerWorld(12));
        m.put("cinder_tower", e.withSpawnChance(0.26).withMinDistanceBetweenStructures(900)
                .withMinDistanceFromOtherStructures(180)
                .withMaxInstancesPerBiome(2).withMaxInstancesPerWorld(12));
        m.put("frozen_tower", e.withSpawnChance(0.30).withMinDistanceBetweenStructures(1400)
                .withMaxInstancesPerBiome(1).withMaxInstancesPerWorld(14));
        m.put("goblin_base", e.withSpawnChance(0.85).withMinDistanceBetweenStructures(450));
        // Entries mapped to OFF are the ones disabled by default; the rest only retune spawn
        // chance, spacing or instance caps.
        m.put("flying_islands", StructureRuleOverride.OFF);
        m.put("island_angel_statue", StructureRuleOverride.OFF);
        m.put("mineshaft", e.withSpawnChance(0.40));
        m.put("big_miner", StructureRuleOverride.OFF);
        // Returned unmodifiable; the constructor still makes its own ordered copy when this is
        // passed in.
        return Collections.unmodifiableMap(m);
    }

    /**
     * The override for {@code entryId}: tried under its canonical id, then as given, then
     * against every key that names the same entry; the first match wins.
     */
    @Nullable
    public StructureRuleOverride overrideFor(@Nullable String entryId) {
        // A null or blank id finds no override, so effectiveRules then returns the asset rules
        // untouched.
        if (entryId == null || entryId.isBlank()) return null;
        // The canonical key is tried first because withOverride and fromJson store keys in
        // canonical form. The raw id catches keys stored through withOverrides without re-keying.
        StructureRuleOverride direct = overrides.get(StructureIds.canonicalEntryId(entryId));
        if (direct != null) return direct;
        direct = overrides.get(entryId);
        if (direct != null) return direct;
        // Linear fallback scan over all keys. When several keys name the same entry, map insertion
        // order decides which one wins.
        for (Map.Entry<String, StructureRuleOverride> e : overrides.entrySet()) {
            if (StructureIds.sameEntry(e.getKey(), entryId)) return e.getValue();
        }
        return null;
    }

    /** The rules an entry runs with: the asset rules with its override applied, if any. */
    @Nonnull
    public SpawnRules effectiveRules(@Nonnull String entryId, @Nonnull SpawnRules assetRules) {
        StructureRuleOverride o = overrideFor(entryId);
        // An empty override counts as none, so the asset rules are returned as-is without calling
        // apply.
        return o == null || o.isEmpty() ? assetRules : o.apply(assetRules);
    }

    /** The rules an entry runs with: the asset rules with its override applied, if any. */
    @Nonnull
    public SpawnRules effectiveRules(@Nonnull StructureRule rule) {
        // Delegates with the rule's own id and asset rules.
        return effectiveRules(rule.id(), rule.rules());
    }

    // ------------------------------------------------------------------------------
    // Immutable mutators
    // ------------------------------------------------------------------------------

    @Nonnull
    public StructureSettings withOverride(@Nonnull String entryId, @Nonnull StructureRuleOverride override) {
        // Canonicalizing first makes the stored key the one overrideFor tries first.
        String id = StructureIds.canonicalEntryId(entryId);
        Map<String, StructureRuleOverride> map = new LinkedHashMap<>(overrides);
        // Drop the legacy key and any non-canonical form of this id before storing.
        map.remove("island_boss_island_b");
        // Removing the raw form when it differs ensures the map never holds both a raw and a
        // canonical key for the same entry.
        if (!id.equals(entryId)) map.remove(entryId);
        // Storing an empty override deletes the key instead, so passing EMPTY resets an entry to
        // its asset rules.
        if (override.isEmpty()) {
            map.remove(id);
        } else {
            map.put(id, override);
        }
        return new StructureSettings(worldgenEnabled, ambientFaunaSoftCap,
                lazyBossIslandMaterializeRadius, defaults, map, lootrChests, safetyMode);
    }

    /**
     * The map goes through the constructor's copy but its keys are not canonicalized, so
     * overrideFor can only reach them through the raw-id or sameEntry paths.
     */
    @Nonnull
    public StructureSettings withOverrides(@Nonnull Map<String, StructureRuleOverride> value) {
        return new StructureSettings(worldgenEnabled, ambientFaunaSoftCap,
                lazyBossIslandMaterializeRadius, defaults, value, lootrChests, safetyMode);
    }

    /** Resets the defaults to the template and replaces all overrides with {@link #factoryOverrides()}. */
    @Nonnull
    public StructureSettings withFactoryOverrides() {
        // Only defaults and overrides are reset; the toggles and numeric tuning stay as they are.
        return new StructureSettings(worldgenEnabled, ambientFaunaSoftCap,
                lazyBossIslandMaterializeRadius, DEFAULT_TEMPLATE, factoryOverrides(), lootrChests, safetyMode);
    }

    /**
     * Every with-method rebuilds through the constructor, so clamping applies again to the whole
     * record.
     */
    @Nonnull
    public StructureSettings withWorldgenEnabled(boolean value) {
        return new StructureSettings(value, ambientFaunaSoftCap,
                lazyBossIslandMaterializeRadius, defaults, overrides, lootrChests, safetyMode);
    }

    @Nonnull
    public StructureSettings withAmbientFaunaSoftCap(int value) {
        return new StructureSettings(worldgenEnabled, value,
                lazyBossIslandMaterializeRadius, defaults, overrides, lootrChests, safetyMode);
    }

    /**
     * For example, withLazyBossIslandMaterializeRadius(0) yields a radius of 16 after the clamp.
     */
    @Nonnull
    public StructureSettings withLazyBossIslandMaterializeRadius(int value) {
        return new StructureSettings(worldgenEnabled, ambientFaunaSoftCap,
                value, defaults, overrides, lootrChests, safetyMode);
    }

    @Nonnull
    public StructureSettings withLootrChests(boolean value) {
        return new StructureSettings(worldgenEnabled, ambientFaunaSoftCap,
                lazyBossIslandMaterializeRadius, defaults, overrides, value, safetyMode);
    }

    @Nonnull
    public StructureSettings withSafetyMode(boolean value) {
        return new StructureSettings(worldgenEnabled, ambientFaunaSoftCap,
                lazyBossIslandMaterializeRadius, defaults, overrides, lootrChests, value);
    }

    @Nonnull
    public StructureSettings withDefaults(@Nonnull SpawnRules value) {
        return new StructureSettings(worldgenEnabled, ambientFaunaSoftCap,
                lazyBossIslandMaterializeRadius, value, overrides, lootrChests, safetyMode);
    }

    // ------------------------------- JSON codec -------------------------------

    @Nonnull
    public static StructureSettings fromJson(@Nullable JsonObject o) {
        // Starting from createDefault means any missing key takes its first-run value, including
        // safetyMode true and the factory overrides.
        StructureSettings base = createDefault();
        if (o == null) return base;
        JsonObject defaultsObj = JsonFields.objectOrNull(o, "defaults");
        // If the "overrides" key is absent, the factory overrides are kept. If it is present, even
        // as an empty object, it replaces them completely, so {} means no overrides at all.
        Map<String, StructureRuleOverride> overrides = base.overrides;
        JsonObject overridesObj = JsonFields.objectOrNull(o, "overrides");
        if (overridesObj != null) {
            Map<String, StructureRuleOverride> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : overridesObj.entrySet()) {
                // Values that are not JSON objects, such as nulls, primitives or arrays, are
                // skipped without error.
                if (e.getValue() == null || !e.getValue().isJsonObject()) continue;
                // If two JSON keys canonicalize to the same id, the later one wins, because put
                // overwrites the earlier entry.
                StructureRuleOverride ov = StructureRuleOverride.fromJson(e.getValue().getAsJsonObject());
                // Re-key to the canonical id.
                map.put(StructureIds.canonicalEntryId(e.getKey()), ov);
            }
            overrides = map;
        }
        // Every value read here still passes through the constructor, so out-of-range numbers in
        // the file are clamped.
        return new StructureSettings(
                JsonFields.bool(o, "worldgenEnabled", base.worldgenEnabled),
                JsonFields.integer(o, "ambientFaunaSoftCap", base.ambientFaunaSoftCap),
                JsonFields.integer(o, "lazyBossIslandMaterializeRadius", base.lazyBossIslandMaterializeRadius),
                defaultsObj != null ? defaultsFromJson(defaultsObj) : base.defaults,
                overrides,
                JsonFields.bool(o, "lootrChests", base.lootrChests),
                JsonFields.bool(o, "safetyMode", base.safetyMode));
    }

    @Nonnull
    private static SpawnRules defaultsFromJson(@Nonnull JsonObject o) {
        // The builder starts from the template, so fields not read below keep their template
        // values.
        SpawnRules.Builder b = DEFAULT_TEMPLATE.toBuilder();
        // Absent fields fall back to the disabled values.
        b.spawnChance = JsonFields.dbl(o, "spawnChance", 1.0);
        // Each field read here has an explicit fallback rather than the template value. For
        // example, {"spawnChance":0.5} yields a chance of 0.5 with every distance and limit set to
        // 0.
        b.minDistanceBetweenStructures = JsonFields.integer(o, "minDistanceBetweenStructures", 0);
        b.minDistanceFromOtherStructures = JsonFields.integer(o, "minDistanceFromOtherStructures", 0);
        b.ignoreDistanceFromOtherStructures = JsonFields.bool(o, "ignoreDistanceFromOtherStructures", false);
        b.maxInstancesPerBiome = JsonFields.integer(o, "maxInstancesPerBiome", 0);
        b.maxInstancesPerWorld = JsonFields.integer(o, "maxInstancesPerWorld", 0);
        return b.build();
    }

    /** A new object with every field written out. */
    @Nonnull
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // toJson delegates to writeInto, so both produce the same layout.
        writeInto(o);
        return o;
    }

    /**
     * Properties with the same names already in target are replaced; any other properties in
     * target are left in place.
     */
    public void writeInto(@Nonnull JsonObject target) {
        target.addProperty("worldgenEnabled", worldgenEnabled);
        target.addProperty("lazyBossIslandMaterializeRadius", lazyBossIslandMaterializeRadius);
        target.addProperty("ambientFaunaSoftCap", ambientFaunaSoftCap);
        target.addProperty("lootrChests", lootrChests);
        target.addProperty("safetyMode", safetyMode);
        JsonObject d = new JsonObject();
        d.addProperty("spawnChance", defaults.spawnChance());
        d.addProperty("minDistanceBetweenStructures", defaults.minDistanceBetweenStructures());
        d.addProperty("minDistanceFromOtherStructures", defaults.minDistanceFromOtherStructures());
        d.addProperty("ignoreDistanceFromOtherStructures", defaults.ignoreDistanceFromOtherStructures());
        // A missing limit is written as 0, which matches defaultsFromJson's fallback of 0, so a
        // round trip keeps "no limit" as it was.
        d.addProperty("maxInstancesPerBiome", defaults.hasBiomeLimit() ? defaults.maxInstancesPerBiome() : 0);
        d.addProperty("maxInstancesPerWorld", defaults.hasWorldLimit() ? defaults.maxInstancesPerWorld() : 0);
        target.add("defaults", d);
        JsonObject ov = new JsonObject();
        // Overrides are written in map insertion order, giving a stable key order in the saved
        // JSON.
        for (Map.Entry<String, StructureRuleOverride> e : overrides.entrySet()) {
            ov.add(e.getKey(), e.getValue().toJson());
        }
        target.add("overrides", ov);
    }
}
