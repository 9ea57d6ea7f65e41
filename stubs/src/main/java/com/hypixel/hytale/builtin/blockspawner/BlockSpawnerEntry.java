/*
 * Stand-in for the Hytale server's BlockSpawnerEntry: one weighted choice of a block spawner
 * table, a block name with optional block components and a rotation mode.
 */
package com.hypixel.hytale.builtin.blockspawner;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One entry of a block spawner table. */
public class BlockSpawnerEntry {
    /** How the spawned block is rotated. */
    public enum RotationMode {
        /** No rotation. */
        NONE,
        /** A rotation chosen from the position. */
        RANDOM,
        /** The yaw of the spawner block being replaced. */
        INHERIT
    }

    @Nullable
    private final String blockName;
    private final double weight;
    @Nullable
    private final RotationMode rotationMode;
    @Nullable
    private final JsonObject components;

    /** Host side: an entry. */
    public BlockSpawnerEntry(@Nullable String blockName, double weight, @Nullable RotationMode rotationMode,
                             @Nullable JsonObject components) {
        this.blockName = blockName;
        this.weight = weight;
        this.rotationMode = rotationMode;
        this.components = components;
    }

    @Nullable
    public String getBlockName() {
        return blockName;
    }

    /** Host side: the entry's weight in its table. */
    public double getWeight() {
        return weight;
    }

    @Nullable
    public RotationMode getRotationMode() {
        return rotationMode;
    }

    /** A fresh holder of the entry's block components, or null when it has none. */
    @Nullable
    public Holder<ChunkStore> getBlockComponents() {
        return components == null ? null : ChunkStore.REGISTRY.fromJson(components);
    }
}
