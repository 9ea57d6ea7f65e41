/*
 * Pastes one resolved prefab at an anchor, one whole chunk column at a time, across repeated step
 * calls that each stop at a nanosecond deadline. The constructor queues every chunk covering the
 * bounds. Each step walks that queue and does one of three things per chunk: drops blocked chunks,
 * waits on or drops absent ones, or pastes loaded ones through a SlicePaster cursor that can
 * resume on a later call. A caller can use needsRegionLoad to see whether a region load is needed,
 * then markRegionLoaded to stop the job waiting. Once the queue drains with nothing waiting, the
 * job logs any skips and hands itself to the Finisher, exactly once.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.blocks.BadChunks;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.place.BlockOccupation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One incremental paste for a single anchor, spread across server ticks chunk by chunk.
 */
final class ImmediatePasteJob {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    final World world;
    final PrefabResolver.ResolvedPrefab resolved;
    final int x;
    final int y;
    final int z;
    final boolean blocksOnly;
    final int worldSeed;
    /**
     * Per-anchor hash of the world seed and anchor coordinates, truncated to int. It seeds every
     * chunk's Random and is passed into each request, so the same anchor in the same world always
     * rolls the same way.
     */
    final int specific;
    final BlockBox bounds;

    private final SlicePaster paster;
    private final BlockOccupation occupation;
    private final Finisher finisher;
    /**
     * Chunk indices not yet pasted or skipped. Entries are removed as each chunk is handled, and
     * an empty list is the condition for finishing.
     */
    private final List<Long> missing = new ArrayList<>();

    /**
     * Written by markRegionLoaded and read by step. Once it is true, chunks still not in memory
     * are skipped and counted instead of waited on.
     */
    private volatile boolean regionLoaded;
    @Nullable
    private SlicePaster.Cursor cursor;
    /**
     * Chunk index the current cursor belongs to, with Long.MIN_VALUE meaning none. It lets a chunk
     * interrupted by the deadline resume with its partial progress on the next step.
     */
    private long cursorChunk = Long.MIN_VALUE;
    int chunksPasted;
    int blocksWritten;
    private int skipped;
    private boolean finished;

    ImmediatePasteJob(@Nonnull World world, @Nonnull PrefabResolver.ResolvedPrefab resolved,
                      int x, int y, int z, boolean blocksOnly, @Nonnull BlockBox bounds,
                      @Nonnull SlicePaster paster, @Nonnull BlockOccupation occupation,
                      @Nonnull Finisher finisher) {
        this.world = world;
        this.resolved = resolved;
        this.x = x;
        this.y = y;
        this.z = z;
        this.blocksOnly = blocksOnly;
        this.worldSeed = Worldgen.seed(world);
        this.specific = (int) HashUtil.hash(worldSeed, x, y, z);
        this.bounds = bounds;
        this.paster = paster;
        this.occupation = occupation;
        this.finisher = finisher;
        // Both ranges are inclusive chunk coordinates. For example, a box that crosses one chunk
        // boundary on X and none on Z yields two entries.
        for (int cx = ChunkUtil.chunkCoordinate(bounds.minX()); cx <= ChunkUtil.chunkCoordinate(bounds.maxX()); cx++) {
            for (int cz = ChunkUtil.chunkCoordinate(bounds.minZ()); cz <= ChunkUtil.chunkCoordinate(bounds.maxZ()); cz++) {
                missing.add(ChunkUtil.indexChunk(cx, cz));
            }
        }
    }

    /** Any remaining footprint chunk absent from memory? */
    boolean needsRegionLoad() {
        // Only checks chunks still queued, so already pasted or skipped chunks never trigger a
        // load.
        for (long index : missing) {
            if (WorldBlocks.worldChunkIfInMemory(world, index) == null) {
                return true;
            }
        }
        return false;
    }

    void markRegionLoaded() {
        this.regionLoaded = true;
    }

    int missingCount() {
        return missing.size();
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * Pastes whole chunks until the deadline passes. Returns true once the job is finished.
     * Blocked chunks, and chunks still absent after the region load, are skipped.
     */
    boolean step(long deadlineNanos) {
        // Later calls are no-ops, which keeps the Finisher from running twice.
        if (finished) {
            return true;
        }
        // A dead world ends the job without calling the Finisher.
        if (!world.isAlive()) {
            finished = true;
            return true;
        }
        boolean waiting = false;
        Iterator<Long> it = missing.iterator();
        while (it.hasNext()) {
            long index = it.next();
            if (BadChunks.isBlocked(world, index)) {
                it.remove();
                skipped++;
                continue;
            }
            if (WorldBlocks.worldChunkIfInMemory(world, index) == null) {
                if (regionLoaded) {
                    it.remove();
                    skipped++;
                    continue;
                }
                // The chunk stays queued and the loop carries on with the others, so loaded chunks
                // are not held up by one absent chunk.
                waiting = true;
                continue;
            }
            int cx = ChunkUtil.xOfChunkIndex(index);
            int cz = ChunkUtil.zOfChunkIndex(index);
            // A cursor is only rebuilt for a different chunk. Reusing it keeps the progress of a
            // paste that a previous step cut short.
            if (cursor == null || cursorChunk != index) {
                // Seeding the Random from specific plus the chunk coordinates makes each chunk's
                // rolls independent of the order or tick in which it is pasted.
                cursor = new SlicePaster.Cursor(new SlicePaster.Request(x, y, z, resolved.buffer(),
                        PrefabRotation.ROTATION_0,
                        new Random(HashUtil.hash(specific, cx, cz)), Worldgen.chunkGenerator(world),
                        worldSeed, specific, false, 0, resolved.claimName()));
                cursorChunk = index;
            }
            // False means the deadline hit mid-chunk. The cursor and the queue entry are kept so
            // the next call resumes this chunk.
            if (!paster.step(world, cx, cz, occupation, cursor, deadlineNanos)) {
                return false;
            }
            blocksWritten += cursor.result().writtenBlocks();
            cursor = null;
            cursorChunk = Long.MIN_VALUE;
            it.remove();
            chunksPasted++;
            // The deadline is checked between chunks. If the queue is already empty, the call
            // falls through and finishes now instead of spending another tick.
            if (System.nanoTime() >= deadlineNanos && !missing.isEmpty()) {
                return false;
            }
        }
        // Any chunk still awaiting the region load keeps the job open, even if every other chunk
        // is done.
        if (waiting) {
            return false;
        }
        if (skipped > 0) {
            LOGGER.atWarning().log("[StructureV2] Immediate paste %s skipped %d chunk(s) that could not "
                            + "be loaded at %s %d %d %d", resolved.claimName(), skipped, world.getName(), x, y, z);
        }
        // finished is set before the callback, so a step reached from inside finish returns at
        // once.
        finished = true;
        finisher.finish(this);
        return true;
    }

    interface Finisher {
        void finish(@Nonnull ImmediatePasteJob job);
    }
}
