/*
 * Stand-in for the Hytale server's BlockChunk: per-column data of a chunk, here the biome tint
 * (0xRRGGBB) of each of its 32 x 32 columns.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Arrays;

import javax.annotation.Nonnull;

/** Column data of a chunk. */
public class BlockChunk implements Component<ChunkStore> {
    /** Host side: the tint of generated grass columns. */
    public static final int DEFAULT_TINT = 0x5B9E28;

    private static final ComponentType<ChunkStore, BlockChunk> TYPE =
            ChunkStore.REGISTRY.register("BlockChunk", BlockChunk.class, BlockChunk::new);

    private final int[] tints = new int[32 * 32];

    /** A chunk's column data with the default tint everywhere. */
    public BlockChunk() {
        Arrays.fill(tints, DEFAULT_TINT);
    }

    @Nonnull
    public static ComponentType<ChunkStore, BlockChunk> getComponentType() {
        return TYPE;
    }

    /** The tint of column {@code (x, z)} (local 0..31; world coordinates also work). */
    public int getTint(int x, int z) {
        return tints[(z & 31) << 5 | (x & 31)];
    }

    /** Host side: sets a column's tint. */
    public void setTint(int x, int z, int tint) {
        tints[(z & 31) << 5 | (x & 31)] = tint;
    }

    /** A copy. */
    public BlockChunk clone() {
        BlockChunk c = new BlockChunk();
        System.arraycopy(tints, 0, c.tints, 0, tints.length);
        return c;
    }
}
