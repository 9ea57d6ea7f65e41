/*
 * Resolves prefabs on one low-priority daemon thread and returns futures that complete with the
 * result, or with null when the prefab is missing, loading throws or the loader shuts down.
 * Requests are deduplicated by a string key, so concurrent callers for the same prefab share one
 * future until it completes. Each new request is handed to the startup gate, with submit as the
 * way to run it. After each successful load the spawner children are warmed up to
 * MAX_WARM_CHILDREN and the onLoaded hook runs on the loader thread; ready and the peek methods
 * only check what is already cached.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.logger.HytaleLogger;
import com.jalrator.structurev2.core.StartupGate;
import com.jalrator.structurev2.paste.PrefabResolver.ResolvedPrefab;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads prefabs on a background thread to warm up their contents.
 *
 * <p>Also warms spawner children so they are loaded before the world thread
 * needs them.</p>
 *
 * <p>This class handles dispatching read-only background work. It does not touch
 * chunks or place blocks.</p>
 */
public final class PrefabBufferLoader {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Cap on how many children are warmed per prefab. */
    public static final int MAX_WARM_CHILDREN = 16;

    private final PrefabResolver resolver;
    private final PasteGeometry  geometry;
    private final StartupGate    gate;

    /** Dedupe concurrent requests for the same identity. */
    private final Map<String, CompletableFuture<ResolvedPrefab>> inFlight =
        new ConcurrentHashMap<>();

    /** Fires on the loading thread after a successful prefab read. */
    private volatile Consumer<ResolvedPrefab> onLoaded = r -> {};

    /**
     * One thread means loads run one at a time in the order they are submitted; as a daemon it
     * does not keep the JVM running.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "StructureV2-PrefabLoader");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    public PrefabBufferLoader(@Nonnull PrefabResolver resolver,
                              @Nonnull PasteGeometry geometry,
                              @Nonnull StartupGate gate) {
        this.resolver = resolver;
        this.geometry = geometry;
        this.gate     = gate;
    }

    /**
     * Loads a persisted prefab into a buffer off the world thread.
     */
    @Nonnull
    public CompletableFuture<ResolvedPrefab> loadPersisted(@Nonnull String claimName,
                                                           @Nonnull String prefabPath) {
        // The "p:" and "f:" prefixes keep persisted keys and file keys apart, so they never share
        // a dedupe entry.
        return request("p:" + claimName + "|" + prefabPath,
            () -> resolver.resolvePersisted(claimName, prefabPath));
    }

    /**
     * Loads a prefab by path off the world thread.
     */
    @Nonnull
    public CompletableFuture<ResolvedPrefab> loadPath(@Nonnull Path path) {
        return request("f:" + path.toUri(), () -> resolver.loadAt(path));
    }

    /** Registers a callback run after a background load succeeds. */
    public void setOnLoaded(@Nonnull Consumer<ResolvedPrefab> hook) {
        onLoaded = hook;
    }

    /** In-flight request count. */
    public int inFlight() {
        return inFlight.size();
    }

    /** Shuts down the background thread and completes pending requests with null. */
    public void shutdown() {
        thread.shutdownNow();
        // Waiting futures are completed with null so callers do not hang; if a task still finishes
        // afterwards, its own complete on the same future has no effect.
        inFlight.values().forEach(f -> f.complete(null));
        inFlight.clear();
    }

    @Nonnull
    private CompletableFuture<ResolvedPrefab> request(@Nonnull String key,
                                                      @Nonnull Supplier<ResolvedPrefab> load) {
        CompletableFuture<ResolvedPrefab> fresh = new CompletableFuture<>();
        // putIfAbsent makes the check and insert one atomic step: the first caller installs fresh
        // and schedules it, and later callers get that same future until run removes it.
        CompletableFuture<ResolvedPrefab> existing = inFlight.putIfAbsent(key, fresh);
        if (existing != null) return existing;

        gate.whenOpen(() -> run(key, load, fresh), r -> {
            try {
                submit(r);
            } catch (RejectedExecutionException e) {
                // A stopped loader completes the request with null, as shutdown does, and
                // forgets it.
                inFlight.remove(key, fresh);
                fresh.complete(null);
                throw e;
            }
        });
        return fresh;
    }

    private void submit(@Nonnull Runnable r) {
        try {
            thread.execute(r);
        } catch (RejectedExecutionException e) {
            LOGGER.atFine().withCause(e).log("[StructureV2] Prefab loader stopped");
            // Rethrown after logging, so the rejection reaches the code that asked for the task to
            // run.
            throw e;
        }
    }

    private void run(@Nonnull String key,
                     @Nonnull Supplier<ResolvedPrefab> load,
                     @Nonnull CompletableFuture<ResolvedPrefab> out) {
        ResolvedPrefab result = null;
        try {
            long t0 = System.nanoTime();
            // load may return null for a missing prefab; then nothing is warmed and the future
            // completes with null.
            result = load.get();

            int children = 0;
            if (result != null) {
                children = geometry.warmSpawnerChildren(
                    result.path(), result.buffer(), MAX_WARM_CHILDREN);
                // result is already set, so if warming or the hook throws, the catch below logs it
                // and the loaded prefab is still delivered.
                onLoaded.accept(result);
            }

            LOGGER.atFine().log("[StructureV2] Background prefab load %s: %s (+%d children) in %d ms",
                key, result != null ? "ok" : "missing", children,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
        } catch (RuntimeException e) {
            LOGGER.atWarning().withCause(e).log(
                "[StructureV2] Background prefab load failed: %s", key);
        } finally {
            // Removal comes before completion and uses the two-argument form, so a newer future
            // stored under the same key after a shutdown is left alone; any request after this
            // point starts a fresh load.
            inFlight.remove(key, out);
            out.complete(result);
        }
    }

    /** {@code true} when the spawner-children assets for {@code prefab} are all loaded. */
    public boolean ready(@Nonnull ResolvedPrefab prefab) {
        // Uses the same child cap as warming in run.
        return geometry.childrenReady(prefab.buffer(), MAX_WARM_CHILDREN);
    }

    /** Peek at an already-cached prefab, or null. */
    @Nullable
    public ResolvedPrefab peekAt(@Nonnull Path path) {
        return resolver.peekAt(path);
    }

    /** Peek at an already-cached persisted prefab, or null. */
    @Nullable
    public ResolvedPrefab peekPersisted(@Nonnull String claimName,
                                        @Nonnull String prefabPath) {
        return resolver.peekPersisted(claimName, prefabPath);
    }
}
