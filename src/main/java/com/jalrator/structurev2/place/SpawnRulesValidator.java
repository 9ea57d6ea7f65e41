/*
 * Decides whether a candidate structure placement may go ahead, by checking its structure's spawn
 * settings against the records already placed. allows() is the ClaimPolicy entry point: it looks
 * up the candidate's rule and passes unregistered candidates outright. Registered candidates must
 * clear same-structure spacing, the gap to foreign objects, and the per-biome and per-world
 * instance caps, evaluated in that order with short-circuiting. Every per-structure value is read
 * through effective(), so all checks see the same resolved settings. Static helpers cover box
 * conflicts, a deterministic winner between competing placements, and block-name filters.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.config.SettingsStore;
import com.jalrator.structurev2.core.ClaimPolicy;
import com.jalrator.structurev2.rules.SpawnRules;
import com.jalrator.structurev2.rules.StructureIds;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.rules.StructureRuleRegistry;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure-level spawn chance, distance, instance-limit and block-filter rules.
 */
public final class SpawnRulesValidator implements ClaimPolicy {

    /**
     * Lower bound for the distance from other structures when no explicit
     * minDistanceFromOtherStructures is configured.
     */
    public static final int DEFAULT_OTHER_DISTANCE_FLOOR = 64;

    /**
     * Finds a candidate's rule and also classifies records as foreign: a record whose entry id has
     * no rule here is foreign.
     */
    private final StructureRuleRegistry rules;
    /**
     * Supplies the resolved per-structure rules and the companion gap used for foreign spacing.
     */
    private final SettingsStore settings;

    public SpawnRulesValidator(@Nonnull StructureRuleRegistry rules,
                               @Nonnull SettingsStore settings) {
        this.rules = rules;
        this.settings = settings;
    }

    @Nonnull
    public SpawnRules effective(@Nonnull StructureRule rule) {
        // Each check reads per-structure values through this call rather than from the rule
        // itself.
        return settings.structures().effectiveRules(rule);
    }

    /* ---------------- ClaimPolicy ---------------- */

    @Override
    public boolean allows(@Nonnull SpawnRecord candidate,
                          @Nonnull List<SpawnRecord> existing) {
        // The lookup is keyed on the candidate's entry id, so a record with an unknown id skips
        // all four checks below.
        Optional<StructureRule> rule = rules.byId(candidate.entryId());
        if (rule.isEmpty()) {
            return true; // unregistered candidate: no structure policy applies
        }
        StructureRule r = rule.get();
        // The four checks short-circuit, so the first failing one rejects the claim and the later
        // ones are not evaluated.
        return !tooCloseToSpawned(r, candidate.x(), candidate.z(), existing)
                && !tooCloseToForeign(candidate.bounds(), candidate.x(), candidate.z(), existing)
                && !exceedsBiomeLimit(r, candidate.biomeName(), existing)
                && !exceedsWorldLimit(r, existing);
    }

    /* ---------------- chance & distance ---------------- */

    public boolean failsChance(@Nonnull StructureRule rule,
                               @Nonnull Random random,
                               @Nullable String biomeName) {
        // nextDouble() lies in [0, 1), so a chance of 1.0 never fails. With a chance of 0.25, any
        // draw above 0.25 fails, which is about three rolls in four.
        return random.nextDouble() > effective(rule).resolveSpawnChance(biomeName);
    }

    /** Minimum distance from validation objects other than this structure's own instances. */
    public int distanceFromOthers(@Nonnull StructureRule rule) {
        SpawnRules r = effective(rule);
        // A positive explicit value is returned as is, even below the floor. Otherwise, a spacing
        // of 400 gives 400/4 = 100, while a spacing of 200 gives 50, which is raised to 64.
        if (r.minDistanceFromOtherStructures() > 0) {
            return r.minDistanceFromOtherStructures();
        }
        // A quarter of the same-structure spacing, but never below the floor.
        return Math.max(r.minDistanceBetweenStructures() / 4, DEFAULT_OTHER_DISTANCE_FLOOR);
    }

    /** Squared-distance proximity check in the XZ plane. */
    public static boolean tooClose(int x1, int z1, int x2, int z2, int minDistance) {
        // Zero or a negative distance disables the check.
        if (minDistance <= 0) {
            return false;
        }
        // Widening to long before subtracting keeps extreme coordinates from overflowing.
        // Comparing squares avoids a square root: for (0,0) against (3,4) with minimum 5, 25 < 25
        // is false, so exactly the minimum distance counts as far enough.
        long dx = (long) x1 - x2;
        long dz = (long) z1 - z2;
        return dx * dx + dz * dz < (long) minDistance * minDistance;
    }

    /** Same-structure spacing plus mandatory distance from every other structure. */
    public boolean tooCloseToSpawned(@Nonnull StructureRule rule,
                                     int x,
                                     int z,
                                     @Nonnull List<SpawnRecord> spawned) {
        SpawnRules r = effective(rule);
        // Computed once, outside the loop, because it does not depend on the record being
        // examined.
        int fromOthers = distanceFromOthers(rule);
        for (SpawnRecord s : spawned) {
            if (isForeign(s)) {
                continue; // foreign objects have their own gap, checked separately
            }
            boolean sameFamily = StructureIds.sameEntry(s.entryId(), rule.id());
            // This match needs both the same family and identical X and Z; Y is not compared.
            if (sameFamily && s.x() == x && s.z() == z) {
                continue; // the exact same pasted object can never block itself
            }
            // The opt-out applies only to other registered structures; foreign records were
            // skipped above.
            if (!sameFamily && r.ignoreDistanceFromOtherStructures()) {
                continue; // explicit opt-out, same-family rules can never opt out
            }
            // Same-family records must respect the larger of the two distances, e.g. a spacing of
            // 32 and an others distance of 64 give 64.
            int required = sameFamily
                    ? Math.max(r.minDistanceBetweenStructures(), fromOthers)
                    : fromOthers;
            if (tooClose(x, z, s.x(), s.z(), required)) {
                return true;
            }
        }
        return false;
    }

    /* ---------------- foreign blocking ---------------- */

    /** True for SpawnRecords whose entry id has no registered structure rule. */
    public boolean isForeign(@Nonnull SpawnRecord s) {
        // The registry is queried on every call, so the result follows whatever the registry holds
        // at that moment.
        return rules.byId(s.entryId()).isEmpty();
    }

    /**
     * True if the candidate, widened by the configured companion gap, overlaps any foreign
     * object other than one at the candidate's own XZ position.
     *
     * @param candidateBounds candidate bounds; when invalid, a box around the point is used
     */
    public boolean tooCloseToForeign(@Nonnull BlockBox candidateBounds,
                                     int x, int z,
                                     @Nonnull List<SpawnRecord> spawned) {
        // A candidate with valid bounds has them widened by the gap. Otherwise the probe is a
        // square of half-width gap around (x, z), spanning Y from -4096 to 4096.
        int gap = settings.companionGap();
        // effectively unbounded vertically; only XZ spacing matters
        BlockBox probe = candidateBounds.isValid()
                ? candidateBounds.expand(gap, 4096)
                : new BlockBox(x - gap, -4096, z - gap, x + gap, 4096, z + gap);
        for (SpawnRecord s : spawned) {
            // Only foreign records are checked here, and a record at the candidate's own X and Z
            // is skipped.
            if (!isForeign(s) || (s.x() == x && s.z() == z)) {
                continue;
            }
            // A record without valid bounds is treated as the single block at its position.
            BlockBox other = s.bounds().isValid()
                    ? s.bounds()
                    : new BlockBox(s.x(), s.y(), s.z(), s.x(), s.y(), s.z());
            if (probe.intersects(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the candidate bounds intersect the bounds of any spawned record. A record at the
     * exact same position whose prefab matches {@code candidatePrefabKey} is not a conflict.
     */
    public static boolean boundsConflict(@Nonnull BlockBox candidateBounds,
                                         int centreX, int centreY, int centreZ,
                                         @Nonnull String candidatePrefabKey,
                                         @Nonnull List<SpawnRecord> spawned) {
        for (SpawnRecord s : spawned) {
            // The exemption needs all three coordinates and a matching prefab key. A different
            // prefab at the same spot still conflicts if the boxes intersect.
            if (s.isAt(centreX, centreY, centreZ)
                    && StructureIds.prefabMatches(s.prefabKey(), candidatePrefabKey)) {
                continue; // same prefab at the same spot is allowed
            }
            // Record bounds are used as stored, without the validity fallback that
            // tooCloseToForeign applies.
            if (candidateBounds.intersects(s.bounds())) {
                return true;
            }
        }
        return false;
    }

    public boolean exceedsBiomeLimit(@Nonnull StructureRule rule,
                                     @Nullable String biomeName,
                                     @Nonnull List<SpawnRecord> spawned) {
        int max = effective(rule).maxInstancesPerBiome();
        // Integer.MAX_VALUE means unlimited. A candidate without a biome name is never capped per
        // biome.
        if (max == Integer.MAX_VALUE || biomeName == null || biomeName.isBlank()) {
            return false;
        }
        int count = 0;
        for (SpawnRecord s : spawned) {
            // The count grows only when both the entry and the biome match. The check returns true
            // once matches reach max, e.g. max 2 with two matching records blocks a third.
            if (StructureIds.sameEntry(s.entryId(), rule.id())
                    && biomeName.equalsIgnoreCase(s.biomeName())
                    && ++count >= max) {
                return true;
            }
        }
        return false;
    }

    public boolean exceedsWorldLimit(@Nonnull StructureRule rule, @Nonnull List<SpawnRecord> spawned) {
        // Integer.MAX_VALUE means unlimited.
        int max = effective(rule).maxInstancesPerWorld();
        if (max == Integer.MAX_VALUE) {
            return false;
        }
        int count = 0;
        for (SpawnRecord s : spawned) {
            // Counts same-entry records across every biome. It stops at the first record that
            // brings the count to max.
            if (StructureIds.sameEntry(s.entryId(), rule.id()) && ++count >= max) {
                return true;
            }
        }
        return false;
    }

    /* ---------------- priority ---------------- */

    /**
     * Deterministic conflict-resolution order when two structures compete for the same place:
     * higher prefab-category priority wins (see {@link PrefabCategory#priority()}); then lower
     * x, then z, then y, then prefab path as a fully-deterministic tiebreak.
     *
     * @return negative if {@code a} should win, positive if {@code b} should win (same
     *         {@link java.util.Comparator} contract as {@code compare(a, b)}).
     */
    public static int comparePriority(@Nonnull PrefabPatternGenerator aPattern,
                                      int ax, int ay, int az, @Nonnull String aPrefab,
                                      @Nonnull PrefabPatternGenerator bPattern,
                                      int bx, int by, int bz, @Nonnull String bPrefab) {
        // A pattern with no category ranks below every categorised one.
        int pa = categoryPriority(aPattern);
        int pb = categoryPriority(bPattern);
        if (pa != pb) {
            // With pa = 5 and pb = 2, compare(2, 5) is negative, so a wins.
            return Integer.compare(pb, pa); // higher priority wins, so compare reversed
        }
        // Coordinates are compared in the order X, Z, Y. Reordering them changes which of two tied
        // candidates wins.
        if (ax != bx) {
            return Integer.compare(ax, bx);
        }
        if (az != bz) {
            return Integer.compare(az, bz);
        }
        if (ay != by) {
            return Integer.compare(ay, by);
        }
        // The final tiebreak is String.compareTo, which is case-sensitive and lexicographic.
        return aPrefab.compareTo(bPrefab);
    }

    private static int categoryPriority(@Nonnull PrefabPatternGenerator pattern) {
        PrefabCategory category = pattern.getCategory();
        return category == null ? Integer.MIN_VALUE : category.priority();
    }

    /* ---------------- block filters ---------------- */

    /** True if the block matches one of the rule's blacklisted block patterns. */
    public boolean isBlacklisted(@Nonnull SpawnRules r, @Nullable String blockName) {
        return matchesBlockPattern(r.blacklistedBlocks(), blockName);
    }

    /** True if no required surface is configured or the block matches one of its patterns. */
    public static boolean matchesRequiredSurface(@Nonnull SpawnRules r, @Nullable String blockName) {
        // With no required surface, any block passes, including a null name.
        return r.requiredSurfaceBlocks().isEmpty()
                || matchesBlockPattern(r.requiredSurfaceBlocks(), blockName);
    }

    /**
     * A column passes the required-surface filter if any block in a short run (12 blocks)
     * directly under the paste point matches the patterns, rather than only the single block
     * one step under it.
     */
    public static boolean columnMatchesRequiredSurface(@Nonnull SpawnRules r,
                                                       @Nonnull World world,
                                                       int x, int pasteY, int z) {
        if (r.requiredSurfaceBlocks().isEmpty()) {
            return true;
        }
        // The scan runs from one below the paste point down through at most 12 blocks, clamped at
        // 0. pasteY 20 scans 19 down to 8, while pasteY 5 scans only 4 down to 0.
        int top = Math.max(0, pasteY - 1);
        int bottom = Math.max(0, top - 12 + 1);
        for (int y = top; y >= bottom; y--) {
            // A missing block type is passed as a null name, which never matches.
            BlockType under = WorldBlocks.blockType(world, x, y, z);
            if (matchesBlockPattern(r.requiredSurfaceBlocks(), under != null ? under.getId() : null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if no required surface is configured, or one of the biome's configured water blocks
     * matches the required-surface patterns. Reads {@link Biome#getWaterContainer()}'s entries
     * directly.
     */
    public static boolean biomeWaterMatchesRequiredSurface(@Nonnull SpawnRules r,
                                                           @Nullable Biome biome) {
        if (r.requiredSurfaceBlocks().isEmpty()) {
            return true;
        }
        // Once a required surface is set, a missing biome or a biome without water entries fails.
        if (biome == null) {
            return false;
        }
        WaterContainer water = biome.getWaterContainer();
        if (water == null || !water.hasEntries()) {
            return false;
        }
        for (WaterContainer.Entry entry : water.getEntries()) {
            if (entry == null) {
                continue;
            }
            // Each entry's block key is looked up in the block asset map. Entries whose asset is
            // not found are skipped.
            BlockType type = BlockType.getAssetMap().getAsset(entry.getBlock());
            if (type != null && matchesBlockPattern(r.requiredSurfaceBlocks(), type.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code blockName} matches any pattern in {@code patterns}: case-insensitive on
     * the block name, tolerant of a namespace prefix, and supporting a single trailing
     * {@code *} as a prefix wildcard.
     */
    private static boolean matchesBlockPattern(@Nonnull Set<String> patterns, @Nullable String blockName) {
        if (patterns.isEmpty() || blockName == null) {
            return false;
        }
        // Only the block name is lowercased; patterns are compared as stored. A pattern containing
        // uppercase letters therefore never matches.
        String lower = blockName.toLowerCase(java.util.Locale.ROOT);
        int colon = lower.indexOf(':');
        // Only the text after the first colon is kept, so "ns:rock_stone" is tried both whole and
        // as "rock_stone".
        String bare = colon >= 0 ? lower.substring(colon + 1) : lower;
        for (String pattern : patterns) {
            if (pattern == null || pattern.isBlank()) {
                continue;
            }
            if (pattern.equals(lower) || pattern.equals(bare)) {
                return true;
            }
            // Only a trailing star is a wildcard: "rock_*" matches "rock_stone" or "ns:rock_moss".
            // A star anywhere else is matched literally.
            if (pattern.endsWith("*")) {
                String prefix = pattern.substring(0, pattern.length() - 1);
                if (lower.startsWith(prefix) || bare.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
