/*
 * Decides whether a structure may be placed at a candidate point by running a fixed sequence of
 * terrain checks and returning the first failure as a RejectReason, or OK. Ground heights and
 * biomes come from the ChunkGenerator, so they reflect generated terrain rather than edits. Live
 * blocks from the World are read only for columns inside the chunk passed as scanChunk. evaluate
 * drives the flow: a height window, then a sampled footprint for water, biome and slope, then
 * solid support, then a ring search for nearby water. Every check can be switched off through
 * SpawnRules.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.rules.SpawnRules;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Prevents structures from being placed on obviously unsuitable terrain
 * (water, steep slopes, biome borders, unsupported columns, wrong height).
 *
 * <p><b>Water on dry terrain:</b> only samples that are <i>inside</i> the terrain
 * water container volume (height ≤ water surface Y) or in a water-named biome count
 * as water — dry ground above sea level is not rejected. Inside the scanned chunk,
 * live fluid blocks (fluid_water etc.) also count.</p>
 */
public final class TerrainSuitability {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Used only when no sample radius is configured; it caps the extent-derived radius at this
     * plus up to 24 more.
     */
    private static final int DEFAULT_SAMPLE_RADIUS = 8;
    /**
     * Upper bound on any sample radius, whether configured or derived from the prefab extent.
     */
    private static final int MAX_SAMPLE_RADIUS = 48;

    /**
     * Names the single check that failed; evaluate stops at the first failure, so later checks are
     * never reported alongside it.
     */
    public enum RejectReason {
        OK,
        SLOPE,
        WATER,
        SUPPORT,
        BIOME_BORDER,
        NEAR_WATER,
        HEIGHT
    }

    private TerrainSuitability() {
    }

    @Nonnull
    public static RejectReason evaluate(
            @Nonnull World world,
            int worldSeed,
            int x,
            int y,
            int z,
            int prefabExtent,
            @Nonnull ChunkGenerator chunkGen,
            long scanChunk,
            @Nonnull SpawnRules rules
    ) {
        // A disabled rule set skips every check, including the height window.
        if (!rules.terrainChecksEnabled()) {
            return RejectReason.OK;
        }

        // A negative minSurfaceY or maxSurfaceY leaves that side unbounded; y is the candidate
        // placement Y, not a sampled ground height.
        if ((rules.minSurfaceY() >= 0 && y < rules.minSurfaceY())
                || (rules.maxSurfaceY() >= 0 && y > rules.maxSurfaceY())) {
            LOGGER.atFine().log("[StructureV2] terrain reject HEIGHT y=%s (min=%s max=%s) at %s %s",
                    y, rules.minSurfaceY(), rules.maxSurfaceY(), x, z);
            return RejectReason.HEIGHT;
        }

        int radius = sampleRadius(prefabExtent, rules.terrainSampleRadius());
        // With radius 8 the offsets are -8, -4, 0, 4, 8; the half offsets are then filtered out by
        // isFootprintSample.
        int[] offsets = radius <= 0 ? new int[] {0} : new int[] {-radius, -radius / 2, 0, radius / 2, radius};
        int minH = Integer.MAX_VALUE;
        int maxH = Integer.MIN_VALUE;
        String firstBiome = null;

        for (int sx : offsets) {
            for (int sz : offsets) {
                // Only the centre, the four edge midpoints and the four corners of the square are
                // sampled, nine columns in all. With radius 1 the half offsets truncate to 0, so
                // the centre row and column are visited more than once, which does not change the
                // result.
                if (!isFootprintSample(sx, sz, radius)) {
                    continue;
                }
                int wx = x + sx;
                int wz = z + sz;
                int h = chunkGen.getHeight(worldSeed, wx, wz);
                minH = Math.min(minH, h);
                maxH = Math.max(maxH, h);

                // Water is tested per sample and returns at once, so a wet corner rejects the site
                // before slope is ever computed.
                if (!rules.allowWater() && isWaterColumn(world, worldSeed, wx, h, wz, chunkGen, scanChunk)) {
                    LOGGER.atFine().log("[StructureV2] terrain reject WATER at %s %s (h=%s)", wx, wz, h);
                    return RejectReason.WATER;
                }

                // The first sample visited, the corner at (-radius, -radius), sets the reference
                // biome. A missing biome compares as an empty name, so two samples without a biome
                // still match each other.
                if (rules.requireSameBiome()) {
                    ZoneBiomeResult zb = chunkGen.getZoneBiomeResultAt(worldSeed, wx, wz);
                    String biome = zb != null && zb.getBiome() != null ? zb.getBiome().getName() : "";
                    if (firstBiome == null) {
                        firstBiome = biome;
                    } else if (!firstBiome.equals(biome)) {
                        LOGGER.atFine().log("[StructureV2] terrain reject BIOME_BORDER %s vs %s at %s %s",
                                firstBiome, biome, wx, wz);
                        return RejectReason.BIOME_BORDER;
                    }
                }
            }
        }

        // The centre sample is always taken, so minH is always set here. For example, heights
        // ranging from 60 to 67 give a delta of 7, which fails a maxFootprintSlope of 6.
        if (rules.maxFootprintSlope() >= 0 && minH != Integer.MAX_VALUE
                && (maxH - minH) > rules.maxFootprintSlope()) {
            LOGGER.atFine().log("[StructureV2] terrain reject SLOPE delta=%s max=%s at %s %s",
                    maxH - minH, rules.maxFootprintSlope(), x, z);
            return RejectReason.SLOPE;
        }

        // Support is judged at the candidate y for the centre column, and at generated ground
        // height for the corners.
        if (rules.requireSolidSupport()
                && !hasSolidSupport(world, worldSeed, x, y, z, radius, chunkGen, scanChunk, rules.allowWater())) {
            LOGGER.atFine().log("[StructureV2] terrain reject SUPPORT at %s %s %s", x, y, z);
            return RejectReason.SUPPORT;
        }

        // Runs last because it probes the widest area outside the footprint.
        if (rules.requireNearWater()
                && !hasNearbyWater(world, worldSeed, x, z, radius, rules.resolvedNearWaterRadius(), chunkGen, scanChunk)) {
            LOGGER.atFine().log("[StructureV2] terrain reject NEAR_WATER at %s %s (r=%s)",
                    x, z, rules.resolvedNearWaterRadius());
            return RejectReason.NEAR_WATER;
        }

        return RejectReason.OK;
    }

    /**
     * Looks for water in a square ring around the site, using Chebyshev distance: outside the
     * footprint radius but no farther than outer. For footprint 8 and near radius 24, inner is 8,
     * outer is 24 and step is 6, so dx and dz take the values -24, -18, …, 24. It returns true on
     * the first wet column found.
     */
    private static boolean hasNearbyWater(
            @Nonnull World world,
            int worldSeed,
            int x,
            int z,
            int footprintRadius,
            int nearRadius,
            @Nonnull ChunkGenerator chunkGen,
            long scanChunk
    ) {
        int inner = Math.max(0, footprintRadius);
        // Forcing outer to at least inner + 2 keeps the ring non-empty even when the near radius
        // is configured small or is zero.
        int outer = Math.max(inner + 2, nearRadius);
        int step = Math.max(2, outer / 4);

        for (int dx = -outer; dx <= outer; dx += step) {
            for (int dz = -outer; dz <= outer; dz += step) {
                int dist = Math.max(Math.abs(dx), Math.abs(dz));
                if (dist <= inner || dist > outer) {
                    continue;
                }
                if (isWater(world, worldSeed, x + dx, z + dz, chunkGen, scanChunk)) {
                    return true;
                }
            }
        }

        // The grid always starts at -outer but only reaches +outer when step divides 2·outer. With
        // outer 13 and step 3 the grid ends at 11, so these eight edge and corner probes make sure
        // the far side of the ring is still tested.
        int[][] probes = {
                {outer, 0}, {-outer, 0}, {0, outer}, {0, -outer},
                {outer, outer}, {outer, -outer}, {-outer, outer}, {-outer, -outer}
        };
        for (int[] p : probes) {
            if (isWater(world, worldSeed, x + p[0], z + p[1], chunkGen, scanChunk)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWater(
            @Nonnull World world,
            int seed,
            int wx,
            int wz,
            @Nonnull ChunkGenerator chunkGen,
            long scanChunk
    ) {
        int h = chunkGen.getHeight(seed, wx, wz);
        return isWaterColumn(world, seed, wx, h, wz, chunkGen, scanChunk);
    }

    /**
     * A positive configured value wins, capped at MAX_SAMPLE_RADIUS. Otherwise the radius is half
     * the extent, clamped to 4..48, then limited to DEFAULT_SAMPLE_RADIUS plus extent/8 (at most
     * 24). For extent 40 that gives min(20, 8 + 5) = 13; for extent 4 it gives min(4, 8) = 4.
     */
    private static int sampleRadius(int prefabExtent, int configured) {
        if (configured > 0) {
            return Math.min(MAX_SAMPLE_RADIUS, configured);
        }
        int fromExtent = Math.max(4, Math.min(MAX_SAMPLE_RADIUS, prefabExtent / 2));
        return Math.min(fromExtent, DEFAULT_SAMPLE_RADIUS + Math.min(24, prefabExtent / 8));
    }

    private static boolean isFootprintSample(int sx, int sz, int radius) {
        if (sx == 0 && sz == 0) {
            return true;
        }
        return (Math.abs(sx) == radius || sx == 0) && (Math.abs(sz) == radius || sz == 0);
    }

    /**
     * Water if the ground is at or below the biome water surface Y, if the biome name
     * looks like a water biome, or (inside the scanned chunk) if live fluid is found.
     * Uses ground height at (x,z), not the mid-prefab Y.
     */
    private static boolean isWaterColumn(
            @Nonnull World world,
            int worldSeed,
            int wx,
            int terrainHeight,
            int wz,
            @Nonnull ChunkGenerator chunkGen,
            long scanChunk
    ) {
        ZoneBiomeResult zb = chunkGen.getZoneBiomeResultAt(worldSeed, wx, wz);
        if (zb != null && zb.getBiome() != null) {
            Biome biome = zb.getBiome();
            WaterContainer water = biome.getWaterContainer();
            if (water != null && water.hasEntries()) {
                int waterMax = water.getMaxHeight(worldSeed, wx, wz);
                if (WaterContainer.isValidWaterHeight(waterMax) && terrainHeight <= waterMax) {
                    return true;
                }
            }
            if (looksLikeWaterBiome(biome.getName())) {
                return true;
            }
        }

        // Live block reads are limited to the scanned chunk. Both the surface cell and the cell
        // below it count, and underY is clamped so it never goes below 0.
        if (ChunkUtil.indexChunkFromBlock(wx, wz) == scanChunk) {
            int underY = Math.max(0, terrainHeight - 1);
            return WorldBlocks.fluidId(world, wx, terrainHeight, wz) != 0
                    || WorldBlocks.fluidId(world, wx, underY, wz) != 0
                    || isFluidLikeBlock(WorldBlocks.blockType(world, wx, underY, wz));
        }
        return false;
    }

    /**
     * Inside the scanned chunk the centre needs a solid live block just under y. Outside it no
     * blocks are read; instead a generated water column counts as no support unless water is
     * allowed.
     */
    private static boolean hasSolidSupport(
            @Nonnull World world,
            int worldSeed,
            int x,
            int y,
            int z,
            int radius,
            @Nonnull ChunkGenerator chunkGen,
            long scanChunk,
            boolean allowWater
    ) {
        if (ChunkUtil.indexChunkFromBlock(x, z) == scanChunk) {
            if (!columnHasSolidUnder(world, x, y, z)) {
                return false;
            }
        } else if (!allowWater && isWaterColumn(world, worldSeed, x, chunkGen.getHeight(worldSeed, x, z), z, chunkGen, Long.MIN_VALUE)) {
            return false;
        }

        // Radius 0 has no corners to check, so the centre alone decides.
        if (radius <= 0) {
            return true;
        }
        int[] corners = {-radius, radius};
        for (int sx : corners) {
            for (int sz : corners) {
                int wx = x + sx;
                int wz = z + sz;
                // Corners outside the scanned chunk are skipped rather than failed, so a footprint
                // that crosses a chunk edge is only partly verified.
                if (ChunkUtil.indexChunkFromBlock(wx, wz) != scanChunk) {
                    continue;
                }
                // Corners are tested at their generated ground height, not at the candidate y.
                if (!columnHasSolidUnder(world, wx, chunkGen.getHeight(worldSeed, wx, wz), wz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks at the block one below pasteY; a null block is treated as BlockType.EMPTY.
     */
    private static boolean columnHasSolidUnder(@Nonnull World world, int wx, int pasteY, int wz) {
        int underY = Math.max(0, pasteY - 1);
        BlockType under = WorldBlocks.blockType(world, wx, underY, wz);
        if (under == null) {
            under = BlockType.EMPTY;
        }
        String bare = BlockClassifier.bareLowerId(under);
        // Ice ids count as solid before the fluid test, so an ice block still supports a structure
        // even when a fluid is reported in the same cell.
        if (bare.equals("rock_ice") || bare.startsWith("rock_ice_")) {
            return true;
        }
        if (WorldBlocks.fluidId(world, wx, underY, wz) != 0 || isFluidLikeBlock(under)) {
            return false;
        }
        // Solid here means not empty, not an editor-empty block and not an editor or helper block.
        return under != BlockType.EMPTY
                && !BlockClassifier.isEditorEmpty(under)
                && !"empty".equals(bare)
                && !BlockClassifier.isEditorOrHelper(under);
    }

    /**
     * Matches by substring on the lower-cased name, so any name containing one of these words
     * counts as water. A null or empty name never does.
     */
    private static boolean looksLikeWaterBiome(@Nullable String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("ocean")
                || lower.contains("lake")
                || lower.contains("river")
                || lower.contains("swamp")
                || lower.contains("marsh")
                || lower.contains("sea")
                || lower.contains("water");
    }

    /**
     * Matches by substring on the lower-cased block id; a missing type or id is not fluid.
     */
    private static boolean isFluidLikeBlock(@Nullable BlockType type) {
        if (type == null || type.getId() == null) {
            return false;
        }
        String lower = type.getId().toLowerCase(Locale.ROOT);
        return lower.contains("fluid_")
                || lower.contains("water")
                || lower.contains("lava")
                || lower.contains("ice_water");
    }
}
