/*
 * Stand-in for the Hytale world generator's WaterContainer: the water a biome fills in up to a
 * level. Each entry names the water block and the height range it fills.
 */
package com.hypixel.hytale.builtin.worldgen.container;

import javax.annotation.Nonnull;

/** A biome's water. */
public class WaterContainer {

    /** Returned by {@link #getMaxHeight} when the biome has no water. */
    public static final int NO_WATER = Integer.MIN_VALUE;

    /** One water layer: the block it is made of and the y range it fills (inclusive). */
    public static class Entry {
        private final String block;
        private final int minHeight;
        private final int maxHeight;

        public Entry(@Nonnull String block, int minHeight, int maxHeight) {
            this.block = block;
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
        }

        /** The water block's name, e.g. {@code Water_Source}. */
        @Nonnull
        public String getBlock() {
            return block;
        }

        public int getMinHeight() {
            return minHeight;
        }

        public int getMaxHeight() {
            return maxHeight;
        }
    }

    private final Entry[] entries;

    public WaterContainer(@Nonnull Entry... entries) {
        this.entries = entries.clone();
    }

    public boolean hasEntries() {
        return entries.length > 0;
    }

    @Nonnull
    public Entry[] getEntries() {
        return entries.clone();
    }

    /** The highest water y at (x, z), or {@link #NO_WATER}. */
    public int getMaxHeight(int seed, int x, int z) {
        int max = NO_WATER;
        for (Entry e : entries) {
            max = Math.max(max, e.getMaxHeight());
        }
        return max;
    }

    /** Whether {@code height} is a real water level (not {@link #NO_WATER}, not below 0). */
    public static boolean isValidWaterHeight(int height) {
        return height != NO_WATER && height >= 0;
    }
}
