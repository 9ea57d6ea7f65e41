/*
 * Stand-in for the Hytale world generator's ZoneBiomeResult: the zone and biome a world column
 * lies in.
 */
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Zone and biome of a column. */
public class ZoneBiomeResult {

    /** A world generation zone. */
    public record Zone(@Nonnull String name) {
    }

    /** The zone part of the result. */
    public static class ZoneResult {
        private final Zone zone;

        public ZoneResult(@Nullable Zone zone) {
            this.zone = zone;
        }

        @Nullable
        public Zone getZone() {
            return zone;
        }
    }

    private final ZoneResult zoneResult;
    private final Biome biome;

    public ZoneBiomeResult(@Nullable ZoneResult zoneResult, @Nonnull Biome biome) {
        this.zoneResult = zoneResult;
        this.biome = biome;
    }

    @Nullable
    public ZoneResult getZoneResult() {
        return zoneResult;
    }

    @Nonnull
    public Biome getBiome() {
        return biome;
    }
}
