/*
 * Wraps the world's chunk store so every load consults and updates BadChunks. chunk first returns
 * an in-memory ref, then yields null for blocked chunks, otherwise asks the chunk store on the
 * world executor and records success or failure on that same executor. section does the same for
 * one section but records only errors. region fans chunk and section loads out over a block box
 * and counts the chunks that arrived. Load errors are turned into null results instead of
 * propagating, so callers treat a skipped chunk like an absent one.
 */
package com.jalrator.structurev2.api.blocks;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Chunk / chunk-section load helpers that skip bad chunks.
 *
 * <p>Chunks blocked in {@link BadChunks} are not requested at all; the helpers complete with
 * {@code null} instead, so the caller runs its skip path as if the chunk had simply not been
 * delivered. Failed loads are recorded in {@link BadChunks}, successful ones clear the entry.</p>
 *
 * <p>Chunk references already held in memory ({@link WorldBlocks}) are returned directly without
 * going through the storage.</p>
 */
public final class ChunkLoads {
    private ChunkLoads() {
    }

    /**
     * Loads a chunk reference.
     *
     * @param flags the {@code ChunkStore} flag bits, 0 = none
     * @return the chunk ref, or {@code null} when the chunk is missing or bad
     */
    @Nonnull
    public static CompletableFuture<Ref<ChunkStore>> chunk(@Nonnull World world, long chunkIndex, int flags, @Nonnull String context) {
        // The memory check comes before the block check, so a chunk that is blocked but already
        // resident is still returned.
        Ref<ChunkStore> inMemory = WorldBlocks.chunkRefIfInMemory(world, chunkIndex);
        if (inMemory != null) {
            return CompletableFuture.completedFuture(inMemory);
        }
        if (BadChunks.isBlocked(world, chunkIndex)) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Ref<ChunkStore>> load;
        try {
            // request the chunk on the world thread; the world may reject tasks during shutdown
            load = CompletableFuture.supplyAsync(
                            () -> flags == 0 ? world.getChunkStore().getChunkReferenceAsync(chunkIndex) : world.getChunkStore().getChunkReferenceAsync(chunkIndex, flags),
                            world)
                    .thenCompose(f -> f);
        } catch (RejectedExecutionException e) {
            // A rejected request returns null without recording a failure, so a shutdown does not
            // mark chunks bad.
            return CompletableFuture.completedFuture(null);
        }
        // The handler also runs on the world executor and sees the flattened result of the inner
        // chunk-store future.
        return load.handleAsync((ref, err) -> {
            if (err != null) {
                BadChunks.recordFailure(world, chunkIndex, err, context);
                return null;
            }
            // A ref that arrives but is no longer valid is treated like a missing chunk.
            if (ref != null && ref.isValid()) {
                BadChunks.recordSuccess(world, chunkIndex);
                return ref;
            }
            // A null result without an error is recorded only while the world is alive, so a world
            // stopping mid-load leaves no blocked entries.
            if (world.isAlive()) {
                BadChunks.recordFailure(world, chunkIndex, null, context);
            }
            return null;
        }, world);
    }

    /**
     * Loads a single chunk section. A failed load is recorded for the section's chunk; a missing
     * section without an error is not.
     *
     * @return the section ref, or {@code null} when the chunk is blocked or the load failed
     */
    @Nonnull
    public static CompletableFuture<Ref<ChunkStore>> section(@Nonnull World world, int chunkX, int sectionY, int chunkZ, int flags, @Nonnull String context) {
        // Blocking is tracked per chunk, so every section of a blocked chunk is skipped.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        if (BadChunks.isBlocked(world, chunkIndex)) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Ref<ChunkStore>> load;
        try {
            // request the section on the world thread; the world may reject tasks during shutdown
            load = CompletableFuture.supplyAsync(
                            () -> flags == 0
                                    ? world.getChunkStore().getChunkSectionReferenceAsync(chunkX, sectionY, chunkZ)
                                    : world.getChunkStore().getChunkSectionReferenceAsync(chunkX, sectionY, chunkZ, flags),
                            world)
                    .thenCompose(f -> f);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.completedFuture(null);
        }
        // Uses handle rather than handleAsync, so this runs on whichever thread completes the
        // load; a null ref passes through unrecorded and a success does not clear the chunk's
        // entry.
        return load.handle((ref, err) -> {
            if (err != null) {
                BadChunks.recordFailure(world, chunkIndex, err, context);
                return null;
            }
            return ref;
        });
    }

    /**
     * Loads all chunks of an X/Z block range and, for each loaded chunk, the sections covering
     * the Y range (clamped to 0..319), and waits for all of them. Missing chunks are skipped.
     *
     * @return the number of successfully loaded chunks
     */
    @Nonnull
    public static CompletableFuture<Integer> region(@Nonnull World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int flags, @Nonnull String context) {
        // Clamps Y to 0..319 before converting to section indexes; if the clamped range is empty,
        // e.g. minY above 319, maxSy falls below minSy.
        int minSy = ChunkUtil.chunkCoordinate(Math.max(0, minY));
        int maxSy = ChunkUtil.chunkCoordinate(Math.min(WorldBlocks.TOP_Y, maxY));
        List<CompletableFuture<?>> all = new ArrayList<CompletableFuture<?>>();
        AtomicInteger loaded = new AtomicInteger();
        for (int cx = ChunkUtil.chunkCoordinate(minX); cx <= ChunkUtil.chunkCoordinate(maxX); ++cx) {
            for (int cz = ChunkUtil.chunkCoordinate(minZ); cz <= ChunkUtil.chunkCoordinate(maxZ); ++cz) {
                final int fx = cx;
                final int fz = cz;
                // Each chunk load chains its own section loads, so sections are requested only for
                // chunks that returned a ref.
                all.add(ChunkLoads.chunk(world, ChunkUtil.indexChunk(cx, cz), flags, context)
                        .thenCompose(ref -> {
                            if (ref == null) {
                                return CompletableFuture.completedFuture(null);
                            }
                            // Counted as soon as the chunk ref arrives, before its sections
                            // finish, so a chunk whose sections fail still counts.
                            loaded.incrementAndGet();
                            // Math.max keeps the array size non-negative when maxSy < minSy; the
                            // loop then adds nothing and allOf of an empty array completes at
                            // once.
                            CompletableFuture<?>[] sections = new CompletableFuture[Math.max(0, maxSy - minSy + 1)];
                            for (int sy = minSy; sy <= maxSy; ++sy) {
                                sections[sy - minSy] = ChunkLoads.section(world, fx, sy, fz, flags, context);
                            }
                            return CompletableFuture.allOf(sections);
                        }));
            }
        }
        // handle discards any error from the combined future and yields the counter, so this
        // future completes with the count even when some loads failed.
        return CompletableFuture.allOf(all.toArray(new CompletableFuture[0]))
                .handle((v, err) -> loaded.get());
    }
}
