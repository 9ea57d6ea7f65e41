/*
 * Runs structure placement for each world, one tick at a time. A tick restores persisted pending
 * and latent records once, scans loaded chunks and claims placements while the load guard allows
 * heavy work, and every few ticks re-queues unfinished slices or turns latent records into pending
 * pastes. It then writes a bounded number of slices and persists any dirty state. Per-world state
 * lives in three maps keyed by world name (queues, in-flight scans, slow-log timestamps) and in
 * the PasteWorldState from pasteWorlds. The extentsReady flag gates all new scanning.
 * onWorldRemoved and clearAll tear that state down.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.blocks.BadChunks;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.config.SettingsStore;
import com.jalrator.structurev2.config.StructureSettings;
import com.jalrator.structurev2.core.WorldDataService;
import com.jalrator.structurev2.paste.GroupIds;
import com.jalrator.structurev2.paste.LoadGuard;
import com.jalrator.structurev2.paste.PasteServiceImpl;
import com.jalrator.structurev2.paste.PasteWorldState;
import com.jalrator.structurev2.paste.PasteWorlds;
import com.jalrator.structurev2.paste.PendingPaste;
import com.jalrator.structurev2.paste.PlacementBudget;
import com.jalrator.structurev2.paste.SliceApplier;
import com.jalrator.structurev2.paste.Worldgen;
import com.jalrator.structurev2.persist.LatentRecord;
import com.jalrator.structurev2.persist.PendingPasteRecord;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.rules.StructureRuleRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Drives structure placement for each world: scans loaded chunks nearest to
 * players first, arbitrates competing candidates, executes claims, writes
 * paste slices, and resumes or materializes pending work.
 */
public final class PlacementDriver {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Maximum slice chunks written per world per tick. */
    public static final int MAX_SLICES_PER_TICK = 8;

    /** Ticks taking longer than this are logged as slow. */
    private static final long SLOW_TICK_NANOS = 20_000_000L;

    /** New claims stop once this many slice chunks are queued. */
    private static final int MAX_QUEUED_SLICES = 128;

    /** Cadence, in ticks, of resuming incomplete pastes in loaded chunks. */
    public static final int RESUME_EVERY_TICKS = 80;

    /** Latent (lazy island) materialization check cadence. */
    public static final int LATENT_EVERY_TICKS = 30;

    /** Base and maximum number of chunks completed per placement pass. */
    private static final int BUDGET_BASE = 2;
    /**
     * With BUDGET_BASE the per-pass chunk budget is min(BUDGET_MAX, BUDGET_BASE +
     * playerChunks.length / 2). The array holds two ints per player, so each player adds one
     * chunk: 3 players give 2 + 3 = 5, and 12 players give 14, capped to 8.
     */
    private static final int BUDGET_MAX = 8;

    /** Main-thread budget for one placement pass (scan and claim). */
    private static final long PASS_BUDGET_NANOS = 6_000_000L;

    /** Rate limit for info-level slow-tick logs, per world. */
    private static final long SLOW_LOG_INTERVAL_MS = 10_000L;

    private final WorldDataService worldData;
    private final SettingsStore settings;
    private final StructureRuleRegistry rules;
    private final PasteWorlds pasteWorlds;
    private final PasteServiceImpl pastes;
    private final SliceApplier applier;
    private final CandidateCollector collector;
    private final CandidateArbiter arbiter;
    private final ClaimExecutor executor;

    /**
     * Created lazily by queue(), so any world name gets a queue the first time it is asked for,
     * even before tick runs.
     */
    private final Map<String, PlacementQueue> queues = new ConcurrentHashMap<>();
    /**
     * Scans that have started but not finished, in start order. Only the head is advanced inside
     * the claim loop, so chunks complete first-in first-out.
     */
    private final Map<String, ArrayDeque<CandidateCollector.ChunkScan>> scans = new ConcurrentHashMap<>();
    /**
     * Time of the last info-level slow-tick log per world. It is updated only when an info log is
     * emitted, not on fine-level ones.
     */
    private final Map<String, Long> lastSlowLogMs = new ConcurrentHashMap<>();
    /**
     * Written from outside the tick and read in drainPlacements. While it is false, every pass
     * drops in-flight scans back to the queue and starts none.
     */
    private volatile boolean extentsReady;

    public PlacementDriver(
            @Nonnull WorldDataService worldData,
            @Nonnull SettingsStore settings,
            @Nonnull StructureRuleRegistry rules,
            @Nonnull PasteWorlds pasteWorlds,
            @Nonnull PasteServiceImpl pastes,
            @Nonnull SliceApplier applier,
            @Nonnull CandidateCollector collector,
            @Nonnull CandidateArbiter arbiter,
            @Nonnull ClaimExecutor executor
    ) {
        this.worldData = worldData;
        this.settings = settings;
        this.rules = rules;
        this.pasteWorlds = pasteWorlds;
        this.pastes = pastes;
        this.applier = applier;
        this.collector = collector;
        this.arbiter = arbiter;
        this.executor = executor;
    }

    /** Returns the world's placement queue, creating it if needed. */
    @Nonnull
    public PlacementQueue queue(@Nonnull String worldName) {
        return queues.computeIfAbsent(worldName, n -> new PlacementQueue());
    }

    public void setExtentsReady(boolean ready) {
        this.extentsReady = ready;
    }

    /**
     * The queue is taken out of the map before clear() runs, so a concurrent queue() call gets a
     * fresh queue rather than the one being cleared.
     */
    public void onWorldRemoved(@Nonnull String worldName) {
        scans.remove(worldName);
        lastSlowLogMs.remove(worldName);
        PlacementQueue removed = queues.remove(worldName);
        if (removed != null) {
            removed.clear();
        }
        pasteWorlds.remove(worldName);
        BadChunks.clearWorld(worldName);
    }

    public void clearAll() {
        scans.clear();
        lastSlowLogMs.clear();
        // Each queue is cleared before the map is emptied, so holders of an existing queue
        // reference also see it empty.
        queues.values().forEach(PlacementQueue::clear);
        queues.clear();
        pasteWorlds.clear();
        BadChunks.clearAll();
    }

    /** Per-tick timing breakdown (nanoseconds) and counters. */
    private static final class TickStats {
        /**
         * Only steps that actually ran get a value; the rest stay zero and show as 0.0 in the
         * slow-tick log.
         */
        long restoreNanos;
        long scanNanos;
        long claimNanos;
        long resumeNanos;
        long latentNanos;
        long pasteNanos;
        int chunks;
        int points;
        int claims;
    }

    /**
     * One tick of placement for one world: restore state once, scan and
     * claim chunks, periodically resume incomplete pastes and materialize
     * latent records, then write at most {@link #MAX_SLICES_PER_TICK}
     * slices and persist dirty state.
     */
    public void tick(@Nonnull World world) {
        String name = world.getName();
        // Worlds that the data service has not started are skipped entirely: no restore, no guard
        // tick, no persistence.
        if (!worldData.isStarted(name)) {
            return;
        }
        long tickStart = System.nanoTime();
        TickStats stats = new TickStats();
        PasteWorldState state = pasteWorlds.get(name);

        if (!state.isRestored()) {
            // Runs on the first started tick only. Its time is counted in restoreNanos but not in
            // the load guard's spent time, because guardStart is taken afterwards.
            restore(world, state);
            stats.restoreNanos = System.nanoTime() - tickStart;
        }

        // Scan and paste work is gated on the world's load guard.
        LoadGuard guard = state.guard();
        reportSafetyMode(name, guard,
                guard.beginTick(System.nanoTime(), world.getTps(), settings.structures().safetyMode()));
        long guardStart = System.nanoTime();
        boolean heavyWork = guard.mayWork();

        // The counter drives both cadences. For example, tick 240 is a multiple of both 80 and 30,
        // so resume and latent work both run on it.
        long tick = state.nextTick();
        if (heavyWork) {
            drainPlacements(world, state, stats);
        }
        // Resume and latent work run even when the guard forbids heavy work. They only enqueue
        // slices or register pendings, and the writes themselves stay gated by heavyWork.
        if (tick % RESUME_EVERY_TICKS == 0) {
            long resumeStart = System.nanoTime();
            resumeLoaded(world, state, state.pending().incomplete());
            stats.resumeNanos = System.nanoTime() - resumeStart;
        }
        if (tick % LATENT_EVERY_TICKS == 0 && !state.latent().isEmpty()) {
            long latentStart = System.nanoTime();
            materializeLatent(world, state);
            stats.latentNanos = System.nanoTime() - latentStart;
        }
        long pasteStart = System.nanoTime();
        if (heavyWork) {
            writeSlices(world, state);
        }
        stats.pasteNanos = System.nanoTime() - pasteStart;

        // The take methods are expected to reset the dirty flag, so each change is written to
        // worldData at most once per tick.
        if (state.takePendingDirty()) {
            worldData.setPending(name, state.pending().records());
        }
        if (state.takeLatentDirty()) {
            worldData.setLatent(name, state.latent().records());
        }
        // Reports everything after beginTick, including resume, latent and persistence time. The
        // guard can then weigh the whole cost of structure work.
        guard.spent(System.nanoTime() - guardStart);
        logIfSlow(name, System.nanoTime() - tickStart, stats);
    }

    private static void reportSafetyMode(
            @Nonnull String worldName,
            @Nonnull LoadGuard guard,
            @Nonnull LoadGuard.Change change
    ) {
        // Only transitions are logged. An unchanged state passes through both branches silently.
        if (change == LoadGuard.Change.ENTERED) {
            LOGGER.atWarning().log(
                    "[StructureV2] Safety mode on in %s: %.1f TPS while structures took %.0f%% of the time. "
                            + "New structures appear more slowly until the world recovers.",
                    worldName, guard.tps(), guard.share() * 100.0
            );
        } else if (change == LoadGuard.Change.LEFT) {
            LOGGER.atInfo().log(
                    "[StructureV2] Safety mode off in %s (%.1f TPS)",
                    worldName, guard.tps()
            );
        }
    }

    /**
     * Logs ticks over {@link #SLOW_TICK_NANOS} with the per-step breakdown:
     * at info level at most once per {@link #SLOW_LOG_INTERVAL_MS} per world,
     * otherwise at fine level.
     */
    private void logIfSlow(@Nonnull String worldName, long totalNanos, @Nonnull TickStats stats) {
        if (totalNanos <= SLOW_TICK_NANOS) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastSlowLogMs.get(worldName);
        // A first slow tick logs at info. Another slow tick 4 s later logs at fine, and one 11 s
        // after the first logs at info again and resets the window.
        boolean info = last == null || now - last >= SLOW_LOG_INTERVAL_MS;
        if (info) {
            lastSlowLogMs.put(worldName, now);
        }
        (info
                ? LOGGER.atInfo()
                : LOGGER.atFine())
                .log("[StructureV2] Slow placement tick in %s: %.1f ms "
                                + "(restore %.1f, scan %.1f [%d chunk(s), %d point(s)], claim %.1f [%d new], "
                                + "resume %.1f, latent %.1f, paste %.1f)",
                        worldName,
                        totalNanos / 1_000_000.0,
                        stats.restoreNanos / 1_000_000.0,
                        stats.scanNanos / 1_000_000.0, stats.chunks, stats.points,
                        stats.claimNanos / 1_000_000.0, stats.claims,
                        stats.resumeNanos / 1_000_000.0,
                        stats.latentNanos / 1_000_000.0,
                        stats.pasteNanos / 1_000_000.0
                );
    }

    private void writeSlices(@Nonnull World world, @Nonnull PasteWorldState state) {
        long writeStart = System.nanoTime();
        // The deadline is 4 ms normally, or 1 ms in safety mode. It is shared by the immediate
        // pastes and by every slice written below.
        long deadline = writeStart + budgetNanos(state, PlacementBudget.PASTE_BUDGET_NANOS);
        // Immediate pastes consume the deadline first. If they use it up, the loop below writes no
        // slices this tick.
        pastes.tickImmediate(state, deadline);
        for (int i = 0; i < MAX_SLICES_PER_TICK && System.nanoTime() < deadline; i++) {
            Long slice = state.pollSlice();
            if (slice == null) {
                break;
            }
            // A false return means the slice was not finished within the deadline. resumeFirst
            // puts it back at the front so the same chunk continues next tick before any newer
            // slice.
            if (!applier.applyChunk(world, state, slice, deadline)) {
                state.resumeFirst(slice);
                break;
            }
        }
        long spent = System.nanoTime() - writeStart;
        // This checks the 20 ms slow-tick threshold, not the write budget, so only writes that
        // overran badly are logged.
        if (spent > SLOW_TICK_NANOS) {
            LOGGER.atFine().log("[StructureV2] Paste work in %s took %.1f ms this tick (budget %.1f ms)",
                    world.getName(), spent / 1_000_000.0, 4.0);
        }
    }

    /**
     * The world-gen consumer. Scans queued loaded chunks, nearest to any
     * player first, within a time budget, and stops starting new work while
     * the write backlog is too high.
     */
    private void drainPlacements(
            @Nonnull World world,
            @Nonnull PasteWorldState state,
            @Nonnull TickStats stats
    ) {
        StructureSettings structures = settings.structures();
        List<StructureRule> ruleList = rules.rules();
        ChunkGenerator chunkGen = Worldgen.chunkGenerator(world);
        String name = world.getName();
        PlacementQueue queue = queue(name);
        // Any failed precondition, including a slice backlog at MAX_QUEUED_SLICES or more, also
        // returns in-flight scans to the queue. The next pass then starts them from scratch.
        if (!structures.worldgenEnabled() || !extentsReady || ruleList.isEmpty() || chunkGen == null
                || !allowNewClaims(state)) {
            dropScan(name, queue);
            return;
        }
        ArrayDeque<CandidateCollector.ChunkScan> started = scans.computeIfAbsent(name, n -> new ArrayDeque<>());
        // Scans begun under a different rule list are restarted.
        if (!started.isEmpty() && started.peek().rules() != ruleList) {
            dropScan(name, queue);
            return;
        }
        // Nothing ready and nothing in flight means there is no work. This returns before the
        // costlier player lookup and unique-prefab fetch.
        if (queue.readyCount() == 0 && started.isEmpty()) {
            return;
        }
        int[] playerChunks = playerChunks(world);
        // Worked example: 4 players give an 8-element array, so the budget is 2 + 4 = 6 chunks
        // completed this pass at most.
        int budget = Math.min(BUDGET_MAX, BUDGET_BASE + playerChunks.length / 2);
        int worldSeed = Worldgen.seed(world);
        var uniques = UniquePrefabs.get(chunkGen, worldSeed);
        if (uniques == UniquePrefabs.PENDING) {
            return; // unique prefabs not ready yet; retry next tick
        }
        int done = 0;
        // 6 ms normally, or 1.5 ms in safety mode. The deadline bounds both the first advance of
        // new scans and the claim loop below.
        long deadline = System.nanoTime() + budgetNanos(state, PASS_BUDGET_NANOS);
        // Only take chunks that are currently in memory.
        var next = queue.takeNearest(playerChunks, budget - started.size(),
                i -> WorldBlocks.worldChunkIfInMemory(world, i) != null);
        for (int i = 0; i < next.size(); i++) {
            long index = next.getLong(i);
            CandidateCollector.ChunkScan scan = collector.begin(world, chunkGen, worldSeed,
                    ChunkUtil.xOfChunkIndex(index), ChunkUtil.zOfChunkIndex(index), ruleList, uniques);
            started.add(scan);
            // Each new scan gets one advance at once; the result is not checked here. Completion
            // is detected only when the loop below reaches the scan at the head of the deque.
            collector.advance(scan, deadline);
        }
        // allowNewClaims is re-checked each round, because claims executed in earlier rounds can
        // push the slice backlog past the limit mid-pass.
        while (done < budget && allowNewClaims(state) && System.nanoTime() < deadline && !started.isEmpty()) {
            CandidateCollector.ChunkScan scan = started.peek();
            // The chunk left memory mid-scan; hand it back to the queue.
            if (WorldBlocks.worldChunkIfInMemory(world, scan.chunkIndex()) == null) {
                started.poll();
                queue.notInMemory(scan.chunkIndex());
                continue;
            }
            long index = scan.chunkIndex();
            int cx = ChunkUtil.xOfChunkIndex(index);
            int cz = ChunkUtil.zOfChunkIndex(index);
            try {
                long scanStart = System.nanoTime();
                // Time spent here counts toward scanNanos. The first advance of new scans above
                // does not.
                boolean complete = collector.advance(scan, deadline);
                stats.scanNanos += System.nanoTime() - scanStart;
                if (complete) {
                    started.poll();
                    stats.points += scan.evaluated();
                    long claimStart = System.nanoTime();
                    var outcome = arbiter.arbitrate(scan.candidates(),
                            worldData.spawns().list(name), uniques);
                    // The executor gets the backlog check as a callback rather than a fixed value,
                    // so it can re-evaluate it while executing this chunk's outcome.
                    int claimed = executor.execute(world, cx, cz, worldSeed, outcome,
                            () -> allowNewClaims(state));
                    stats.claims += claimed;
                    stats.claimNanos += System.nanoTime() - claimStart;
                    // done counts completed chunks only. A scan still in progress does not use up
                    // budget; the deadline stops it instead.
                    queue.done(index);
                    done++;
                    stats.chunks++;
                    continue;
                }
            } catch (RuntimeException e) {
                // Per-chunk isolation: log and requeue the chunk for retry.
                LOGGER.atWarning().withCause(e).log(
                        "[StructureV2] Placement failed for chunk %s,%s in %s - will retry", cx, cz, name);
                // remove(scan) rather than poll(), because the scan may not still be at the head
                // after advance threw.
                started.remove(scan);
                queue.requeue(scan.chunkIndex());
            }
            break; // budget gone or scan in progress; resume next tick
        }
    }

    /** Drops any in-flight scans, returning their chunks to {@code queue}. */
    private void dropScan(@Nonnull String worldName, @Nonnull PlacementQueue queue) {
        // The deque is removed from the map rather than emptied; the next pass makes a fresh one
        // through computeIfAbsent.
        ArrayDeque<CandidateCollector.ChunkScan> started = scans.remove(worldName);
        if (started != null) {
            started.forEach(scan -> queue.requeue(scan.chunkIndex()));
        }
    }

    /** Enqueues the uncompleted, in-memory chunks of incomplete pastes. */
    private static void resumeLoaded(
            @Nonnull World world,
            @Nonnull PasteWorldState state,
            @Nonnull List<PendingPaste> incomplete
    ) {
        for (PendingPaste p : incomplete) {
            for (Long chunk : p.coveredChunks()) {
                // A chunk is enqueued only if it is still unfinished and loaded. Chunks that are
                // not in memory are left for a later resume pass once they load.
                if (!p.isChunkCompleted(chunk)
                        && WorldBlocks.worldChunkIfInMemory(world, chunk) != null) {
                    state.enqueueSlice(chunk);
                }
            }
        }
    }

    /** Quartered while safety mode is on, so paste work yields to the server. */
    private static long budgetNanos(@Nonnull PasteWorldState state, long normal) {
        // Integer division: the 4 ms write budget becomes 1 ms, and the 6 ms pass budget becomes
        // 1.5 ms.
        return state.guard().isSafe() ? normal / 4 : normal;
    }

    /**
     * Gates starting new work on the write backlog staying below
     * {@link #MAX_QUEUED_SLICES}.
     */
    private static boolean allowNewClaims(@Nonnull PasteWorldState state) {
        // Strictly below the limit: with exactly 128 slices queued, no new claims start until a
        // write drains one.
        return state.queuedSlices() < MAX_QUEUED_SLICES;
    }

    private void materializeLatent(@Nonnull World world, @Nonnull PasteWorldState state) {
        double radius = settings.structures().lazyBossIslandMaterializeRadius();
        List<LatentRecord> near = state.latent().takeNearPlayers(world, radius);
        if (near.isEmpty()) {
            return;
        }
        // Marked dirty as soon as any record comes back, so the latent set is persisted at the end
        // of this tick even if every record turns out to be pending already.
        state.markLatentDirty();
        for (LatentRecord r : near) {
            // Pendings are matched on anchor coordinates plus claim name, so the same claim at the
            // same anchor is never registered twice.
            if (state.pending().find(r.anchorX(), r.anchorY(), r.anchorZ(), r.claimName()) != null) {
                continue; // already pending
            }
            // The group id is built from the world name, anchor and claim name, the same key used
            // by the duplicate check above.
            pastes.registerPending(world, r.toPending(GroupIds.of(world.getName(),
                    r.anchorX(), r.anchorY(), r.anchorZ(), r.claimName())));
            LOGGER.atInfo().log("[StructureV2] Materializing %s @ %s %s %s %s (queued)",
                    r.claimName(), r.worldName(), r.anchorX(), r.anchorY(), r.anchorZ());
        }
    }

    /** Loads persisted world state into the in-memory mirrors, once. */
    private void restore(@Nonnull World world, @Nonnull PasteWorldState state) {
        long restoreStart = System.nanoTime();
        // The flag is set before any work. If restore throws partway through, it is not retried on
        // every later tick.
        state.markRestored();
        collector.checkPatterns(rules.rules());
        String name = world.getName();
        int pruned = 0;
        for (PendingPasteRecord r : worldData.pending(name)) {
            // Fully completed records are not registered. The pending set is marked dirty below so
            // that storage drops them too.
            if (r.isFullyCompleted()) {
                pruned++;
                continue; // completed records are dropped
            }
            state.pending().register(r);
        }
        int latent = 0;
        for (LatentRecord r : worldData.latent(name)) {
            // Skip records already owned by a pending paste.
            if (state.pending().find(r.anchorX(), r.anchorY(), r.anchorZ(), r.claimName()) == null
                    && state.latent().add(r)) {
                latent++;
            }
        }
        if (pruned > 0) {
            state.markPendingDirty();
        }
        List<PendingPaste> incomplete = state.pending().incomplete();
        resumeLoaded(world, state, incomplete);

        // Queue every currently loaded chunk for a re-scan.
        int rescanned = 0;
        // Without a chunk generator drainPlacements never scans, so loaded chunks are marked owed
        // only for worlds that have one.
        if (Worldgen.chunkGenerator(world) != null) {
            PlacementQueue queue = queue(name);
            var chunkIterator = world.getChunkStore().getChunkIndexes().iterator();
            while (chunkIterator.hasNext()) {
                queue.markOwed(chunkIterator.nextLong());
                rescanned++;
            }
        }
        long took = System.nanoTime() - restoreStart;
        (took >= 10_000_000
                ? LOGGER.atInfo()
                : LOGGER.atFine())
                .log("[StructureV2] World %s restore: %d incomplete paste(s), %d latent, pruned %d, "
                                + "%d loaded chunk(s) queued for re-scan, %.1f ms (buffers load in background)",
                        name, incomplete.size(), latent, pruned, rescanned, took / 1_000_000.0);
    }

    /** Each player's current {cx, cz}, flattened for nearest-first ordering. */
    @Nonnull
    private static int[] playerChunks(@Nonnull World world) {
        List<Integer> coords = new ArrayList<>();
        Store<EntityStore> store = world.getEntityStore().getStore();
        // Players with an invalid ref or no transform are skipped, so the array can be shorter
        // than the player count, or empty.
        for (PlayerRef player : world.getPlayerRefs()) {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null || !ref.isValid()) {
                continue;
            }
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                continue;
            }
            Vector3d pos = transform.getPosition();
            // Math.floor before the int cast keeps negative positions in the right chunk: -0.5
            // floors to -1, where a plain cast would truncate it to 0.
            coords.add(ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)));
            coords.add(ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)));
        }
        // The result is laid out as cx0, cz0, cx1, cz1 and so on. It always has even length, which
        // the budget's length / 2 depends on.
        int[] out = new int[coords.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = coords.get(i);
        }
        return out;
    }

}
