/*
 * Holds the spawn and terrain limits for one structure as an immutable record, built either from
 * DEFAULTS or from a JSON object through fromJson. fromJson starts a Builder from a base rule set,
 * overwrites only the keys present in the JSON, and calls build. build passes every value through
 * the compact constructor, which is the one place where chances are clamped, distances floored at
 * zero and collections copied. Callers then read the fields directly or through helpers such as
 * resolveSpawnChance and resolvedNearWaterRadius.
 */
package com.jalrator.structurev2.rules;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrator.structurev2.config.JsonFields;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Spawn and terrain placement rules for one structure (or defaults).
 */
public record SpawnRules(
        /** Per-placement roll. */
        double spawnChance,
        /** Biome-specific overrides. */
        @Nonnull Map<String, Double> biomeSpawnChance,
        /** Minimum natural same-structure spacing. */
        int minDistanceBetweenStructures,
        /** Minimum natural distance from other structures. */
        int minDistanceFromOtherStructures,
        /** Skips other-structure checks. */
        boolean ignoreDistanceFromOtherStructures,
        /** Per biome; 0 or less means unlimited. */
        int maxInstancesPerBiome,
        /** Total per world; 0 or less means unlimited. */
        int maxInstancesPerWorld,
        /** Blacklisted block ids. */
        @Nonnull Set<String> blacklistedBlocks,
        /** Enables footprint checks. */
        boolean terrainChecksEnabled,
        /** Max footprint slope. */
        int maxFootprintSlope,
        /** Requires solid ground under the footprint. */
        boolean requireSolidSupport,
        /** Allows water in the footprint. */
        boolean allowWater,
        /** Requires the same biome across the footprint. */
        boolean requireSameBiome,
        /** Terrain sample radius; never negative. */
        int terrainSampleRadius,
        /** Requires water near the anchor. */
        boolean requireNearWater,
        /** Nearby water radius; 0 uses default. */
        int nearWaterRadius,
        /** Minimum surface Y. -1 skips. */
        int minSurfaceY,
        /** Maximum surface Y. -1 skips. */
        int maxSurfaceY,
        /** Allows placement on the water surface. */
        boolean placeOnWaterSurface,
        /** Surface blocks that the site requires. */
        @Nonnull Set<String> requiredSurfaceBlocks
) {
    /**
     * Default for maxFootprintSlope in DEFAULTS; unlike most int components, this value is not
     * clamped by the constructor, so any JSON value passes through as given.
     */
    public static final int DEFAULT_MAX_FOOTPRINT_SLOPE    = 4;
    /** Water-radius default for near-water checks. */
    public static final int DEFAULT_NEAR_WATER_RADIUS      = 16;
    /** Scan depth for require-surface. */
    public static final int REQUIRED_SURFACE_SCAN_DEPTH    = 12;

    /** Default rules used when a file sets no values. */
    public static final SpawnRules DEFAULTS = new SpawnRules(
            1.0, Map.of(), 0, 0, false, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Set.of(),
            /*terrainChecksEnabled*/ true, DEFAULT_MAX_FOOTPRINT_SLOPE, true, false,
            /*requireSameBiome*/ true, 0,
            /*requireNearWater*/ false, 0, -1, -1, false,
            Set.of());

    /**
     * Normalises every input, so any instance, including one from Builder.build, keeps these
     * ranges: spawnChance in 0..1, distances and radii at least 0, instance limits positive with
     * Integer.MAX_VALUE standing for unlimited, and non-null unmodifiable collections. Null
     * collections become empty ones.
     */
    public SpawnRules {
        // For example, 1.5 becomes 1.0, -0.2 becomes 0.0 and NaN becomes 0.0.
        spawnChance = clamp01(spawnChance);
        // The LinkedHashMap copy keeps the caller's entry order, which resolveSpawnChance depends
        // on because its first matching pattern wins; later changes to the caller's map do not
        // reach this record.
        biomeSpawnChance = biomeSpawnChance == null || biomeSpawnChance.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(biomeSpawnChance));
        // Negative distances become 0, which imposes no spacing.
        minDistanceBetweenStructures = Math.max(0, minDistanceBetweenStructures);
        minDistanceFromOtherStructures = Math.max(0, minDistanceFromOtherStructures);
        // Values at or below zero mean no limit.
        maxInstancesPerBiome = maxInstancesPerBiome <= 0 ? Integer.MAX_VALUE : maxInstancesPerBiome;
        // After this step a limit of exactly Integer.MAX_VALUE cannot be told apart from no limit,
        // which hasBiomeLimit and hasWorldLimit depend on.
        maxInstancesPerWorld = maxInstancesPerWorld <= 0 ? Integer.MAX_VALUE : maxInstancesPerWorld;
        // Set.copyOf gives an unmodifiable copy; unlike biomeSpawnChance, these sets keep no
        // iteration order.
        blacklistedBlocks = blacklistedBlocks == null ? Set.of() : Set.copyOf(blacklistedBlocks);
        // minSurfaceY and maxSurfaceY are left as given, so their -1 skip value survives
        // normalisation.
        terrainSampleRadius = Math.max(0, terrainSampleRadius);
        nearWaterRadius = Math.max(0, nearWaterRadius);
        requiredSurfaceBlocks = requiredSurfaceBlocks == null ? Set.of() : Set.copyOf(requiredSurfaceBlocks);
    }

    /**
     * A stored radius of 0, which the constructor also produces from any negative input, falls
     * back to DEFAULT_NEAR_WATER_RADIUS; for example, 0 gives 16 and 8 gives 8.
     */
    public int resolvedNearWaterRadius() {
        return nearWaterRadius > 0 ? nearWaterRadius : DEFAULT_NEAR_WATER_RADIUS;
    }

    /**
     * Integer.MAX_VALUE is the unlimited marker the constructor writes for values of zero or
     * below, so these return false both for unset limits and for an explicit Integer.MAX_VALUE.
     */
    public boolean hasBiomeLimit() { return maxInstancesPerBiome != Integer.MAX_VALUE; }
    public boolean hasWorldLimit() { return maxInstancesPerWorld != Integer.MAX_VALUE; }

    /** Returns the first matching biome chance, or {@link #spawnChance}. */
    public double resolveSpawnChance(@Nullable String biomeName) {
        // Falls back to the base chance for a missing or blank biome name, or when there are no
        // overrides at all.
        if (biomeName == null || biomeName.isBlank() || biomeSpawnChance.isEmpty()) return spawnChance;
        // Entries are tried in insertion order, which fromJson takes from the JSON object, so the
        // first matching pattern wins even when a later one is more specific.
        for (Map.Entry<String, Double> e : biomeSpawnChance.entrySet()) {
            String pattern = e.getKey();
            // Blank keys and keys starting with "!" are never used as positive matches here, so
            // such an entry never selects a chance.
            if (pattern == null || pattern.isBlank() || pattern.startsWith("!")) continue;
            // A null override value falls back to spawnChance; the result is clamped again because
            // the constructor does not clamp map values.
            if (BiomeMasks.matches(pattern, biomeName)) return clamp01(e.getValue() != null ? e.getValue() : spawnChance);
        }
        return spawnChance;
    }

    @Nonnull
    public Builder toBuilder() { return new Builder(this); }

    @Nonnull
    public static SpawnRules fromJson(@Nullable JsonObject obj, @Nonnull SpawnRules defaults) {
        // A null object returns the given defaults instance itself, unchanged.
        if (obj == null) return defaults;
        // Starting from the defaults means any key absent from the JSON keeps the default's value.
        Builder b = defaults.toBuilder();
        b.spawnChance = JsonFields.dbl(obj, "SpawnChance", defaults.spawnChance);
        JsonObject biomeChance = JsonFields.objectOrNull(obj, "BiomeSpawnChance");
        // When present, this object fully replaces the default overrides rather than merging with
        // them; entries with a blank key or a value JsonFields.asDouble cannot read are dropped.
        if (biomeChance != null) {
            Map<String, Double> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : biomeChance.entrySet()) {
                Double d = JsonFields.asDouble(e.getValue());
                if (e.getKey() != null && !e.getKey().isBlank() && d != null) map.put(e.getKey(), d);
            }
            b.biomeSpawnChance = map;
        }
        // Legacy MinDistance applies only when the newer key is absent.
        Integer minBetween = JsonFields.intOrNull(obj, "MinDistanceBetweenStructures");
        // For example, {"MinDistance": 64} alone gives 64; if "MinDistanceBetweenStructures": 32
        // is also present, 32 wins.
        b.minDistanceBetweenStructures = minBetween != null
                ? minBetween
                : JsonFields.integer(obj, "MinDistance", defaults.minDistanceBetweenStructures);
        b.minDistanceFromOtherStructures = JsonFields.integer(obj, "MinDistanceFromOtherStructures",
                defaults.minDistanceFromOtherStructures);
        b.ignoreDistanceFromOtherStructures = JsonFields.bool(obj, "IgnoreDistanceFromOtherStructures",
                defaults.ignoreDistanceFromOtherStructures);
        // A default of Integer.MAX_VALUE passes through unchanged, and a JSON 0 or negative is
        // turned into unlimited by the constructor on build.
        b.maxInstancesPerBiome = JsonFields.integer(obj, "MaxInstancesPerBiome",
                defaults.maxInstancesPerBiome);
        b.maxInstancesPerWorld = JsonFields.integer(obj, "MaxInstancesPerWorld",
                defaults.maxInstancesPerWorld);
        // These sets are replaced only when the key holds an array; otherwise the default sets
        // stay.
        if (JsonFields.arrayOrNull(obj, "BlacklistedBlocks") != null)
            b.blacklistedBlocks = JsonFields.stringSet(obj.get("BlacklistedBlocks"), true);
        if (JsonFields.arrayOrNull(obj, "RequiredSurfaceBlocks") != null)
            b.requiredSurfaceBlocks = JsonFields.stringSet(obj.get("RequiredSurfaceBlocks"), true);
        b.terrainChecksEnabled   = JsonFields.bool(obj, "TerrainChecks", defaults.terrainChecksEnabled);
        b.maxFootprintSlope      = JsonFields.integer(obj, "MaxFootprintSlope", defaults.maxFootprintSlope);
        b.requireSolidSupport    = JsonFields.bool(obj, "RequireSolidSupport", defaults.requireSolidSupport);
        b.allowWater             = JsonFields.bool(obj, "AllowWater", defaults.allowWater);
        b.requireSameBiome       = JsonFields.bool(obj, "RequireSameBiome", defaults.requireSameBiome);
        b.terrainSampleRadius    = JsonFields.integer(obj, "TerrainSampleRadius", defaults.terrainSampleRadius);
        b.requireNearWater       = JsonFields.bool(obj, "RequireNearWater", defaults.requireNearWater);
        b.nearWaterRadius        = JsonFields.integer(obj, "NearWaterRadius", defaults.nearWaterRadius);
        b.minSurfaceY            = JsonFields.integer(obj, "MinSurfaceY", defaults.minSurfaceY);
        b.maxSurfaceY            = JsonFields.integer(obj, "MaxSurfaceY", defaults.maxSurfaceY);
        b.placeOnWaterSurface    = JsonFields.bool(obj, "PlaceOnWaterSurface", defaults.placeOnWaterSurface);
        // Placement requirements imply terrain checks are active.
        if (b.requireNearWater || b.minSurfaceY >= 0 || b.maxSurfaceY >= 0 || !b.requiredSurfaceBlocks.isEmpty())
            b.terrainChecksEnabled = true;
        // By this point a JSON TerrainChecks of false has already been overridden if near-water is
        // required, a surface-Y bound of 0 or more is set, or surface blocks are listed; for
        // example, MinSurfaceY 60 with TerrainChecks false still yields true. build then
        // normalises any out-of-range values.
        return b.build();
    }

    /**
     * NaN is mapped to 0 explicitly because Math.max and Math.min would otherwise return NaN.
     */
    private static double clamp01(double v) {
        if (Double.isNaN(v)) return 0.0;
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Mutable copy of every component; the public fields are set directly, and build creates a new
     * normalised record. The collection fields start out holding the source record's unmodifiable
     * collections, so replace them rather than modify them.
     */
    public static final class Builder {
        public double spawnChance;
        @Nonnull public Map<String, Double> biomeSpawnChance;
        public int minDistanceBetweenStructures, minDistanceFromOtherStructures,
                maxInstancesPerBiome, maxInstancesPerWorld, maxFootprintSlope,
                terrainSampleRadius, nearWaterRadius, minSurfaceY, maxSurfaceY;
        public boolean ignoreDistanceFromOtherStructures, terrainChecksEnabled,
                requireSolidSupport, allowWater, requireSameBiome, requireNearWater,
                placeOnWaterSurface;
        @Nonnull public Set<String> blacklistedBlocks;
        @Nonnull public Set<String> requiredSurfaceBlocks;

        /**
         * Private, so a builder can only come from toBuilder and is always seeded from an existing
         * record.
         */
        private Builder(@Nonnull SpawnRules r) {
            spawnChance = r.spawnChance;
            biomeSpawnChance = r.biomeSpawnChance;
            minDistanceBetweenStructures = r.minDistanceBetweenStructures;
            minDistanceFromOtherStructures = r.minDistanceFromOtherStructures;
            ignoreDistanceFromOtherStructures = r.ignoreDistanceFromOtherStructures;
            maxInstancesPerBiome = r.maxInstancesPerBiome;
            maxInstancesPerWorld = r.maxInstancesPerWorld;
            blacklistedBlocks = r.blacklistedBlocks;
            terrainChecksEnabled   = r.terrainChecksEnabled;
            maxFootprintSlope      = r.maxFootprintSlope;
            requireSolidSupport    = r.requireSolidSupport;
            allowWater             = r.allowWater;
            requireSameBiome       = r.requireSameBiome;
            terrainSampleRadius    = r.terrainSampleRadius;
            requireNearWater       = r.requireNearWater;
            nearWaterRadius        = r.nearWaterRadius;
            minSurfaceY            = r.minSurfaceY;
            maxSurfaceY            = r.maxSurfaceY;
            placeOnWaterSurface    = r.placeOnWaterSurface;
            requiredSurfaceBlocks  = r.requiredSurfaceBlocks;
        }

        @Nonnull
        public SpawnRules build() {
            // Leaves the builder unchanged, so one builder can produce several records.
            return new SpawnRules(
                    spawnChance, biomeSpawnChance,
                    minDistanceBetweenStructures, minDistanceFromOtherStructures,
                    ignoreDistanceFromOtherStructures, maxInstancesPerBiome, maxInstancesPerWorld,
                    blacklistedBlocks,
                    terrainChecksEnabled, maxFootprintSlope,
                    requireSolidSupport, allowWater, requireSameBiome,
                    terrainSampleRadius, requireNearWater, nearWaterRadius,
                    minSurfaceY, maxSurfaceY, placeOnWaterSurface, requiredSurfaceBlocks);
        }
    }
}
