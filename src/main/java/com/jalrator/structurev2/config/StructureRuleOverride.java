/*
 * Holds per-structure spawn-rule overrides as a record of eleven nullable fields, where null keeps
 * the base value. apply layers the set fields over a SpawnRules builder, with enabled=false
 * forcing the chance to zero, per-biome chances included, ahead of any spawnChance. fromJson and
 * toJson convert to and from a sparse JSON object holding only the set keys, and describeChanges
 * renders the same set fields next to the base values. The with-methods return changed copies,
 * which is how EMPTY is turned into OFF.
 */
package com.jalrator.structurev2.config;

import com.google.gson.JsonObject;
import com.jalrator.structurev2.rules.SpawnRules;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A sparse set of spawn-rule overrides for a structure. Every field is nullable:
 * null = "leave the base asset value alone".
 *
 * <h3>Invariants</h3>
 * <ul>
 *   <li>{@code enabled=false} forces {@code spawnChance=0} and no per-biome chance.</li>
 *   <li>{@code enabled=true} does not touch the chance: the base chance (or the
 *       overridden {@code spawnChance}) is kept.</li>
 * </ul>
 */
public record StructureRuleOverride(
    @Nullable Boolean enabled,
    @Nullable Double spawnChance,
    @Nullable Integer minDistanceBetweenStructures,
    @Nullable Integer minDistanceFromOtherStructures,
    @Nullable Boolean ignoreDistanceFromOtherStructures,
    @Nullable Integer maxInstancesPerBiome,
    @Nullable Integer maxInstancesPerWorld,
    @Nullable Boolean terrainChecksEnabled,
    @Nullable Integer maxFootprintSlope,
    @Nullable Boolean allowWater,
    @Nullable Boolean requireSameBiome
) {

    /** No overrides: resolves to the base asset unchanged. */
    public static final StructureRuleOverride EMPTY =
        new StructureRuleOverride(null, null, null, null, null, null, null, null, null, null, null);

    /**
     * The full-off state: {@code enabled=false, spawnChance=0}. {@link #isOff()}
     * keys off {@code enabled=false + spawnChance<=0}.
     */
    public static final StructureRuleOverride OFF =
        EMPTY.withEnabled(false).withSpawnChance(0.0);

    /**
     * {@code enabled != false} (so {@code null} = "leave base" = stays enabled) is ENABLED.
     */
    public boolean isEnabled() {
        // null and TRUE both count as enabled; only an explicit FALSE disables.
        return !Boolean.FALSE.equals(enabled);
    }

    /** Whether this is the explicit full-off state ({@code enabled=false} + chance 0). */
    public boolean isOff() {
        // enabled=false with a null or positive spawnChance is disabled but not OFF; apply still
        // yields chance 0 for it.
        return Boolean.FALSE.equals(enabled)
            && spawnChance != null && spawnChance <= 0.0d;
    }

    /** Whether this override touches anything at all. */
    public boolean isEmpty() {
        // Record equality against EMPTY, so this is true only when all eleven components are null.
        return equals(EMPTY);
    }

    /**
     * Layer this override over a base asset's rules, returning the effective rules.
     */
    @Nonnull
    public SpawnRules apply(@Nonnull SpawnRules base) {
        // Returns the same base instance untouched rather than building a copy.
        if (isEmpty()) return base;
        SpawnRules.Builder b = base.toBuilder();

        // enabled: false forces the chance to 0 and drops the per-biome chances, which
        // resolveSpawnChance would otherwise prefer (the real off-state). true / null
        // never touch the chance, so "enabled" alone keeps the base chance.
        double chance = base.spawnChance();
        // With base chance 0.3: enabled=false and spawnChance=0.8 gives 0.0; enabled=null and
        // spawnChance=0.8 gives 0.8; enabled=true alone gives 0.3.
        if (!isEnabled()) { chance = 0.0d; b.biomeSpawnChance = Map.of(); }
        else if (spawnChance != null) chance = spawnChance;
        // The chance is always written to the builder, even when it equals the base value.
        b.spawnChance = chance;

        // Each remaining field is copied only when set, so unset ones keep the builder's base
        // values.
        if (minDistanceBetweenStructures != null) b.minDistanceBetweenStructures = minDistanceBetweenStructures;
        if (minDistanceFromOtherStructures != null) b.minDistanceFromOtherStructures = minDistanceFromOtherStructures;
        if (ignoreDistanceFromOtherStructures != null) b.ignoreDistanceFromOtherStructures = ignoreDistanceFromOtherStructures;
        if (maxInstancesPerBiome != null) b.maxInstancesPerBiome = maxInstancesPerBiome;
        if (maxInstancesPerWorld != null) b.maxInstancesPerWorld = maxInstancesPerWorld;
        if (terrainChecksEnabled != null) b.terrainChecksEnabled = terrainChecksEnabled;
        if (maxFootprintSlope != null) b.maxFootprintSlope = maxFootprintSlope;
        if (allowWater != null) b.allowWater = allowWater;
        if (requireSameBiome != null) b.requireSameBiome = requireSameBiome;
        return b.build();
    }

    // ---- JSON --------------------------------------------------------------

    /** Parse a section object; absent keys become null (= leave base alone). */
    @Nonnull
    public static StructureRuleOverride fromJson(@Nullable JsonObject o) {
        // A missing section yields the shared EMPTY constant, which apply passes straight through.
        if (o == null) return EMPTY;
        return new StructureRuleOverride(
            JsonFields.boolOrNull(o, "enabled"),
            JsonFields.doubleOrNull(o, "spawnChance"),
            JsonFields.intOrNull(o, "minDistanceBetweenStructures"),
            JsonFields.intOrNull(o, "minDistanceFromOtherStructures"),
            JsonFields.boolOrNull(o, "ignoreDistanceFromOtherStructures"),
            JsonFields.intOrNull(o, "maxInstancesPerBiome"),
            JsonFields.intOrNull(o, "maxInstancesPerWorld"),
            JsonFields.boolOrNull(o, "terrainChecksEnabled"),
            JsonFields.intOrNull(o, "maxFootprintSlope"),
            JsonFields.boolOrNull(o, "allowWater"),
            JsonFields.boolOrNull(o, "requireSameBiome")
        );
    }

    /** Serialize, writing ONLY the non-null fields so the file stays a sparse diff. */
    @Nonnull
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // Keys go out in this fixed order, with requireSameBiome ahead of maxFootprintSlope rather
        // than in component order; an EMPTY override gives an empty object.
        if (enabled != null) o.addProperty("enabled", enabled);
        if (spawnChance != null) o.addProperty("spawnChance", spawnChance);
        if (minDistanceBetweenStructures != null) o.addProperty("minDistanceBetweenStructures", minDistanceBetweenStructures);
        if (minDistanceFromOtherStructures != null) o.addProperty("minDistanceFromOtherStructures", minDistanceFromOtherStructures);
        if (ignoreDistanceFromOtherStructures != null) o.addProperty("ignoreDistanceFromOtherStructures", ignoreDistanceFromOtherStructures);
        if (maxInstancesPerBiome != null) o.addProperty("maxInstancesPerBiome", maxInstancesPerBiome);
        if (maxInstancesPerWorld != null) o.addProperty("maxInstancesPerWorld", maxInstancesPerWorld);
        if (terrainChecksEnabled != null) o.addProperty("terrainChecksEnabled", terrainChecksEnabled);
        if (requireSameBiome != null) o.addProperty("requireSameBiome", requireSameBiome);
        if (maxFootprintSlope != null) o.addProperty("maxFootprintSlope", maxFootprintSlope);
        if (allowWater != null) o.addProperty("allowWater", allowWater);
        return o;
    }

    /**
     * A short human summary of this override vs the base asset: "key base -> override"
     * for each field the override sets, {@code enabled} shown when it is set; unset
     * fields are omitted.
     */
    @Nonnull
    public String describeChanges(@Nonnull SpawnRules asset) {
        StringBuilder sb = new StringBuilder();
        // The base side of enabled is not read from the asset; it is written as the opposite of
        // the override.
        if (Boolean.FALSE.equals(enabled)) sb.append("enabled true -> false");
        else if (Boolean.TRUE.equals(enabled)) sb.append("enabled false -> true");
        // Example: enabled=false and spawnChance=0.0 over a base chance of 0.3 gives "enabled true
        // -> false, spawnChance 0.3 -> 0.0".
        change(sb, "spawnChance", asset.spawnChance(), spawnChance);
        change(sb, "minDistanceBetweenStructures", asset.minDistanceBetweenStructures(), minDistanceBetweenStructures);
        change(sb, "minDistanceFromOtherStructures", asset.minDistanceFromOtherStructures(), minDistanceFromOtherStructures);
        change(sb, "ignoreDistanceFromOtherStructures", asset.ignoreDistanceFromOtherStructures(), ignoreDistanceFromOtherStructures);
        change(sb, "maxInstancesPerBiome", asset.maxInstancesPerBiome(), maxInstancesPerBiome);
        change(sb, "maxInstancesPerWorld", asset.maxInstancesPerWorld(), maxInstancesPerWorld);
        change(sb, "terrainChecksEnabled", asset.terrainChecksEnabled(), terrainChecksEnabled);
        change(sb, "requireSameBiome", asset.requireSameBiome(), requireSameBiome);
        change(sb, "maxFootprintSlope", asset.maxFootprintSlope(), maxFootprintSlope);
        change(sb, "allowWater", asset.allowWater(), allowWater);
        // An override with nothing set gives an empty string.
        return sb.toString().trim();
    }

    private static void change(@Nonnull StringBuilder sb, @Nonnull String key,
                               @Nullable Object base, @Nullable Object over) {
        // Unset overrides are skipped, and the separator is added only once something is already
        // written, so the text never starts with a comma.
        if (over == null) return;
        if (sb.length() > 0) sb.append(", ");
        // Values go through StringBuilder.append(Object), so each base and override prints by its
        // toString form.
        sb.append(key).append(' ').append(base).append(" -> ").append(over);
    }

    // ---- Wither builders ---------------------------------------------------

    @Nonnull public StructureRuleOverride withEnabled(@Nullable Boolean v) {
        // Each with-method builds a new record with one component replaced and the other ten
        // carried over; passing null clears that override, and the receiver is left unchanged.
        return new StructureRuleOverride(v, spawnChance, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, maxInstancesPerWorld, terrainChecksEnabled,
            maxFootprintSlope, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withSpawnChance(@Nullable Double v) {
        // Setting a chance leaves enabled alone; with enabled=false, apply still forces 0 whatever
        // is passed here.
        return new StructureRuleOverride(enabled, v, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, maxInstancesPerWorld, terrainChecksEnabled,
            maxFootprintSlope, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withMinDistanceBetweenStructures(@Nullable Integer v) {
        return new StructureRuleOverride(enabled, spawnChance, v,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, maxInstancesPerWorld, terrainChecksEnabled,
            maxFootprintSlope, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withMinDistanceFromOtherStructures(@Nullable Integer v) {
        return new StructureRuleOverride(enabled, spawnChance, minDistanceBetweenStructures,
            v, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, maxInstancesPerWorld, terrainChecksEnabled,
            maxFootprintSlope, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withIgnoreDistanceFromOtherStructures(@Nullable Boolean v) {
        return new StructureRuleOverride(enabled, spawnChance, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, v,
            maxInstancesPerBiome, maxInstancesPerWorld, terrainChecksEnabled,
            maxFootprintSlope, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withMaxInstancesPerBiome(@Nullable Integer v) {
        return new StructureRuleOverride(enabled, spawnChance, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            v, maxInstancesPerWorld, terrainChecksEnabled, maxFootprintSlope, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withMaxInstancesPerWorld(@Nullable Integer v) {
        return new StructureRuleOverride(enabled, spawnChance, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, v, terrainChecksEnabled, maxFootprintSlope, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withTerrainChecksEnabled(@Nullable Boolean v) {
        return new StructureRuleOverride(enabled, spawnChance, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, maxInstancesPerWorld, v, maxFootprintSlope, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withMaxFootprintSlope(@Nullable Integer v) {
        // maxFootprintSlope comes before allowWater in the constructor, unlike its place in the
        // toJson output.
        return new StructureRuleOverride(enabled, spawnChance, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, maxInstancesPerWorld, terrainChecksEnabled, v, allowWater, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withAllowWater(@Nullable Boolean v) {
        return new StructureRuleOverride(enabled, spawnChance, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, maxInstancesPerWorld, terrainChecksEnabled, maxFootprintSlope, v, requireSameBiome);
    }

    @Nonnull public StructureRuleOverride withRequireSameBiome(@Nullable Boolean v) {
        // requireSameBiome is the last component, so the new value is the last constructor
        // argument.
        return new StructureRuleOverride(enabled, spawnChance, minDistanceBetweenStructures,
            minDistanceFromOtherStructures, ignoreDistanceFromOtherStructures,
            maxInstancesPerBiome, maxInstancesPerWorld, terrainChecksEnabled, maxFootprintSlope, allowWater, v);
    }
}
