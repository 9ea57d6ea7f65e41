/*
 * Stand-in for the Hytale server's ChunkSection: the component of a 32 x 32 x 32 chunk section
 * entity. It knows its section coordinates and, in this stand-in, also holds the section's block
 * storage: block id, rotation index and filler per position (arrays made on the first write).
 * Positions may be given as world coordinates; only their low five bits are used.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/** A chunk section: coordinates and block storage. */
public class ChunkSection implements Component<ChunkStore> {
    private static final int VOLUME = 32 * 32 * 32;
    private static final ComponentType<ChunkStore, ChunkSection> TYPE =
            ChunkStore.REGISTRY.register("ChunkSection", ChunkSection.class, ChunkSection::new);

    private int x;
    private int y;
    private int z;
    private int[] blocks;
    private byte[] rotations;
    private int[] fillers;
    private volatile boolean needsSaving;

    /** An empty section at 0, 0, 0 (set with {@link #load}). */
    public ChunkSection() {
    }

    /** Host side: an empty section at chunk x, section y, chunk z. */
    public ChunkSection(int x, int y, int z) {
        load(x, y, z);
    }

    @Nonnull
    public static ComponentType<ChunkStore, ChunkSection> getComponentType() {
        return TYPE;
    }

    /** Host side: sets the section coordinates. */
    public void load(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Chunk x. */
    public int getX() {
        return x;
    }

    /** Section y (0..9). */
    public int getY() {
        return y;
    }

    /** Chunk z. */
    public int getZ() {
        return z;
    }

    /** Marks the section changed since it was last saved. */
    public void markNeedsSaving() {
        needsSaving = true;
    }

    /** Host side: true when changed since it was last saved; clears the mark. */
    public boolean consumeNeedsSaving() {
        boolean was = needsSaving;
        needsSaving = false;
        return was;
    }

    /** Host side: the storage index of a position. */
    public static int index(int x, int y, int z) {
        return (y & 31) << 10 | (z & 31) << 5 | (x & 31);
    }

    /** Host side: block id at a position (0 = Empty). */
    public int getBlock(int x, int y, int z) {
        return blocks == null ? 0 : blocks[index(x, y, z)];
    }

    /** Host side: rotation index at a position. */
    public int getRotationIndex(int x, int y, int z) {
        return rotations == null ? 0 : rotations[index(x, y, z)];
    }

    /** Host side: filler at a position. */
    public int getFiller(int x, int y, int z) {
        return fillers == null ? 0 : fillers[index(x, y, z)];
    }

    /** Host side: stores block id, rotation and filler at a position. */
    public void setBlock(int x, int y, int z, int id, int rotation, int filler) {
        int i = index(x, y, z);
        if (blocks == null) {
            if (id == 0 && rotation == 0 && filler == 0) {
                return;
            }
            blocks = new int[VOLUME];
        }
        blocks[i] = id;
        if (rotation != 0 || rotations != null) {
            if (rotations == null) {
                rotations = new byte[VOLUME];
            }
            rotations[i] = (byte) rotation;
        }
        if (filler != 0 || fillers != null) {
            if (fillers == null) {
                fillers = new int[VOLUME];
            }
            fillers[i] = filler;
        }
        needsSaving = true;
    }

    /** Host side: the raw arrays (null when never written), for saving. */
    public int[] rawBlocks() {
        return blocks;
    }

    public byte[] rawRotations() {
        return rotations;
    }

    public int[] rawFillers() {
        return fillers;
    }

    /** Host side: replaces the raw arrays, for loading. */
    public void setRaw(int[] blocks, byte[] rotations, int[] fillers) {
        this.blocks = blocks;
        this.rotations = rotations;
        this.fillers = fillers;
    }

    /** A deep copy. */
    public ChunkSection clone() {
        ChunkSection c = new ChunkSection(x, y, z);
        c.blocks = blocks == null ? null : blocks.clone();
        c.rotations = rotations == null ? null : rotations.clone();
        c.fillers = fillers == null ? null : fillers.clone();
        return c;
    }
}
