/*
 * Stand-in for the Hytale server's IPrefabBuffer: read access to a loaded prefab. Here it walks
 * the prefab's columns (blocks, fluids, block components, entities) and its child prefab
 * references, either rotated by the call's rotation (forEach) or as stored (forEachRaw), and
 * reports the prefab's anchor and extents per rotation. Walks are deterministic: the same buffer,
 * rotation and Random state visit the same cells in the same order, and a visitor may start
 * another walk (on this or another buffer) from inside a callback.
 */
package com.hypixel.hytale.server.core.prefab.selection.buffer.impl;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Read access to a loaded prefab. Coordinates are relative to the prefab's anchor. */
public interface IPrefabBuffer {

    /** Decides whether a column is visited; {@code blocks} is the column's block count. */
    @FunctionalInterface
    interface ColumnPredicate<T> {
        boolean test(int x, int z, int blocks, T t);
    }

    /** One block cell (with the fluid in the same cell) of a rotated walk. */
    @FunctionalInterface
    interface BlockConsumer<T> {
        void accept(int x, int y, int z, int blockId, @Nullable Holder<ChunkStore> holder, int support,
                    int rotation, int filler, T t, int fluidId, int fluidLevel);
    }

    /** The entities standing in one column; positions in the holders are unrotated, anchor-relative. */
    @FunctionalInterface
    interface EntityConsumer<T> {
        void accept(int x, int z, @Nullable Holder<EntityStore>[] holders, T t);
    }

    /** One child prefab reference of a rotated walk; {@code rotation} is the child's own turn. */
    @FunctionalInterface
    interface ChildConsumer<T> {
        void accept(int x, int y, int z, @Nullable String path, boolean fitHeightmap, boolean inheritSeed,
                    boolean inheritHeightCondition, @Nullable PrefabWeights weights,
                    @Nullable PrefabRotation rotation, T t);
    }

    /** One block cell exactly as stored. */
    @FunctionalInterface
    interface RawBlockConsumer<T> {
        void accept(int x, int y, int z, int mask, int blockId, float chance, @Nullable Holder<ChunkStore> holder,
                    int support, int rotation, int filler, T t);
    }

    /** One fluid cell exactly as stored. */
    @FunctionalInterface
    interface FluidConsumer<T> {
        void accept(int x, int y, int z, int fluidId, int level, T t);
    }

    /** A column test that accepts every column. */
    @Nonnull
    static <T> ColumnPredicate<T> iterateAllColumns() {
        return (x, z, blocks, t) -> true;
    }

    /**
     * Visits every accepted column with coordinates rotated by {@code call.rotation}: its block
     * cells bottom to top (a block whose chance is below 1 is kept when {@code call.random} rolls
     * under it), then its entities; then every child prefab reference. Null visitors are skipped.
     */
    <T extends PrefabBufferCall> void forEach(@Nonnull ColumnPredicate<T> columnTest,
                                              @Nullable BlockConsumer<T> blockVisitor,
                                              @Nullable EntityConsumer<T> entityVisitor,
                                              @Nullable ChildConsumer<T> childVisitor,
                                              T call);

    /** Visits every column, block cell, fluid cell and entity column as stored, unrotated, with no chance rolls. */
    <T> void forEachRaw(@Nonnull ColumnPredicate<T> columnTest,
                        @Nullable RawBlockConsumer<T> blockVisitor,
                        @Nullable FluidConsumer<T> fluidVisitor,
                        @Nullable EntityConsumer<T> entityVisitor,
                        T t);

    /** Child prefab references, unrotated. */
    @Nonnull
    PrefabBuffer.ChildPrefab[] getChildPrefabs();

    int getAnchorX();

    int getAnchorY();

    int getAnchorZ();

    int getMinX(@Nonnull PrefabRotation rotation);

    int getMaxX(@Nonnull PrefabRotation rotation);

    int getMinZ(@Nonnull PrefabRotation rotation);

    int getMaxZ(@Nonnull PrefabRotation rotation);

    int getMinY();

    int getMaxY();

    /** Lowest block y of the column at rotated (x, z); the prefab's min y when the column has no block. */
    int getMinYAt(@Nonnull PrefabRotation rotation, int x, int z);

    /** Highest block y of the column at rotated (x, z); the prefab's max y when the column has no block. */
    int getMaxYAt(@Nonnull PrefabRotation rotation, int x, int z);

    /** Number of stored columns. */
    int getColumnCount();

    /** Largest horizontal distance of any cell from the anchor. */
    int getMaximumExtend();
}
