/*
 * Stand-in for the Hytale server's FluidSection: the fluid component of a chunk section entity,
 * a fluid id and level per position (arrays made on the first write). Fluid ids are block type
 * indexes (e.g. Water_Source); 0 means no fluid.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/** Fluids of a chunk section. */
public class FluidSection implements Component<ChunkStore> {
    private static final int VOLUME = 32 * 32 * 32;
    private static final ComponentType<ChunkStore, FluidSection> TYPE =
            ChunkStore.REGISTRY.register("FluidSection", FluidSection.class, FluidSection::new);

    private int x;
    private int y;
    private int z;
    private int[] ids;
    private byte[] levels;

    @Nonnull
    public static ComponentType<ChunkStore, FluidSection> getComponentType() {
        return TYPE;
    }

    /** Binds the section to chunk x, section y, chunk z. */
    public void load(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets the fluid at a position (world or local coordinates); id 0 clears it. */
    public void setFluid(int x, int y, int z, int fluidId, byte level) {
        int i = ChunkSection.index(x, y, z);
        if (ids == null) {
            if (fluidId == 0) {
                return;
            }
            ids = new int[VOLUME];
            levels = new byte[VOLUME];
        }
        ids[i] = fluidId;
        levels[i] = fluidId == 0 ? 0 : level;
    }

    /** The fluid id at a position (0 = none). */
    public int getFluidId(int x, int y, int z) {
        return ids == null ? 0 : ids[ChunkSection.index(x, y, z)];
    }

    /** The fluid level at a position. */
    public byte getFluidLevel(int x, int y, int z) {
        return levels == null ? 0 : levels[ChunkSection.index(x, y, z)];
    }

    /** Host side: the raw arrays (null when never written), for saving. */
    public int[] rawIds() {
        return ids;
    }

    public byte[] rawLevels() {
        return levels;
    }

    /** Host side: replaces the raw arrays, for loading. */
    public void setRaw(int[] ids, byte[] levels) {
        this.ids = ids;
        this.levels = levels;
    }

    /** A deep copy. */
    public FluidSection clone() {
        FluidSection c = new FluidSection();
        c.load(x, y, z);
        c.ids = ids == null ? null : ids.clone();
        c.levels = levels == null ? null : levels.clone();
        return c;
    }
}
