/*
 * Stand-in for the Hytale server's BlockOperations: the block write into a loaded chunk section.
 * It stores id, rotation and filler, and keeps the position's block entity in step: a different
 * block id removes the old block entity, and a block type that has a block entity template
 * (BlockType.getBlockEntity) gets a fresh one when the position has none. The flags are accepted
 * and not interpreted.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/** Block writes. */
public final class BlockOperations {
    private BlockOperations() {
    }

    /**
     * Writes a block at world position {@code (x, y, z)} into the section {@code sectionRef} of
     * {@code chunkStore}. Does nothing when the section reference is invalid.
     */
    public static void setBlock(@Nonnull ChunkStore chunkStore, @Nonnull Ref<ChunkStore> sectionRef,
                                int x, int y, int z, int id, @Nonnull BlockType type,
                                int rotation, int filler, int flags) {
        if (!sectionRef.isValid()) {
            return;
        }
        Store<ChunkStore> store = sectionRef.getStore();
        ChunkSection section = store.getComponent(sectionRef, ChunkSection.getComponentType());
        if (section == null) {
            return;
        }
        int old = section.getBlock(x, y, z);
        section.setBlock(x, y, z, id, rotation, filler);
        Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(ChunkUtil.indexChunk(section.getX(), section.getZ()));
        WorldChunk chunk = chunkRef == null ? null : store.getComponent(chunkRef, WorldChunk.getComponentType());
        if (chunk == null) {
            return;
        }
        boolean has = chunk.getBlockComponentEntity(x, y, z) != null;
        if (has && old != id) {
            chunk.setBlockComponentHolder(x, y, z, null);
            has = false;
        }
        if (!has && filler == 0 && type.getBlockEntity() != null) {
            chunk.setBlockComponentHolder(x, y, z, ChunkStore.REGISTRY.fromJson(type.getBlockEntity()));
        }
    }
}
