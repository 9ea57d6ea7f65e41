/*
 * Caches one asynchronous getUniquePrefabs computation per generator and seed, and lets callers
 * poll it without blocking. get either starts or looks up the future and reports PENDING until it
 * completes. getWaiting blocks for a bounded time on that same future and then polls again. A
 * failed computation is logged once and replaced by a cached null, so later calls return null
 * without recomputing.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.container.UniquePrefabContainer;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Non-blocking cache of the world's unique fixed-prefab placements.
 * {@code ChunkGenerator.getUniquePrefabs} is computed asynchronously and an
 * unfinished future is reported as {@link #PENDING} — callers must decide for
 * themselves whether to place now or defer; this class never picks for them.
 */
public final class UniquePrefabs {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Callers must compare against this exact instance by identity; an empty array coming back
     * from the generator is a different object and is returned as a real result.
     */
    public static final UniquePrefabContainer.UniquePrefabEntry[] PENDING = new UniquePrefabContainer.UniquePrefabEntry[0];

    /**
     * Outer keys are held weakly, so a generator's entries can be dropped once it is no longer
     * referenced elsewhere. The outer map is synchronized and each per-seed map is concurrent.
     */
    private static final Map<ChunkGenerator, Map<Integer, CompletableFuture<UniquePrefabContainer.UniquePrefabEntry[]>>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private UniquePrefabs() {
    }

    /** Returns {@link #PENDING} while still computing; null means the generator call failed or returned none. */
    @Nullable
    public static UniquePrefabContainer.UniquePrefabEntry[] get(@Nonnull ChunkGenerator gen, int seed) {
        // computeIfAbsent starts at most one fetch per generator and seed; repeated calls share
        // that future.
        CompletableFuture<UniquePrefabContainer.UniquePrefabEntry[]> f = CACHE
                .computeIfAbsent(gen, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(seed, s -> fetch(gen, s));
        if (!f.isDone()) {
            return PENDING;
        }
        try {
            // getNow throws when the future completed exceptionally. The catch then swaps in a
            // completed null, so the warning is logged only once.
            return f.getNow(null);
        } catch (RuntimeException e) {
            LOGGER.atWarning().withCause(e).log(
                    "[StructureV2] Could not read the unique prefabs of the world generator (seed %d)", seed);
            CACHE.get(gen).put(seed, CompletableFuture.completedFuture(null));
            return null;
        }
    }

    /**
     * Like {@link #get} but waits up to {@code timeoutMs} for an in-flight
     * resolution. Returns null if it did not resolve in time or failed.
     */
    @Nullable
    public static UniquePrefabContainer.UniquePrefabEntry[] getWaiting(@Nonnull ChunkGenerator gen, int seed, long timeoutMs) {
        // The first call also starts the fetch if none exists yet, so the wait below always has a
        // future in the cache.
        UniquePrefabContainer.UniquePrefabEntry[] u = get(gen, seed);
        if (u != PENDING) {
            return u;
        }
        try {
            // Timeouts and failures are swallowed here; the second get call classifies the
            // outcome, and the interrupt flag is restored.
            CACHE.get(gen).get(seed).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        u = get(gen, seed);
        // A future still unfinished after the timeout is reported as null, not PENDING.
        return u == PENDING ? null : u;
    }

    @Nonnull
    private static CompletableFuture<UniquePrefabContainer.UniquePrefabEntry[]> fetch(@Nonnull ChunkGenerator gen, int seed) {
        // Runs on the common fork-join pool, since no executor is passed.
        return CompletableFuture.supplyAsync(() -> gen.getUniquePrefabs(seed));
    }
}
