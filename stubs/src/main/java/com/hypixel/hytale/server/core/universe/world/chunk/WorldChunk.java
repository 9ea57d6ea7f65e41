/*
 * Stand-in for the Hytale server's WorldChunk: the main component of a loaded chunk entity in a
 * world's ChunkStore. Besides its coordinates it offers the stand-in's block access for the whole
 * chunk (block, rotation, filler, fluid and block entity at a position, by world coordinates):
 * reads go to the section entities listed by the chunk's ChunkColumn, writes go through
 * BlockOperations. Block entities are entities of the same Store, kept here by position.
 * Use it on the world thread.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A loaded chunk. */
public class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE =
            ChunkStore.REGISTRY.register("WorldChunk", WorldChunk.class, WorldChunk::new);

    @Nullable
    private World world;
    private int x;
    private int z;
    @Nullable
    private Ref<ChunkStore> reference;
    /** Block entity references by position index in the chunk (see {@link #localIndex}). */
    private final Int2ObjectMap<Ref<ChunkStore>> blockEntities = new Int2ObjectOpenHashMap<>();

    /** An unbound chunk component (for the component type's factory). */
    public WorldChunk() {
    }

    /** Host side: the chunk at chunk coordinates {@code (x, z)} of {@code world}. */
    public WorldChunk(@Nonnull World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Nonnull
    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    /** Chunk x. */
    public int getX() {
        return x;
    }

    /** Chunk z. */
    public int getZ() {
        return z;
    }

    /** The packed chunk index ({@link ChunkUtil#indexChunk}). */
    public long getIndex() {
        return ChunkUtil.indexChunk(x, z);
    }

    /** The world the chunk belongs to. */
    public World getWorld() {
        return world;
    }

    /** Host side: the chunk entity's reference. */
    @Nullable
    public Ref<ChunkStore> getReference() {
        return reference;
    }

    /** Host side: binds the chunk entity's reference. */
    public void setReference(@Nullable Ref<ChunkStore> reference) {
        this.reference = reference;
    }

    /** Host side: the position index of a block inside its chunk (y 0..319). */
    public static int localIndex(int x, int y, int z) {
        return y << 10 | (z & 31) << 5 | (x & 31);
    }

    /** Host side: the live reference of the section holding block y, or null. */
    @Nullable
    public Ref<ChunkStore> getSectionReference(int y) {
        if (reference == null || y < 0 || y >= ChunkUtil.HEIGHT) {
            return null;
        }
        ChunkColumn column = reference.getStore().getComponent(reference, ChunkColumn.getComponentType());
        if (column == null) {
            return null;
        }
        Ref<ChunkStore> ref = column.getSections()[y >> 5];
        return ref != null && ref.isValid() ? ref : null;
    }

    @Nullable
    private ChunkSection section(int y) {
        Ref<ChunkStore> ref = getSectionReference(y);
        return ref == null ? null : ref.getStore().getComponent(ref, ChunkSection.getComponentType());
    }

    @Nullable
    private FluidSection fluids(int y) {
        Ref<ChunkStore> ref = getSectionReference(y);
        return ref == null ? null : ref.getStore().getComponent(ref, FluidSection.getComponentType());
    }

    /** Host side: the block id at a position (0 outside the world height). */
    public int getBlock(int x, int y, int z) {
        ChunkSection s = section(y);
        return s == null ? 0 : s.getBlock(x, y, z);
    }

    /** Host side: the block type at a position; an id without an asset gives BlockType.UNKNOWN. */
    @Nonnull
    public BlockType getBlockType(int x, int y, int z) {
        int id = getBlock(x, y, z);
        if (id == 0) {
            return BlockType.EMPTY;
        }
        BlockType type = BlockType.getAssetMap().getAsset(id);
        return type == null ? BlockType.UNKNOWN : type;
    }

    /** Host side: the rotation index at a position. */
    public int getRotationIndex(int x, int y, int z) {
        ChunkSection s = section(y);
        return s == null ? 0 : s.getRotationIndex(x, y, z);
    }

    /** Host side: the filler at a position. */
    public int getFiller(int x, int y, int z) {
        ChunkSection s = section(y);
        return s == null ? 0 : s.getFiller(x, y, z);
    }

    /** Host side: the fluid id at a position (0 = none). */
    public int getFluidId(int x, int y, int z) {
        FluidSection f = fluids(y);
        return f == null ? 0 : f.getFluidId(x, y, z);
    }

    /** Host side: the fluid level at a position. */
    public byte getFluidLevel(int x, int y, int z) {
        FluidSection f = fluids(y);
        return f == null ? 0 : f.getFluidLevel(x, y, z);
    }

    /** Host side: writes a block (see BlockOperations.setBlock); false when the section is missing. */
    public boolean setBlock(int x, int y, int z, int id, @Nonnull BlockType type, int rotation, int filler, int flags) {
        Ref<ChunkStore> ref = getSectionReference(y);
        if (ref == null) {
            return false;
        }
        BlockOperations.setBlock(ref.getStore().getExternalData(), ref, x, y, z, id, type, rotation, filler, flags);
        return true;
    }

    /** Host side: sets the fluid at a position; false when the section is missing. */
    public boolean setFluid(int x, int y, int z, int fluidId, byte level) {
        Ref<ChunkStore> ref = getSectionReference(y);
        if (ref == null) {
            return false;
        }
        Store<ChunkStore> store = ref.getStore();
        FluidSection f = store.ensureAndGetComponent(ref, FluidSection.getComponentType());
        ChunkSection s = store.getComponent(ref, ChunkSection.getComponentType());
        if (s != null) {
            f.load(s.getX(), s.getY(), s.getZ());
            s.markNeedsSaving();
        }
        f.setFluid(x, y, z, fluidId, level);
        return true;
    }

    /** Host side: the block entity at a position, or null. */
    @Nullable
    public Ref<ChunkStore> getBlockComponentEntity(int x, int y, int z) {
        if (y < 0 || y >= ChunkUtil.HEIGHT) {
            return null;
        }
        Ref<ChunkStore> ref = blockEntities.get(localIndex(x, y, z));
        return ref != null && ref.isValid() ? ref : null;
    }

    /** Host side: a deep copy of the block entity's components at a position, or null. */
    @Nullable
    public Holder<ChunkStore> getBlockComponentHolder(int x, int y, int z) {
        Ref<ChunkStore> ref = getBlockComponentEntity(x, y, z);
        return ref == null ? null : ChunkStore.copyEntity(ref).clone();
    }

    /**
     * Host side: replaces the block entity at a position with one made of {@code holder}'s
     * components (null just removes it). The holder itself becomes the entity's components.
     */
    public void setBlockComponentHolder(int x, int y, int z, @Nullable Holder<ChunkStore> holder) {
        if (y < 0 || y >= ChunkUtil.HEIGHT || reference == null) {
            return;
        }
        int key = localIndex(x, y, z);
        Ref<ChunkStore> old = blockEntities.remove(key);
        Store<ChunkStore> store = reference.getStore();
        if (old != null && old.isValid()) {
            ChunkStore.removeEntity(old);
        }
        if (holder != null) {
            blockEntities.put(key, ChunkStore.addEntity(store, holder));
        }
        ChunkSection s = section(y);
        if (s != null) {
            s.markNeedsSaving();
        }
    }

    /** Host side: the positions (local indexes) holding block entities. */
    @Nonnull
    public int[] getBlockEntityPositions() {
        return blockEntities.keySet().toIntArray();
    }

    /** A copy of the coordinates (block entities are not copied). */
    public WorldChunk clone() {
        WorldChunk c = new WorldChunk();
        c.world = world;
        c.x = x;
        c.z = z;
        return c;
    }
}
