/*
 * Stand-in for the Hytale server's PrefabBuffer: one loaded prefab, held in memory as columns of
 * block, fluid and entity cells plus a list of child prefab references. It is built by
 * BsonPrefabBufferDeserializer from a *.prefab.json document and never changes afterwards;
 * newAccess() hands out IPrefabBuffer views over it. Coordinates are relative to the anchor.
 */
package com.hypixel.hytale.server.core.prefab.selection.buffer.impl;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.VariantRotation;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockRotationUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A loaded prefab. */
public class PrefabBuffer {

    /** A block cell as read from the file (anchor-relative). */
    public record BlockCell(int x, int y, int z, int blockId, int rotation, int filler, int support, float chance,
                            @Nullable Holder<ChunkStore> holder) {
    }

    /** A fluid cell as read from the file (anchor-relative). */
    public record FluidCell(int x, int y, int z, int fluidId, int level) {
    }

    /** An entity standing in column (x, z); its holder's position is anchor-relative. */
    public record EntityCell(int x, int z, @Nonnull Holder<EntityStore> holder) {
    }

    /** A reference to another prefab placed at an offset inside this one. */
    public static class ChildPrefab {
        private final int x;
        private final int y;
        private final int z;
        private final String path;
        private final boolean fitHeightmap;
        private final boolean inheritSeed;
        private final boolean inheritHeightCondition;
        private final PrefabWeights weights;
        private final PrefabRotation rotation;

        public ChildPrefab(int x, int y, int z, @Nullable String path, boolean fitHeightmap, boolean inheritSeed,
                           boolean inheritHeightCondition, @Nullable PrefabWeights weights,
                           @Nullable PrefabRotation rotation) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.path = path;
            this.fitHeightmap = fitHeightmap;
            this.inheritSeed = inheritSeed;
            this.inheritHeightCondition = inheritHeightCondition;
            this.weights = weights;
            this.rotation = rotation;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        /** Prefab key or path of the child (may name a weighted set through {@link #getWeights()}). */
        @Nullable
        public String getPath() {
            return path;
        }

        public boolean isFitHeightmap() {
            return fitHeightmap;
        }

        public boolean isInheritSeed() {
            return inheritSeed;
        }

        public boolean isInheritHeightCondition() {
            return inheritHeightCondition;
        }

        @Nullable
        public PrefabWeights getWeights() {
            return weights;
        }

        /** The child's own turn relative to this prefab; null means none. */
        @Nullable
        public PrefabRotation getRotation() {
            return rotation;
        }
    }

    /** One column's cells, block and fluid cells sorted by y. */
    private static final class Column {
        final int x;
        final int z;
        final List<BlockCell> blocks = new ArrayList<>();
        final List<FluidCell> fluids = new ArrayList<>();
        final List<Holder<EntityStore>> entities = new ArrayList<>();
        /** Cells in y order: block and fluid of the same y merged. */
        int[] ys;
        BlockCell[] cellBlocks;
        FluidCell[] cellFluids;
        Holder<EntityStore>[] entityArray;
        int minBlockY;
        int maxBlockY;

        Column(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @SuppressWarnings("unchecked")
        void seal(int fallbackMinY, int fallbackMaxY) {
            blocks.sort(Comparator.comparingInt(BlockCell::y));
            fluids.sort(Comparator.comparingInt(FluidCell::y));
            TreeMap<Integer, Object[]> cells = new TreeMap<>();
            for (BlockCell b : blocks) {
                cells.computeIfAbsent(b.y(), k -> new Object[2])[0] = b;
            }
            for (FluidCell f : fluids) {
                cells.computeIfAbsent(f.y(), k -> new Object[2])[1] = f;
            }
            ys = new int[cells.size()];
            cellBlocks = new BlockCell[cells.size()];
            cellFluids = new FluidCell[cells.size()];
            int i = 0;
            for (Map.Entry<Integer, Object[]> e : cells.entrySet()) {
                ys[i] = e.getKey();
                cellBlocks[i] = (BlockCell) e.getValue()[0];
                cellFluids[i] = (FluidCell) e.getValue()[1];
                i++;
            }
            entityArray = entities.isEmpty() ? null : entities.toArray(new Holder[0]);
            if (!blocks.isEmpty()) {
                minBlockY = blocks.get(0).y();
                maxBlockY = blocks.get(blocks.size() - 1).y();
            } else if (!fluids.isEmpty()) {
                minBlockY = fluids.get(0).y();
                maxBlockY = fluids.get(fluids.size() - 1).y();
            } else {
                minBlockY = fallbackMinY;
                maxBlockY = fallbackMaxY;
            }
        }
    }

    private final int anchorX;
    private final int anchorY;
    private final int anchorZ;
    private final Column[] columns;
    private final Map<Long, Column> columnIndex = new java.util.HashMap<>();
    private final ChildPrefab[] children;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;
    private final int minZ;
    private final int maxZ;

    /**
     * Builds a prefab (read from {@code path}, null when built in memory) from its cells. Columns
     * are ordered by x then z; cells keep one block and one fluid per position (a later entry for
     * the same position replaces an earlier one; a fluid whose id is 0 means no fluid).
     */
    public PrefabBuffer(@Nullable Path path, int anchorX, int anchorY, int anchorZ, @Nonnull List<BlockCell> blocks,
                        @Nonnull List<FluidCell> fluids, @Nonnull List<EntityCell> entities,
                        @Nonnull List<ChildPrefab> children) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.children = children.toArray(new ChildPrefab[0]);
        TreeMap<Long, Column> sorted = new TreeMap<>();
        Map<Long, BlockCell> lastBlock = new java.util.LinkedHashMap<>();
        Map<Long, FluidCell> lastFluid = new java.util.LinkedHashMap<>();
        for (BlockCell b : blocks) {
            lastBlock.put(cellKey(b.x(), b.y(), b.z()), b);
        }
        for (FluidCell f : fluids) {
            lastFluid.put(cellKey(f.x(), f.y(), f.z()), f);
        }
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
        int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockCell b : lastBlock.values()) {
            column(sorted, b.x(), b.z()).blocks.add(b);
            x0 = Math.min(x0, b.x()); x1 = Math.max(x1, b.x());
            y0 = Math.min(y0, b.y()); y1 = Math.max(y1, b.y());
            z0 = Math.min(z0, b.z()); z1 = Math.max(z1, b.z());
        }
        for (FluidCell f : lastFluid.values()) {
            if (f.fluidId() == 0) {
                continue;
            }
            column(sorted, f.x(), f.z()).fluids.add(f);
            x0 = Math.min(x0, f.x()); x1 = Math.max(x1, f.x());
            y0 = Math.min(y0, f.y()); y1 = Math.max(y1, f.y());
            z0 = Math.min(z0, f.z()); z1 = Math.max(z1, f.z());
        }
        for (EntityCell e : entities) {
            column(sorted, e.x(), e.z()).entities.add(e.holder());
            x0 = Math.min(x0, e.x()); x1 = Math.max(x1, e.x());
            z0 = Math.min(z0, e.z()); z1 = Math.max(z1, e.z());
        }
        if (x0 > x1) {
            x0 = x1 = z0 = z1 = 0;
        }
        if (y0 > y1) {
            y0 = y1 = 0;
        }
        this.minX = x0;
        this.maxX = x1;
        this.minY = y0;
        this.maxY = y1;
        this.minZ = z0;
        this.maxZ = z1;
        this.columns = sorted.values().toArray(new Column[0]);
        for (Column c : columns) {
            c.seal(minY, maxY);
            columnIndex.put(columnKey(c.x, c.z), c);
        }
    }

    private static Column column(TreeMap<Long, Column> sorted, int x, int z) {
        return sorted.computeIfAbsent(sortKey(x, z), k -> new Column(x, z));
    }

    /** Orders columns by x then z (signed). */
    private static long sortKey(int x, int z) {
        return ((long) x << 32) + ((long) z - Integer.MIN_VALUE);
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static long cellKey(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    /** A new read view over this prefab. */
    @Nonnull
    public IPrefabBuffer newAccess() {
        return new Access();
    }

    /**
     * Turns a block's rotation index (yaw + 4 * pitch + 16 * roll) with the prefab: the yaw gains
     * the prefab's quarter turns, limited to what the block type's variant rotation allows; blocks
     * that do not rotate (variant None) keep the stored index.
     */
    private static int rotateBlock(int blockId, int rotation, @Nonnull PrefabRotation prefabRotation) {
        if (prefabRotation == PrefabRotation.ROTATION_0) {
            return rotation;
        }
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        if (type == null || type.getVariantRotation() == VariantRotation.None) {
            return rotation;
        }
        return BlockRotationUtil.getRotated(RotationTuple.get(rotation), Axis.Y,
                Rotation.NORMAL[prefabRotation.ordinal()], type.getVariantRotation()).index();
    }

    /** The IPrefabBuffer view. */
    private final class Access implements IPrefabBuffer {

        @Override
        public <T extends PrefabBufferCall> void forEach(@Nonnull ColumnPredicate<T> columnTest,
                                                         @Nullable BlockConsumer<T> blockVisitor,
                                                         @Nullable EntityConsumer<T> entityVisitor,
                                                         @Nullable ChildConsumer<T> childVisitor, T call) {
            PrefabRotation rot = call.rotation == null ? PrefabRotation.ROTATION_0 : call.rotation;
            for (Column c : columns) {
                int x = rot.getX(c.x, c.z);
                int z = rot.getZ(c.x, c.z);
                if (!columnTest.test(x, z, c.blocks.size(), call)) {
                    continue;
                }
                if (blockVisitor != null) {
                    for (int i = 0; i < c.ys.length; i++) {
                        BlockCell b = c.cellBlocks[i];
                        FluidCell f = c.cellFluids[i];
                        if (b != null && b.chance() < 1.0f && !(call.random.nextFloat() < b.chance())) {
                            b = null;
                            if (f == null) {
                                continue;
                            }
                        }
                        int fluidId = f == null ? 0 : f.fluidId();
                        int fluidLevel = f == null ? 0 : f.level();
                        if (b == null) {
                            blockVisitor.accept(x, c.ys[i], z, 0, null, 0, 0, 0, call, fluidId, fluidLevel);
                        } else {
                            blockVisitor.accept(x, c.ys[i], z, b.blockId(), b.holder(), b.support(),
                                    rotateBlock(b.blockId(), b.rotation(), rot), b.filler(), call, fluidId, fluidLevel);
                        }
                    }
                }
                if (entityVisitor != null && c.entityArray != null) {
                    entityVisitor.accept(x, z, c.entityArray, call);
                }
            }
            if (childVisitor != null) {
                for (ChildPrefab child : children) {
                    childVisitor.accept(rot.getX(child.x, child.z), child.y, rot.getZ(child.x, child.z), child.path,
                            child.fitHeightmap, child.inheritSeed, child.inheritHeightCondition, child.weights,
                            child.rotation, call);
                }
            }
        }

        @Override
        public <T> void forEachRaw(@Nonnull ColumnPredicate<T> columnTest, @Nullable RawBlockConsumer<T> blockVisitor,
                                   @Nullable FluidConsumer<T> fluidVisitor, @Nullable EntityConsumer<T> entityVisitor,
                                   T t) {
            for (Column c : columns) {
                if (!columnTest.test(c.x, c.z, c.blocks.size(), t)) {
                    continue;
                }
                if (blockVisitor != null) {
                    for (BlockCell b : c.blocks) {
                        blockVisitor.accept(b.x(), b.y(), b.z(), 0, b.blockId(), b.chance(), b.holder(), b.support(),
                                b.rotation(), b.filler(), t);
                    }
                }
                if (fluidVisitor != null) {
                    for (FluidCell f : c.fluids) {
                        fluidVisitor.accept(f.x(), f.y(), f.z(), f.fluidId(), f.level(), t);
                    }
                }
                if (entityVisitor != null && c.entityArray != null) {
                    entityVisitor.accept(c.x, c.z, c.entityArray, t);
                }
            }
        }

        @Nonnull
        @Override
        public ChildPrefab[] getChildPrefabs() {
            return children.clone();
        }

        @Override
        public int getAnchorX() {
            return anchorX;
        }

        @Override
        public int getAnchorY() {
            return anchorY;
        }

        @Override
        public int getAnchorZ() {
            return anchorZ;
        }

        @Override
        public int getMinX(@Nonnull PrefabRotation rotation) {
            return Math.min(rotation.getX(minX, minZ), rotation.getX(maxX, maxZ));
        }

        @Override
        public int getMaxX(@Nonnull PrefabRotation rotation) {
            return Math.max(rotation.getX(minX, minZ), rotation.getX(maxX, maxZ));
        }

        @Override
        public int getMinZ(@Nonnull PrefabRotation rotation) {
            return Math.min(rotation.getZ(minX, minZ), rotation.getZ(maxX, maxZ));
        }

        @Override
        public int getMaxZ(@Nonnull PrefabRotation rotation) {
            return Math.max(rotation.getZ(minX, minZ), rotation.getZ(maxX, maxZ));
        }

        @Override
        public int getMinY() {
            return minY;
        }

        @Override
        public int getMaxY() {
            return maxY;
        }

        @Override
        public int getMinYAt(@Nonnull PrefabRotation rotation, int x, int z) {
            Column c = unrotatedColumn(rotation, x, z);
            return c == null ? minY : c.minBlockY;
        }

        @Override
        public int getMaxYAt(@Nonnull PrefabRotation rotation, int x, int z) {
            Column c = unrotatedColumn(rotation, x, z);
            return c == null ? maxY : c.maxBlockY;
        }

        @Nullable
        private Column unrotatedColumn(@Nonnull PrefabRotation rotation, int x, int z) {
            PrefabRotation inverse = PrefabRotation.VALUES[(4 - rotation.ordinal()) & 3];
            return columnIndex.get(columnKey(inverse.getX(x, z), inverse.getZ(x, z)));
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public int getMaximumExtend() {
            return Math.max(Math.max(Math.abs(minX), Math.abs(maxX)), Math.max(Math.abs(minZ), Math.abs(maxZ)));
        }
    }
}
