/*
 * Tracks, for one world, which chunks still owe placements and which of them should be inspected
 * next. owed maps each chunk index to the time it was last marked or reloaded. ready holds the
 * subset to look at, and it is refilled by markOwed, reloaded, requeue and notInMemory.
 * takeNearest pops the in-memory ready chunks closest to any player, but only done removes a chunk
 * from owed. The owed timestamp drives a ten-second grace window during which an unloaded chunk is
 * kept ready.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.math.util.ChunkUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongPredicate;

import javax.annotation.Nonnull;

/**
 * One world's set of chunks with owed placements. Chunks are marked owed, made ready again on reload or requeue,
 * and the drain pops the ready chunks nearest players, taking only chunks that are in memory.
 *
 * <p>Backed by concurrent collections; all methods tolerate concurrent use.</p>
 */
public final class PlacementQueue {

    /** Cap on in-memory ready chunks inspected per pop, so a giant backlog can't stall one tick. */
    private static final int SCAN_CAP = 1024;
    /** A miss newer than this may just be async load latency, so an absent chunk stays ready. */
    private static final long LOAD_GRACE_MS = 10_000L;

    /** Chunks with owed placements -> time they were last marked or reloaded. */
    private final Map<Long, Long> owed = new ConcurrentHashMap<>();
    /** Subset currently worth inspecting; drained on pop. */
    private final Set<Long> ready = ConcurrentHashMap.newKeySet();

    /** Marks the chunk as owed and ready. */
    public void markOwed(long chunkIndex) {
        // This timestamp is also the start of the load grace window checked by mayStillLoad.
        owed.put(chunkIndex, System.currentTimeMillis());
        ready.add(chunkIndex);
    }

    /** The chunk was reloaded: if owed, refresh its timestamp and make it ready. */
    public void reloaded(long chunkIndex) {
        // replace only updates an existing key, so reloading a chunk that was never marked owed
        // does nothing.
        if (owed.replace(chunkIndex, System.currentTimeMillis()) != null) {
            ready.add(chunkIndex);
        }
    }

    /** Makes the chunk ready again if it is still owed. */
    public void requeue(long chunkIndex) {
        // Unlike reloaded, this does not refresh the timestamp, so the grace window keeps counting
        // from the last mark or reload.
        if (owed.containsKey(chunkIndex)) {
            ready.add(chunkIndex);
        }
    }

    /**
     * A popped chunk was absent from memory: keep it ready while it is within the load grace window, otherwise
     * leave it out of the ready set.
     */
    public void notInMemory(long chunkIndex) {
        if (mayStillLoad(chunkIndex)) {
            ready.add(chunkIndex);
        }
    }

    private boolean mayStillLoad(long chunkIndex) {
        Long loadedAt = owed.get(chunkIndex);
        // For example, a chunk marked at t = 0 ms still counts as loading at t = 9,999 ms but not
        // at t = 10,000 ms. A chunk that is not owed is never considered loading.
        return loadedAt != null && System.currentTimeMillis() - loadedAt < LOAD_GRACE_MS;
    }

    /** Queue fully drained for this chunk. */
    public void done(long chunkIndex) {
        owed.remove(chunkIndex);
        ready.remove(chunkIndex);
    }

    public int owedCount() {
        return owed.size();
    }

    public int readyCount() {
        return ready.size();
    }

    /**
     * Removes and returns up to {@code count} in-memory ready chunks nearest any player, inspecting at most {@link
     * #SCAN_CAP} in-memory chunks. Absent chunks stay ready during the grace window, then leave {@link #ready}.
     */
    @Nonnull
    public LongArrayList takeNearest(@Nonnull int[] playerChunks, int count, @Nonnull LongPredicate inMemory) {
        LongArrayList best = new LongArrayList(count);
        // The early return also keeps new long[count] from throwing on a negative count.
        if (count <= 0) {
            return best;
        }
        // Parallel to best: dists[i] is the squared distance of best[i], and both are kept sorted
        // ascending.
        long[] dists = new long[count];
        int scanned = 0;
        // Removing from the concurrent key set while iterating it is permitted; its iterator is
        // weakly consistent.
        for (long index : ready) {
            if (!inMemory.test(index)) {
                // A missing chunk may still be loading, so keep it during the grace window.
                if (!mayStillLoad(index)) {
                    ready.remove(index);
                }
                continue;
            }
            // Only in-memory chunks count toward the cap, so absent ones are checked or pruned
            // without limit.
            if (++scanned > SCAN_CAP) {
                break;
            }
            long dist = minDistSq(ChunkUtil.xOfChunkIndex(index), ChunkUtil.zOfChunkIndex(index), playerChunks);
            // Insertion into the sorted bounded list.
            int at = best.size();
            // Scans back to the first slot whose distance is not greater. Equal distances land
            // after existing ones, so the earlier-iterated chunk wins a tie.
            while (at > 0 && dists[at - 1] > dist) {
                at--;
            }
            // Only reachable when the list is full and the chunk is farther than every kept entry.
            if (at >= count) {
                continue;
            }
            if (best.size() == count) {
                best.removeLong(count - 1);
            }
            // Example with count 3 and dists [1,4,9], inserting distance 2: at = 1, the 9 entry is
            // dropped, 4 shifts right, and dists becomes [1,2,4].
            System.arraycopy(dists, at, dists, at + 1, best.size() - at);
            dists[at] = dist;
            best.add(at, index);
        }
        for (int i = 0; i < best.size(); i++) {
            ready.remove(best.getLong(i)); // owed stays until done()
        }
        return best;
    }

    public void clear() {
        owed.clear();
        ready.clear();
    }

    private static long minDistSq(int chunkX, int chunkZ, @Nonnull int[] playerChunks) {
        // playerChunks is a flat array of x,z chunk-coordinate pairs, so fewer than two entries
        // means no player.
        if (playerChunks.length < 2) {
            // No players: every chunk ties, so the set's iteration order decides.
            return 0L;
        }
        long best = Long.MAX_VALUE;
        // A trailing unpaired element is ignored.
        for (int i = 0; i + 1 < playerChunks.length; i += 2) {
            // Widening to long before subtracting and squaring keeps large coordinate differences
            // from overflowing int.
            long dx = (long) chunkX - playerChunks[i];
            long dz = (long) chunkZ - playerChunks[i + 1];
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best;
    }
}
