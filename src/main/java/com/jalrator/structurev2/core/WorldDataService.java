/*
 * Keeps each world's structure data in memory between its sidecar file and the registered content
 * providers. onWorldAdded reads the file into a WorldState keyed by world name and loads the
 * spawns into the spawn registry. onWorldStarted then hands each provider its stored section on
 * the world thread, and only after that does tick save anything. The spawn registry and the
 * pending and latent setters mark a world dirty. tick takes a snapshot on the caller's thread once
 * the debounce has passed and hands the file write to one persist thread. onWorldRemoved and
 * shutdown take final snapshots, and a world re-added right after removal waits for its last
 * queued write before reading the file again.
 */
package com.jalrator.structurev2.core;

import com.google.gson.JsonObject;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.persist.LatentRecord;
import com.jalrator.structurev2.persist.PendingPasteRecord;
import com.jalrator.structurev2.persist.WorldSidecar;
import com.jalrator.structurev2.persist.WorldSidecarData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-world data lifecycle: loads each world's sidecar file, notifies providers,
 * and saves dirty state on a debounced background persist thread.
 */
public final class WorldDataService {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /** How long a world stays dirty before its sidecar snapshot is written. */
    private static final long SAVE_DEBOUNCE_MS = 2_000L;

    private final SpawnRegistryImpl spawns;
    private final ProviderRegistry providers;
    /** Per-world state, keyed by world name. */
    private final Map<String, WorldState> states = new ConcurrentHashMap<>();

    /** One thread for asynchronous sidecar writes. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "StructureV2-Persist");
        t.setDaemon(true);
        return t;
    });

    public WorldDataService(@Nonnull ProviderRegistry providers) {
        this.providers = providers;
        // Passing markDirty as the callback means spawn changes reported by the registry start the
        // same save debounce as the pending and latent setters.
        this.spawns = new SpawnRegistryImpl(this::markDirty);
    }

    @Nonnull public SpawnRegistryImpl spawns() { return spawns; }

    /** Copy of the pending list (empty if the world never loaded). */
    @Nonnull
    public List<PendingPasteRecord> pending(@Nonnull String worldName) {
        WorldState s = states.get(worldName);
        // The stored list is already immutable; copyOf just guarantees the caller gets an
        // unmodifiable list.
        return s == null ? List.of() : List.copyOf(s.pending);
    }

    /** Replace the pending list and mark the world dirty. */
    public void setPending(@Nonnull String worldName, @Nonnull List<PendingPasteRecord> pending) {
        WorldState s = states.get(worldName);
        // Lists set for a world that is not loaded are dropped without error.
        if (s != null) {
            s.pending = List.copyOf(pending);
            markDirty(worldName);
        }
    }

    /** Copy of the latent list (empty if the world never loaded). */
    @Nonnull
    public List<LatentRecord> latent(@Nonnull String worldName) {
        WorldState s = states.get(worldName);
        return s == null ? List.of() : List.copyOf(s.latent);
    }

    /** Replace the latent list and mark the world dirty. */
    public void setLatent(@Nonnull String worldName, @Nonnull List<LatentRecord> latent) {
        WorldState s = states.get(worldName);
        if (s != null) {
            s.latent = List.copyOf(latent);
            markDirty(worldName);
        }
    }

    /** True once a loaded world has been started via {@link #onWorldStarted}. */
    public boolean isStarted(@Nonnull String worldName) {
        WorldState s = states.get(worldName);
        return s != null && s.started;
    }

    /** The last queued final save per sidecar file - a re-added world's read
     *  must wait for it, see {@link #onWorldAdded}. */
    private final Map<Path, Future<?>> removalWrites = new ConcurrentHashMap<>();
    /** Timings at or above 10 ms are logged at info level. */
    private static final long SLOW_LOG_NANOS = 10_000_000L;

    // ---- Lifecycle hooks ----------------------------------------------------

    /**
     * Reads the world's sidecar and prepares its state. Providers are notified
     * later, in {@link #onWorldStarted}.
     */
    public void onWorldAdded(@Nonnull World world) {
        long t0 = System.nanoTime();
        String name = world.getName();
        Path file = WorldSidecar.fileFor(world);

        // If this world is being re-added right after being removed, its final
        // save must have hit disk before we read it.
        Future<?> lastWrite = removalWrites.remove(file);
        // Waits up to 10 s. On timeout or failure it only logs and reads the file anyway, which
        // may then be the older contents. On interrupt it restores the flag and goes on reading.
        if (lastWrite != null) {
            try {
                lastWrite.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException e) {
                LOGGER.atWarning().withCause(e).log(
                        "[StructureV2] Previous save of %s not finished", file);
            }
        }

        // A read that throws leaves this world's data unloaded: flag the state
        // read-only so an empty world is never saved over the original file,
        // then start this world empty for the session.
        boolean writable = true;
        WorldSidecarData data;
        try {
            data = WorldSidecar.read(file, name);
            // A recovered file still counts as writable, so the next save replaces it with the
            // data this session builds.
            if (data.recoveredFromCorrupt()) {
                LOGGER.atWarning().log(
                        "[StructureV2] %s was corrupt; kept a .corrupt copy and started empty", file);
            }
        } catch (IOException e) {
            LOGGER.atSevere().withCause(e).log(
                    "[StructureV2] Cannot read %s - this world's structure data will NOT be saved this session", file);
            data = WorldSidecarData.EMPTY;
            // Read-only for the whole session: tick, onWorldRemoved and shutdown all skip writing
            // this world.
            writable = false;
        }

        // Stamp worldless records with this world, and keep only this world's spawns.
        List<SpawnRecord> own = new ArrayList<>();
        for (SpawnRecord r : data.spawns()) {
            // Example for world "main": a record with world "" is kept and stamped "main", one
            // with "main" is kept as is, and one with "nether" is skipped.
            if (!r.worldName().isEmpty() && !r.worldName().equals(name)) continue;
            own.add(r.worldName().isEmpty() ? withWorld(r, name) : r);
        }

        // The state starts not started and not dirty, so nothing is saved until onWorldStarted has
        // run.
        WorldState state = new WorldState(file, writable);
        state.pending = List.copyOf(data.pending());
        state.latent = List.copyOf(data.latent());
        state.providerData.putAll(data.providers());
        // Replaces any state left under this name, so the file just read becomes the world's only
        // in-memory copy.
        states.put(name, state);
        spawns.replaceWorld(name, own);

        long took = System.nanoTime() - t0;
        (took >= SLOW_LOG_NANOS ? LOGGER.atInfo() : LOGGER.atFine()).log(
                "[StructureV2] Sidecar of world %s loaded in %.1f ms: %d spawn(s), %d pending, %d latent",
                name, took / 1e6, own.size(), state.pending.size(), state.latent.size());
    }

    /**
     * Marks the world started and notifies every provider, once, on the world thread.
     */
    public void onWorldStarted(@Nonnull World world) {
        // The check runs inside the world-thread task, so when this is queued twice only the first
        // run notifies the providers.
        world.execute(() -> {
            WorldState state = states.get(world.getName());
            if (state == null || state.started) return; // not loaded, or already started

            // Set before the providers run, so a second queued call returns early and tick may
            // save this world from now on.
            state.started = true;
            long t0 = System.nanoTime();
            providers.forEach("loadWorldData/onWorldLoaded", p -> {
                long pt = System.nanoTime();
                notifyLoaded(p, world, state);
                long took = System.nanoTime() - pt;
                (took >= SLOW_LOG_NANOS ? LOGGER.atInfo() : LOGGER.atFine()).log(
                        "[StructureV2] World %s: provider %s loaded in %.1f ms (world thread)",
                        world.getName(), p.id(), took / 1e6);
            });
            LOGGER.atFine().log("[StructureV2] World %s started: providers notified in %.1f ms",
                    world.getName(), (System.nanoTime() - t0) / 1e6);
        });
    }

    /**
     * Replays <i>this provider only</i> for every already-started world - used
     * when a provider registers after its world may be loaded. Runs on each
     * world's thread.
     */
    public void replayFor(@Nonnull StructureContentProvider provider) {
        Universe universe = Universe.get();
        // With no universe there are no worlds to look up, so nothing is replayed.
        if (universe == null) return;
        for (Map.Entry<String, WorldState> e : states.entrySet()) {
            // Worlds not yet started are skipped because onWorldStarted will notify every provider
            // registered by then, this one included.
            if (!e.getValue().started) continue;
            World world = universe.getWorld(e.getKey());
            if (world == null) continue;
            world.execute(() -> ProviderRegistry.run(provider, "replay",
                    p -> notifyLoaded(p, world, e.getValue())));
        }
    }

    public void markDirty(@Nonnull String worldName) {
        WorldState s = states.get(worldName);
        // Only the first change sets the timestamp and later changes do not move it. With changes
        // at 0 ms and 1500 ms, the save happens at the first tick at or after 2000 ms, not 2000 ms
        // after the last change.
        if (s != null && s.dirtySinceMs == 0L) s.dirtySinceMs = System.currentTimeMillis();
    }

    /** Writes a dirty world's sidecar once the debounce window has passed. */
    public void tick(@Nonnull World world) {
        WorldState s = states.get(world.getName());
        // Worlds not yet started never save here. Their dirty timestamp is kept and acted on after
        // the start.
        if (s == null || !s.started) return;

        // The snapshot is taken here; the file write runs on the persist thread.
        if (s.dirtySinceMs != 0L && System.currentTimeMillis() - s.dirtySinceMs >= SAVE_DEBOUNCE_MS) {
            // Cleared before the snapshot, so a change made during the write marks the world dirty
            // again and is saved later.
            s.dirtySinceMs = 0L;
            // The snapshot, including every provider's saveWorldData, runs on the thread calling
            // tick. Only the file write moves to the persist thread.
            WorldSidecarData snapshot = snapshot(world.getName(), s);
            // A read-only world still has its snapshot taken, which refreshes the cached provider
            // sections, but nothing is written.
            if (snapshot != null && s.writable) io.execute(() -> write(s.file, snapshot));
        }
    }

    public void onWorldRemoved(@Nonnull World world) {
        String name = world.getName();
        WorldState s = states.get(name);
        // Take the final snapshot while the world's data is still registered,
        // then queue its write behind any earlier ones.
        if (s != null && s.started && s.writable) {
            WorldSidecarData snapshot = snapshot(name, s);
            if (snapshot != null) {
                try {
                    // The future is kept per file so onWorldAdded can wait for it before reading
                    // the same file again.
                    removalWrites.put(s.file, io.submit(() -> write(s.file, snapshot)));
                } catch (RejectedExecutionException e) {
                    // Executor already shut down: write synchronously so the data is not lost.
                    write(s.file, snapshot);
                }
            }
        }
        // Providers hear of the removal only after the final snapshot has collected their data.
        // Then the state and spawns are dropped, and later calls for this name see no world.
        providers.forEach("onWorldRemoved", p -> p.onWorldRemoved(name));
        states.remove(name);
        spawns.clearWorld(name);
    }

    public void shutdown() {
        // Stops new tasks; writes already queued still run, with up to 10 s allowed for them. They
        // finish before the final snapshots below, so an older queued write cannot land last.
        io.shutdown();
        try {
            if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.atWarning().log("[StructureV2] Persist thread did not finish in time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Final snapshots are written synchronously on the calling thread, unlike tick, and only
        // for started, writable worlds.
        for (Map.Entry<String, WorldState> e : states.entrySet()) {
            WorldState s = e.getValue();
            if (s.started && s.writable) {
                WorldSidecarData snapshot = snapshot(e.getKey(), s);
                if (snapshot != null) write(s.file, snapshot);
            }
        }
        states.clear();
    }

    // ---- Persistence --------------------------------------------------------

    private void notifyLoaded(@Nonnull StructureContentProvider p, @Nonnull World world, @Nonnull WorldState s) {
        JsonObject stored = s.providerData.get(p.id());
        // A world with no stored section gets an empty object. The deep copy keeps the provider
        // from changing the cached section that later snapshots fall back on.
        p.loadWorldData(world.getName(), stored == null ? new JsonObject() : stored.deepCopy());
        p.onWorldLoaded(world, spawns.list(world.getName()));
    }

    /**
     * Full snapshot for a sidecar write. Each registered provider's current data
     * is collected and cached; sections of providers that are not registered (or
     * whose save failed) keep their last stored data.
     */
    @Nullable
    private WorldSidecarData snapshot(@Nonnull String worldName, @Nonnull WorldState s) {
        // Starting from the cached sections is what keeps sections of unregistered providers in
        // the file.
        Map<String, JsonObject> providerData = new LinkedHashMap<>(s.providerData);
        for (StructureContentProvider p : providers.all()) {
            ProviderRegistry.run(p, "saveWorldData", q -> {
                JsonObject data = q.saveWorldData(worldName);
                providerData.put(q.id(), data);
                // The cached copy is separate from the object in the map that gets written, so the
                // two are never shared.
                s.providerData.put(q.id(), data.deepCopy());
            });
        }
        return WorldSidecarData.of(spawns.list(worldName), s.pending, s.latent, providerData);
    }

    /**
     * A failed write is only logged. tick has already cleared the dirty timestamp, so nothing
     * retries it until the next change.
     */
    private static void write(@Nonnull Path file, @Nonnull WorldSidecarData data) {
        try {
            WorldSidecar.write(file, data);
        } catch (IOException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Failed to save %s", file);
        }
    }

    @Nonnull
    private static SpawnRecord withWorld(@Nonnull SpawnRecord r, @Nonnull String world) {
        // Copies every field unchanged except the world name.
        return new SpawnRecord(r.entryId(), r.prefabKey(), world, r.x(), r.y(), r.z(),
                r.biomeName(), r.timestampMs(), r.bounds());
    }

    /** Per-world mutable state. */
    private static final class WorldState {
        final Path file;
        /** False when the sidecar could not be read - the world runs but NEVER saves. */
        final boolean writable;
        /**
         * A concurrent map because notifyLoaded reads it on world threads, while snapshot writes
         * it from whichever thread calls tick, onWorldRemoved or shutdown.
         */
        final Map<String, JsonObject> providerData = new ConcurrentHashMap<>();
        volatile List<PendingPasteRecord> pending = List.of();
        volatile List<LatentRecord> latent = List.of();
        volatile boolean started;
        /**
         * Zero means clean. Otherwise it holds the wall-clock time of the first change since the
         * last snapshot.
         */
        volatile long dirtySinceMs;

        WorldState(@Nonnull Path file, boolean writable) {
            this.file = file;
            this.writable = writable;
        }
    }
}
