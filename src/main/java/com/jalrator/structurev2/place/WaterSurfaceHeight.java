/*
 * Finds the Y of the water surface for a column. It first trusts the biome's WaterContainer when
 * the generated ground lies at or below its maximum height, and otherwise scans live world blocks
 * downward for the first fluid. -1 means no surface was found, or no world was given for the
 * fallback scan.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.blocks.WorldBlocks;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Resolves the water surface Y of a column. */
public final class WaterSurfaceHeight {
    /**
     * Starting Y of the downward fluid scan.
     */
    static final int TOP_Y = 319;

    private WaterSurfaceHeight() {
    }

    /** Prefers biome {@link WaterContainer} when the column lies underwater; else scans the live world's fluid. */
    public static int resolve(@Nullable World world, int worldSeed, int x, int z, @Nonnull ChunkGenerator chunkGen) {
        ZoneBiomeResult zb = chunkGen.getZoneBiomeResultAt(worldSeed, x, z);
        if (zb != null && zb.getBiome() != null) {
            WaterContainer water = zb.getBiome().getWaterContainer();
            if (water != null && water.hasEntries()) {
                int waterMax = water.getMaxHeight(worldSeed, x, z);
                // A valid water height alone is not enough; the generated ground must also be at
                // or below it, so dry land inside a water-bearing biome falls through to the live
                // scan.
                if (WaterContainer.isValidWaterHeight(waterMax) && chunkGen.getHeight(worldSeed, x, z) <= waterMax) {
                    return waterMax;
                }
            }
        }
        // Without a world there is nothing to scan, so -1 is returned.
        return world != null ? fluidSurfaceFromWorld(world, x, z) : -1;
    }

    /** Topmost fluid Y scanning down from the top, or -1 when a solid block or nothing is found first. */
    public static int fluidSurfaceFromWorld(@Nonnull World world, int x, int z) {
        // The scan stops at y 1, so y 0 is never read.
        for (int y = TOP_Y; y >= 1; y--) {
            // Fluid is tested before the block id, so a cell holding both fluid and a block still
            // counts as the surface.
            if (WorldBlocks.fluidId(world, x, y, z) != 0) {
                return y;
            }
            if (WorldBlocks.blockId(world, x, y, z) != 0) {
                return -1;
            }
        }
        return -1;
    }
}
