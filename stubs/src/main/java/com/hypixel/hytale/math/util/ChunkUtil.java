/*
 * Stand-in for the Hytale server's ChunkUtil: chunk coordinate arithmetic for 32 x 32 chunks and
 * the packed long chunk index (x in the high 32 bits, z in the low 32 bits). Sections are 32 high,
 * so chunkCoordinate also turns a block y into its section y. Long.MIN_VALUE would need chunk x
 * Integer.MIN_VALUE, which no block coordinate reaches, so it is never a real index.
 */
package com.hypixel.hytale.math.util;

/** Chunk coordinate helpers (chunks 32 blocks wide, sections 32 blocks high). */
public final class ChunkUtil {
    /** Chunk width (and section height) in blocks. Host-side constant. */
    public static final int SIZE = 32;
    /** log2 of {@link #SIZE}. Host-side constant. */
    public static final int BITS = 5;
    /** World height in blocks (y 0..319). Host-side constant. */
    public static final int HEIGHT = 320;
    /** Sections per chunk column. Host-side constant. */
    public static final int SECTIONS = HEIGHT / SIZE;

    private ChunkUtil() {
    }

    /** The chunk (or section) coordinate holding block coordinate {@code block}. */
    public static int chunkCoordinate(int block) {
        return block >> BITS;
    }

    /** The chunk (or section) coordinate holding position {@code pos}, floored first. */
    public static int chunkCoordinate(double pos) {
        return chunkCoordinate(MathUtil.floor(pos));
    }

    /** Packs chunk coordinates into one index. */
    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** The index of the chunk holding block column {@code (x, z)}. */
    public static long indexChunkFromBlock(int x, int z) {
        return indexChunk(chunkCoordinate(x), chunkCoordinate(z));
    }

    /** Chunk x of a packed index. */
    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    /** Chunk z of a packed index. */
    public static int zOfChunkIndex(long index) {
        return (int) index;
    }

    /** First block coordinate of chunk coordinate {@code chunk}. */
    public static int minBlock(int chunk) {
        return chunk << BITS;
    }

    /** Last block coordinate (inclusive) of chunk coordinate {@code chunk}. */
    public static int maxBlock(int chunk) {
        return (chunk << BITS) + SIZE - 1;
    }
}
