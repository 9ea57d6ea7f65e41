/*
 * Immutable inclusive block box: six integer bounds, min and max on each axis. A box is valid
 * when no axis is inverted; EMPTY is the one invalid box, and of() turns any inverted input into
 * EMPTY so an invalid box written to a sidecar reads back invalid. Invalid boxes never intersect,
 * touch a chunk or contain a point. Chunk tests use 32-block chunks through ChunkUtil.
 */
package com.jalrator.structurev2.api;

import com.hypixel.hytale.math.util.ChunkUtil;

import javax.annotation.Nonnull;

/**
 * Axis-aligned block bounds, inclusive on both ends: a box from 0 to 0 on every axis is the single
 * block at the origin.
 */
public record BlockBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** The invalid box: min above max on every axis. Stands for "no bounds known". */
    public static final BlockBox EMPTY = new BlockBox(0, 0, 0, -1, -1, -1);

    /**
     * Box from the six bounds as given. Bounds that are inverted on any axis yield {@link #EMPTY}
     * rather than being swapped, so EMPTY's own bounds come back as EMPTY.
     */
    @Nonnull
    public static BlockBox of(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            return EMPTY;
        }
        return new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** True when no axis is inverted. */
    public boolean isValid() {
        return minX <= maxX && minY <= maxY && minZ <= maxZ;
    }

    /**
     * Grown by {@code xz} blocks on X and Z and by {@code y} blocks on Y, on both sides. An invalid
     * box stays as it is, so growing never turns "no bounds" into a real box.
     */
    @Nonnull
    public BlockBox expand(int xz, int y) {
        if (!isValid()) {
            return this;
        }
        return of(minX - xz, minY - y, minZ - xz, maxX + xz, maxY + y, maxZ + xz);
    }

    /** True when both boxes are valid and share at least one block; touching faces count. */
    public boolean intersects(@Nonnull BlockBox other) {
        return isValid() && other.isValid()
                && minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }

    /** True when the box's X/Z footprint reaches into chunk ({@code chunkX}, {@code chunkZ}). */
    public boolean overlapsChunk(int chunkX, int chunkZ) {
        return isValid()
                && ChunkUtil.chunkCoordinate(minX) <= chunkX && chunkX <= ChunkUtil.chunkCoordinate(maxX)
                && ChunkUtil.chunkCoordinate(minZ) <= chunkZ && chunkZ <= ChunkUtil.chunkCoordinate(maxZ);
    }

    /**
     * True when the position lies inside the box. A position counts as inside its block, so
     * (maxX + 0.9) is still inside while (maxX + 1) is not.
     */
    public boolean contains(double x, double y, double z) {
        return containsXZ(x, z) && y >= minY && y < maxY + 1.0;
    }

    /** {@link #contains} ignoring Y. */
    public boolean containsXZ(double x, double z) {
        return isValid()
                && x >= minX && x < maxX + 1.0
                && z >= minZ && z < maxZ + 1.0;
    }

    /** Centre on X in block space, e.g. 5.0 for the box 0..9 (ten blocks from 0.0 to 10.0). */
    public double centerX() {
        return (minX + maxX + 1) / 2.0;
    }

    /** Centre on Y in block space. */
    public double centerY() {
        return (minY + maxY + 1) / 2.0;
    }

    /** Centre on Z in block space. */
    public double centerZ() {
        return (minZ + maxZ + 1) / 2.0;
    }
}
