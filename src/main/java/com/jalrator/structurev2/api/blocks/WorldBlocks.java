/*
 * Static block reads and writes against chunks that are already in memory. Every lookup goes
 * through the world's chunk store without asking it to load anything: chunk data through
 * getChunkReference and the chunk's components, block and fluid cells through
 * getChunkSectionReference and the section's ChunkSection and FluidSection components. When the
 * chunk or section is not in memory, reads give their "not loaded" answer (null, 0 or -1 as each
 * method says) and writes do nothing and return false. Positions are world block coordinates.
 * Meant for the world thread, like the chunk store itself.
 */
package com.jalrator.structurev2.api.blocks;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Block, fluid, rotation and block-entity access for chunks held in memory.
 *
 * <p>Nothing here loads or generates a chunk; use {@link ChunkLoads} for that. A chunk that is
 * not in memory reads as "not loaded" and refuses writes.</p>
 */
public final class WorldBlocks {

    /** Highest block y of the world (sections 0..9 of 32 blocks). */
    static final int TOP_Y = 319;

    /** Write flags of a plain block write, the same bits paste writes use. */
    private static final int STATE_WRITE_FLAGS = 15;

    private WorldBlocks() {
    }

    // ================================================================= chunks

    /** The chunk's entity reference when the chunk is in memory, else null. */
    @Nullable
    public static Ref<ChunkStore> chunkRefIfInMemory(@Nonnull World world, long chunkIndex) {
        Ref<ChunkStore> ref = world.getChunkStore().getChunkReference(chunkIndex);
        // A stale ref is the same as no chunk.
        return ref != null && ref.isValid() ? ref : null;
    }

    /** The chunk when it is in memory, else null. */
    @Nullable
    public static WorldChunk worldChunkIfInMemory(@Nonnull World world, long chunkIndex) {
        Ref<ChunkStore> ref = chunkRefIfInMemory(world, chunkIndex);
        return ref == null ? null : ref.getStore().getComponent(ref, WorldChunk.getComponentType());
    }

    /** The chunk holding block column ({@code x}, {@code z}) when it is in memory, else null. */
    @Nullable
    public static WorldChunk worldChunkIfInMemory(@Nonnull World world, int x, int z) {
        return worldChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z));
    }

    /** Column data (biome tint) of the chunk holding ({@code x}, {@code z}), or null when not in memory. */
    @Nullable
    public static BlockChunk blockChunkAt(@Nonnull World world, int x, int z) {
        Ref<ChunkStore> ref = chunkRefIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z));
        return ref == null ? null : ref.getStore().getComponent(ref, BlockChunk.getComponentType());
    }

    // ================================================================== reads

    /** Block id at a position; 0 (air) when its section is not in memory or y is outside 0..319. */
    public static int blockId(@Nonnull World world, int x, int y, int z) {
        ChunkSection section = section(world, x, y, z);
        return section == null ? 0 : section.getBlock(x, y, z);
    }

    /**
     * Block type at a position: {@link BlockType#EMPTY} for air, {@link BlockType#UNKNOWN} for an
     * id without an asset, null when its section is not in memory.
     */
    @Nullable
    public static BlockType blockType(@Nonnull World world, int x, int y, int z) {
        ChunkSection section = section(world, x, y, z);
        if (section == null) return null;
        int id = section.getBlock(x, y, z);
        if (id == 0) return BlockType.EMPTY;
        BlockType type = BlockType.getAssetMap().getAsset(id);
        return type != null ? type : BlockType.UNKNOWN;
    }

    /** Rotation index of the block at a position; 0 when its section is not in memory. */
    public static int rotationIndex(@Nonnull World world, int x, int y, int z) {
        ChunkSection section = section(world, x, y, z);
        return section == null ? 0 : section.getRotationIndex(x, y, z);
    }

    /** Fluid id at a position; 0 (no fluid) when the section or its fluid data is not in memory. */
    public static int fluidId(@Nonnull World world, int x, int y, int z) {
        Ref<ChunkStore> ref = sectionRef(world, x, y, z);
        if (ref == null) return 0;
        // Read only: a section without fluid data has none, and none is created here.
        FluidSection fluids = ref.getStore().getComponent(ref, FluidSection.getComponentType());
        return fluids == null ? 0 : fluids.getFluidId(x, y, z);
    }

    /**
     * Y of the highest non-air block in the column, scanning the sections in memory from the top;
     * 0 when the column is empty or its chunk is not in memory.
     */
    public static int columnHeightIfLoaded(@Nonnull World world, int x, int z) {
        for (int sy = ChunkUtil.chunkCoordinate(TOP_Y); sy >= 0; sy--) {
            ChunkSection section = section(world, x, ChunkUtil.minBlock(sy), z);
            if (section == null) continue;
            for (int y = ChunkUtil.maxBlock(sy); y >= ChunkUtil.minBlock(sy); y--) {
                if (section.getBlock(x, y, z) != 0) {
                    return y;
                }
            }
        }
        return 0;
    }

    /** The block entity at a position, or null when there is none or its chunk is not in memory. */
    @Nullable
    public static Ref<ChunkStore> blockEntityRefAt(@Nonnull World world, int x, int y, int z) {
        WorldChunk chunk = worldChunkIfInMemory(world, x, z);
        return chunk == null ? null : chunk.getBlockComponentEntity(x, y, z);
    }

    /**
     * A copy of the block entity's components at a position, or null when there is none or its
     * chunk is not in memory. Changing the copy does not change the block entity.
     */
    @Nullable
    public static Holder<ChunkStore> blockEntityHolderAt(@Nonnull World world, int x, int y, int z) {
        WorldChunk chunk = worldChunkIfInMemory(world, x, z);
        return chunk == null ? null : chunk.getBlockComponentHolder(x, y, z);
    }

    // ================================================================= writes

    /**
     * Writes a block through the host's block operation. Returns false, writing nothing, when the
     * section is not in memory.
     */
    public static boolean setBlock(@Nonnull World world, int x, int y, int z, int blockId,
                                   @Nonnull BlockType type, int rotation, int filler, int flags) {
        Ref<ChunkStore> ref = sectionRef(world, x, y, z);
        if (ref == null) return false;
        BlockOperations.setBlock(world.getChunkStore(), ref, x, y, z, blockId, type, rotation, filler, flags);
        return true;
    }

    /**
     * Gives the block at a position its block entity: {@code holder}'s components become the
     * entity, and a null holder removes it. When the position does not already hold {@code type}
     * with {@code rotation}, that block is written first so block and entity stay in step. Returns
     * false, writing nothing, when the chunk or section is not in memory or the type has no id.
     */
    public static boolean setBlockEntity(@Nonnull World world, int x, int y, int z, @Nonnull BlockType type,
                                         int rotation, @Nullable Holder<ChunkStore> holder) {
        WorldChunk chunk = worldChunkIfInMemory(world, x, z);
        ChunkSection section = section(world, x, y, z);
        if (chunk == null || section == null) return false;
        int blockId = type == BlockType.EMPTY ? 0
                : BlockType.getAssetMap().getIndexOrDefault(type.getId(), Integer.MIN_VALUE);
        if (blockId == Integer.MIN_VALUE) return false;
        if (section.getBlock(x, y, z) != blockId || section.getRotationIndex(x, y, z) != rotation) {
            setBlock(world, x, y, z, blockId, type, rotation, 0, STATE_WRITE_FLAGS);
        }
        chunk.setBlockComponentHolder(x, y, z, holder);
        return true;
    }

    // ============================================================== internals

    /** The live section reference holding a position, or null when not in memory or y is out of range. */
    @Nullable
    private static Ref<ChunkStore> sectionRef(@Nonnull World world, int x, int y, int z) {
        if (y < 0 || y > TOP_Y) return null;
        Ref<ChunkStore> ref = world.getChunkStore().getChunkSectionReference(
                ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(y), ChunkUtil.chunkCoordinate(z));
        return ref != null && ref.isValid() ? ref : null;
    }

    @Nullable
    private static ChunkSection section(@Nonnull World world, int x, int y, int z) {
        Ref<ChunkStore> ref = sectionRef(world, x, y, z);
        return ref == null ? null : ref.getStore().getComponent(ref, ChunkSection.getComponentType());
    }
}
