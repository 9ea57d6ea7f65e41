/*
 * Stand-in for the Hytale world generator's Biome: a named biome with its water.
 */
package com.hypixel.hytale.builtin.worldgen.biome;

import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;

import javax.annotation.Nonnull;

/** A biome. */
public class Biome {

    private final String name;
    private final WaterContainer waterContainer;

    public Biome(@Nonnull String name, @Nonnull WaterContainer waterContainer) {
        this.name = name;
        this.waterContainer = waterContainer;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public WaterContainer getWaterContainer() {
        return waterContainer;
    }

    @Override
    public String toString() {
        return name;
    }
}
