/*
 * Tracks, per world name, which chunk indexes have failed to load, and decides whether callers
 * should skip them right now. recordFailure creates or updates an entry, advancing a failure
 * counter that picks the next retry time from BACKOFF_MS or marks the entry as given up. isBlocked
 * and anyBlocked compare that state with the current clock, while isBad, anyBad and count only
 * check that an entry exists. recordSuccess deletes one entry, and clearWorld or clearAll drop
 * whole worlds, which is the only way a given-up chunk becomes loadable again. All state lives in
 * one static concurrent map shared by every caller.
 */
package com.jalrator.structurev2.api.blocks;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry of chunks that failed to load, kept per world.
 *
 * <p>Callers such as {@link ChunkLoads} skip blocked chunks. Every failed load is recorded here
 * and repeated failures wait longer each time (30 s, 2 min, 10 min, then no more retries until
 * the world's entries are cleared). The first failure of a chunk is logged at WARNING level with
 * its coordinates so the affected area can be regenerated with {@code /chunk regenerate <x> <z>};
 * later failures are only logged at fine level.</p>
 *
 * <p>Everything is thread-safe; entries are grouped by world name.</p>
 */
public final class BadChunks {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Retry after 30 s, 2 min, 10 min, then no more retries.
     */
    public static final long RETRY_1_MS = 30_000L;
    public static final long RETRY_2_MS = 2L * 60L * 1000L;
    public static final long RETRY_3_MS = 10L * 60L * 1000L;

    /**
     * Indexed by failures - 1, so the array length (3) is also the number of retries allowed
     * before an entry gives up.
     */
    private static final long[] BACKOFF_MS = {BadChunks.RETRY_1_MS, BadChunks.RETRY_2_MS, BadChunks.RETRY_3_MS};

    /**
     * Mutable per-chunk state; its fields are only read or written while holding the entry's own
     * monitor, never under a map-wide lock.
     */
    private static final class Entry {
        int failures;
        long retryAtMs;
        boolean gaveUp;
    }

    /**
     * Map: worldName -> Map: chunkIndex -> Entry
     */
    private static final Map<String, Map<Long, Entry>> BY_WORLD = new ConcurrentHashMap<String, Map<Long, Entry>>();

    private BadChunks() {
    }

    /**
     * True when the chunk should be skipped right now (either given up on, or waiting for its
     * next retry).
     */
    public static boolean isBlocked(@Nonnull World world, long chunkIndex) {
        return BadChunks.isBlocked(world.getName(), chunkIndex);
    }

    /**
     * A chunk with no entry is never blocked; with an entry it is blocked while given up or until
     * the clock reaches retryAtMs, e.g. a first failure at t=1000 ms blocks until t=31000 ms.
     */
    public static boolean isBlocked(@Nonnull String worldName, long chunkIndex) {
        Map<Long, Entry> m = BadChunks.BY_WORLD.get(worldName);
        Entry e = m == null ? null : m.get(chunkIndex);
        if (e == null) {
            return false;
        }
        synchronized (e) {
            return e.gaveUp || System.currentTimeMillis() < e.retryAtMs;
        }
    }

    /**
     * True when the chunk is known to be bad (whether or not it is currently blocked).
     */
    public static boolean isBad(@Nonnull String worldName, long chunkIndex) {
        // Unlike isBlocked, this ignores the retry time, so a chunk whose retry window has passed
        // still counts as bad until recordSuccess removes it.
        Map<Long, Entry> m = BadChunks.BY_WORLD.get(worldName);
        return m != null && m.containsKey(chunkIndex);
    }

    /**
     * True when any chunk overlapping the X/Z block range is blocked.
     */
    public static boolean anyBlocked(@Nonnull World world, int minX, int minZ, int maxX, int maxZ) {
        Map<Long, Entry> m = BadChunks.BY_WORLD.get(world.getName());
        // Cheap exit that avoids walking the chunk range when the world has no entries.
        if (m == null || m.isEmpty()) {
            return false;
        }
        // Converts the inclusive block bounds to chunk coordinates, so a range touching even one
        // block of a chunk includes that chunk.
        for (int cx = ChunkUtil.chunkCoordinate(minX); cx <= ChunkUtil.chunkCoordinate(maxX); ++cx) {
            for (int cz = ChunkUtil.chunkCoordinate(minZ); cz <= ChunkUtil.chunkCoordinate(maxZ); ++cz) {
                if (!BadChunks.isBlocked(world, ChunkUtil.indexChunk(cx, cz))) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when any chunk overlapping the X/Z block range is known to be bad.
     */
    public static boolean anyBad(@Nonnull World world, int minX, int minZ, int maxX, int maxZ) {
        Map<Long, Entry> m = BadChunks.BY_WORLD.get(world.getName());
        if (m == null || m.isEmpty()) {
            return false;
        }
        for (int cx = ChunkUtil.chunkCoordinate(minX); cx <= ChunkUtil.chunkCoordinate(maxX); ++cx) {
            for (int cz = ChunkUtil.chunkCoordinate(minZ); cz <= ChunkUtil.chunkCoordinate(maxZ); ++cz) {
                if (!m.containsKey(ChunkUtil.indexChunk(cx, cz))) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Number of known bad chunks in a world.
     */
    public static int count(@Nonnull String worldName) {
        Map<Long, Entry> m = BadChunks.BY_WORLD.get(worldName);
        return m == null ? 0 : m.size();
    }

    /**
     * Records a failed load of a chunk: schedules the next retry according to the backoff (or
     * gives up after the last one) and logs it - a warning on the first failure, fine level
     * afterwards.
     *
     * @param cause   the failure cause (may be {@code null})
     * @param context what was being attempted - for the log
     */
    public static void recordFailure(@Nonnull World world, long chunkIndex, @Nullable Throwable cause, @Nonnull String context) {
        // Both computeIfAbsent calls are atomic on the concurrent maps, so threads racing on the
        // same world and chunk share one Entry.
        Entry e = BadChunks.BY_WORLD.computeIfAbsent(world.getName(), w -> new ConcurrentHashMap<Long, Entry>())
                .computeIfAbsent(chunkIndex, ci -> new Entry());
        int failures;
        long waitMs;
        boolean gaveUp;
        synchronized (e) {
            // Once given up, further failures neither change the entry nor log anything.
            if (e.gaveUp) {
                return;
            }
            // Trace: failures 1, 2 and 3 wait 30 s, 2 min and 10 min; the fourth exceeds the array
            // length and sets gaveUp without setting a retry time.
            failures = ++e.failures;
            if (failures > BACKOFF_MS.length) {
                e.gaveUp = true;
                waitMs = 0L;
            } else {
                waitMs = BACKOFF_MS[failures - 1];
                e.retryAtMs = System.currentTimeMillis() + waitMs;
            }
            // Copies the outcome out of the lock so the logging below runs without holding the
            // entry's monitor.
            gaveUp = e.gaveUp;
        }
        int cx = ChunkUtil.xOfChunkIndex(chunkIndex);
        int cz = ChunkUtil.zOfChunkIndex(chunkIndex);
        String why = BadChunks.describe(cause);
        // Only the call that raised the counter to 1 warns, so the warning appears once per entry;
        // after recordSuccess or a clear, a new entry warns again.
        if (failures == 1) {
            LOGGER.atWarning().log(
                    "[StructureV2] Chunk %d,%d (blocks %d..%d, %d..%d) of world %s failed to load (%s) during %s. The chunk data on disk is probably corrupted (unclean shutdown). StructureV2/DungeonBosses skip it and retry after 30 s, 2 min and 10 min, then not again until the world is reloaded. Repair: back up the world, then '/chunk regenerate %d %d' or run the server with --verify-worlds --recovery-mode REGENERATE.",
                    cx, cz,
                    ChunkUtil.minBlock(cx), ChunkUtil.maxBlock(cx),
                    ChunkUtil.minBlock(cz), ChunkUtil.maxBlock(cz),
                    world.getName(), why, context, cx, cz);
        } else if (gaveUp) {
            LOGGER.atFine()
                    .log("[StructureV2] Chunk %d,%d of %s still fails (%s, %s) - skipped until world reload", cx, cz, world.getName(), why, context);
        } else {
            LOGGER.atFine()
                    .log("[StructureV2] Chunk %d,%d of %s failed again (%s, %s) - next retry in %d s", cx, cz, world.getName(), why, context, waitMs / 1000L);
        }
    }

    /**
     * A chunk loaded successfully; its entry is removed so it is no longer skipped.
     */
    public static void recordSuccess(@Nonnull World world, long chunkIndex) {
        // Logs only when an entry was actually removed, so successful loads of chunks that were
        // never recorded stay silent.
        Map<Long, Entry> m = BadChunks.BY_WORLD.get(world.getName());
        if (m != null && m.remove(chunkIndex) != null) {
            LOGGER.atInfo().log("[StructureV2] Chunk %d,%d of %s loads again", ChunkUtil.xOfChunkIndex(chunkIndex), ChunkUtil.zOfChunkIndex(chunkIndex), world.getName());
        }
    }

    /**
     * Clears all entries of a whole world.
     */
    public static void clearWorld(@Nonnull String worldName) {
        // Removing the world's map also resets given-up chunks, so they are requested again and
        // back off from the first retry.
        BadChunks.BY_WORLD.remove(worldName);
    }

    /**
     * Clears everything.
     */
    public static void clearAll() {
        BadChunks.BY_WORLD.clear();
    }

    /**
     * Builds the reason text for the log: a null cause means the load finished without a usable
     * chunk; otherwise the simple class name and message of the innermost cause.
     */
    @Nonnull
    private static String describe(@Nullable Throwable cause) {
        if (cause == null) {
            return "no chunk returned";
        }
        // unwrap wrapping exceptions to find the real cause
        Throwable root = cause;
        int guard = 0;
        // Follows getCause at most 8 levels and stops on a self-referencing cause, e.g. a
        // CompletionException wrapping an IOException yields the IOException.
        while (root.getCause() != null && root.getCause() != root && guard++ < 8) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        // A null or blank message is dropped, leaving just the simple class name.
        return root.getClass().getSimpleName() + (msg == null || msg.isBlank() ? "" : ": " + msg);
    }
}
