/*
 * Stand-in for the Hytale world generator's ChunkGenerator. Here it is a flat terrain generator:
 * every column has the same ground height, lies in one zone and one biome, and the world has no
 * unique prefabs. getHeight() is the first free y above the ground: the ground's top block is at
 * getHeight() - 1. The biome's water container (none by default) says up to which y water fills.
 */
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.container.UniquePrefabContainer;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A flat world generator. */
public class ChunkGenerator implements IWorldGen {

    /** Default ground height (first free y). */
    public static final int DEFAULT_HEIGHT = 64;
    /** Default zone name. */
    public static final String DEFAULT_ZONE = "Zone1";
    /** Default biome name. */
    public static final String DEFAULT_BIOME = "Plains";

    private final int height;
    private final ZoneBiomeResult result;

    /** Flat ground at {@link #DEFAULT_HEIGHT}, zone {@link #DEFAULT_ZONE}, a dry {@link #DEFAULT_BIOME} biome. */
    public ChunkGenerator() {
        this(DEFAULT_HEIGHT, DEFAULT_ZONE, new Biome(DEFAULT_BIOME, new WaterContainer()));
    }

    /**
     * Flat ground whose first free y is {@code height}, in one zone and biome.
     *
     * @param height   first y above the ground (1..319)
     * @param zoneName the zone every column lies in
     * @param biome    the biome every column lies in
     */
    public ChunkGenerator(int height, @Nonnull String zoneName, @Nonnull Biome biome) {
        this.height = height;
        this.result = new ZoneBiomeResult(new ZoneBiomeResult.ZoneResult(new ZoneBiomeResult.Zone(zoneName)), biome);
    }

    /** Zone and biome of column (x, z): the same for every column. */
    @Nonnull
    public ZoneBiomeResult getZoneBiomeResultAt(int seed, int x, int z) {
        return result;
    }

    /** The first free y above the ground at (x, z). */
    public int getHeight(int seed, int x, int z) {
        return height;
    }

    /** The surface height found between the interpreter's thresholds; on flat ground, {@link #getHeight}. */
    public int generateHeightBetween(int seed, int x, int z, @Nullable IHeightThresholdInterpreter interpreter) {
        return height;
    }

    /** The world's unique prefabs: none. */
    @Nonnull
    public UniquePrefabContainer.UniquePrefabEntry[] getUniquePrefabs(int seed) {
        return new UniquePrefabContainer.UniquePrefabEntry[0];
    }
}
