/*
 * Records, for each chunk index, which group id has claimed each block cell, so that two groups
 * never hold the same cell. Each chunk gets its own concurrent map keyed by the packed
 * coordinates. Claims are first-come and last until that chunk or the whole ledger is cleared.
 */
package com.jalrator.structurev2.place;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block-occupancy ledger: records which group owns each block position, per
 * chunk, so that no block cell is claimed by two different groups.
 */
public final class BlockOccupation {

    /** Sentinel group id for "no owner". */
    public static final int NO_GROUP = 0;

    /** chunkIndex → (packed block pos → owning group id). */
    private final Map<Long, Map<Long, Integer>> byChunk = new ConcurrentHashMap<>();

    /**
     * Atomically claim {@code (x, y, z)} for {@code groupId} in chunk {@code chunkIndex}
     * if it is unowned. Returns {@code true} when the caller now owns it or already
     * owned it, {@code false} when a different group owns it.
     * <p>
     * A {@code blockId == 0} (air) or {@link #NO_GROUP} call returns {@code true} and
     * registers nothing. Lock-free per key via {@link ConcurrentHashMap#putIfAbsent}.
     */
    public boolean tryAcquire(long chunkIndex, int x, int y, int z, int groupId, int blockId) {
        // Air and NO_GROUP claims always succeed without recording anything, so they never block a
        // later real claim.
        if (blockId == 0 || groupId == NO_GROUP) return true;
        Map<Long, Integer> map = byChunk.computeIfAbsent(chunkIndex, k -> new ConcurrentHashMap<>());
        // putIfAbsent makes check-and-claim a single step, so two racing groups cannot both win
        // one cell.
        Integer existing = map.putIfAbsent(pack(x, y, z), groupId);
        // Comparing an Integer with an int unboxes it, so this compares values, and a repeat claim
        // by the same group succeeds.
        return existing == null || existing == groupId;
    }

    /** Drop all ownership entries for a chunk. */
    public void clearChunk(long chunkIndex) {
        byChunk.remove(chunkIndex);
    }

    /** Drop every chunk's entries. */
    public void clear() { byChunk.clear(); }

    /** Number of chunks with ownership entries. */
    public int trackedChunks() { return byChunk.size(); }

    /**
     * Pack {@code (x,y,z)} into one {@code long}: x in the low 24 bits, z in the
     * next 24 bits, y in the 16 bits from bit 48.
     */
    private static long pack(int x, int y, int z) {
        // Coordinates are masked, not range-checked: x and z keep their low 24 bits and y its low
        // 16, so x = -1 packs as 0xFFFFFF.
        return ((long) (x & 0xFFFFFF))
                | ((long) (z & 0xFFFFFF) << 24)
                | ((long) (y & 0xFFFF) << 48);
    }
}
