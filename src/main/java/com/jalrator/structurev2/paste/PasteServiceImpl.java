/*
 * Implements the paste service by delegating to the prefab resolver, per-world state, geometry,
 * slice paster and entity applier. An immediate paste resolves the prefab and computes expanded
 * bounds, seeded from the world seed and the anchor. It runs a first slice of about 4 ms
 * synchronously; any remainder waits on the world's immediate-job deque, which tickImmediate
 * advances. Entities are placed only once the job settles. A queued paste first claims a spawn
 * record, then registers a pending record whose incomplete covered chunks enter the world's slice
 * queue. Read-only queries use peek so they never create world state, while mutating paths use
 * get.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.ClaimResult;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.api.PasteService;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.blocks.ChunkLoads;
import com.jalrator.structurev2.core.ProviderRegistry;
import com.jalrator.structurev2.core.WorldDataService;
import com.jalrator.structurev2.persist.LatentRecord;
import com.jalrator.structurev2.persist.PendingPasteRecord;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Facade for the paste subsystem. It owns no state of its own; it coordinates the
 * collaborators ({@link PrefabResolver}, {@link PasteWorldState}, {@link SlicePaster},
 * {@link SliceApplier}) and the providers.
 */
public final class PasteServiceImpl implements PasteService, SpawnerResolver.ChildPastes {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Entry id used for spawn claims made by registerChild.
     */
    public static final String CHILD_ENTRY_ID = "prefabspawner";
    /**
     * Entry id substituted when queuePaste receives a blank entry id; it is also written into the
     * spawn record's extra field for such entries.
     */
    public static final String MANUAL_ENTRY_ID = "manual";

    private final WorldDataService worldData;
    private final ProviderRegistry providers;
    private final PasteWorlds worlds;
    private final PrefabResolver resolver;
    private final PasteGeometry geometry;
    private final SlicePaster paster;
    private final SliceApplier applier;

    public PasteServiceImpl(@Nonnull WorldDataService worldData,
                            @Nonnull ProviderRegistry providers,
                            @Nonnull PasteWorlds worlds,
                            @Nonnull PrefabResolver resolver,
                            @Nonnull PasteGeometry geometry,
                            @Nonnull SlicePaster paster,
                            @Nonnull SliceApplier applier) {
        this.worldData = worldData;
        this.providers = providers;
        this.worlds = worlds;
        this.resolver = resolver;
        this.geometry = geometry;
        this.paster = paster;
        this.applier = applier;
    }

    @Override
    @Nullable
    public IPrefabBuffer prefab(@Nonnull String prefabKey, boolean fresh) {
        return resolver.buffer(prefabKey, fresh);
    }

    @Override
    @Nonnull
    public Optional<Path> prefabPath(@Nonnull String prefabKey) {
        return Optional.ofNullable(resolver.resolvePath(prefabKey));
    }

    // ---------------------------------------------------------------- immediate paste

    @Override
    public int pasteImmediate(@Nonnull World world, int x, int y, int z,
                              @Nonnull String prefabKey, boolean freshBuffer, boolean blocksOnly) {
        // Off the world thread, the call is re-posted to the world and returns 0 at once, so this
        // caller never sees the block count of the paste that later runs.
        if (!world.isInThread()) {
            LOGGER.atWarning().log("[StructureV2] pasteImmediate(%s) called off the world thread"
                    + " - rescheduled", prefabKey);
            world.execute(() -> pasteImmediate(world, x, y, z, prefabKey, freshBuffer, blocksOnly));
            return 0;
        }

        PrefabResolver.ResolvedPrefab resolved = resolver.resolve(prefabKey, null, null, freshBuffer);
        if (resolved == null) {
            LOGGER.atWarning().log("[StructureV2] Immediate paste missing prefab: %s", prefabKey);
            // Returns -1 for a missing prefab, distinct from the 0 returned when the call is
            // rescheduled.
            return -1;
        }

        PasteWorldState state = worlds.get(world.getName());
        int worldSeed = Worldgen.seed(world);
        // Immediate pastes always use ROTATION_0, and the Random is seeded from a hash of the
        // world seed and anchor (the job's specific seed), so the same world and anchor feed the
        // same random sequence into the bounds expansion.
        int specific = (int) HashUtil.hash(worldSeed, x, y, z);
        BlockBox bounds = geometry.boundsExpanded(resolved.buffer(), PrefabRotation.ROTATION_0,
                x, y, z, new Random(specific), specific);
        ImmediatePasteJob job = new ImmediatePasteJob(world, resolved, x, y, z, blocksOnly,
                bounds, paster, state.occupation(), this::finishImmediate);

        // Load every chunk the bounds span before the job is marked ready.
        if (job.needsRegionLoad()) {
            // The job becomes ready only when the region load completes, through thenRun.
            ChunkLoads.region(world, bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ(), 36, "immediate paste " + resolved.claimName())
                    .thenRun(job::markRegionLoaded);
        } else {
            job.markRegionLoaded();
        }

        // The deadline is now plus 4,000,000 ns, that is 4 ms of work before control returns to
        // the caller.
        boolean done = job.step(System.nanoTime() + PlacementBudget.PASTE_BUDGET_NANOS); // synchronous first slice, ~4ms
        if (!done) {
            // The rest continues over subsequent ticks.
            state.immediateJobs().add(job);
        }
        LOGGER.atInfo().log("[StructureV2] Immediate paste %s at %s %d %d %d -> %d chunk(s),"
                        + " %d block(s) now%s%s", resolved.claimName(), world.getName(), x, y, z,
                job.chunksPasted, job.blocksWritten,
                blocksOnly ? " (blocks-only)" : "",
                done ? "" : " (+" + job.missingCount() + " chunk(s) continue over the next ticks)");
        // Reports only the blocks written during the synchronous first slice; chunks finished on
        // later ticks are not counted here.
        return job.blocksWritten;
    }

    /** Place prefab entities once an immediate paste settles. */
    private void finishImmediate(@Nonnull ImmediatePasteJob job) {
        // blocks-only never touches entities, provider-owned claims are skipped, and with
        // nothing copied there is nothing to place.
        if (job.blocksOnly || job.chunksPasted == 0 || providers.owner(job.resolved.claimName()) != null) {
            // Returns early for blocks-only jobs, jobs that copied no chunks, and claims a
            // provider owns, so entity placement is skipped in those cases.
            return;
        }
        PrefabEntityPlacer.Pass pass = new PrefabEntityPlacer.Pass(
                job.resolved.claimName(), job.resolved.buffer(), PrefabRotation.ROTATION_0,
                job.x, job.y, job.z, job.worldSeed, job.specific, false, job.bounds, null);
        // Placement is posted to the world through runOnWorld, which logs and swallows the
        // SkipSentryException thrown when the world no longer accepts tasks.
        runOnWorld(job.world, () -> applier.placeEntities(job.world, pass));
    }

    /**
     * Advance one world's immediate pastes (world thread). Each gets whatever is left of the
     * shared slice budget; finished jobs leave the queue. Returns {@code true} when idle.
     */
    public boolean tickImmediate(@Nonnull PasteWorldState state, long deadlineNanos) {
        ArrayDeque<ImmediatePasteJob> jobs = state.immediateJobs();
        // With 3 jobs of which 2 stay unfinished, those 2 move to the back and the loop still
        // stops after 3 polls, so no job runs twice in one call.
        int n = jobs.size(); // snapshot: each job steps at most once per call
        // The deadline is checked before each job; jobs not reached remain at the front for the
        // next call.
        for (int i = 0; i < n && System.nanoTime() < deadlineNanos; i++) {
            ImmediatePasteJob job = jobs.pollFirst();
            // Each job receives the same absolute deadline, so it only gets whatever budget
            // earlier jobs left.
            if (!job.step(deadlineNanos)) {
                jobs.addLast(job); // round-robin among concurrent pastes
            }
        }
        return jobs.isEmpty();
    }

    // ---------------------------------------------------------------- runtime paste (queued)

    @Override
    @Nonnull
    public Optional<PasteInfo> queuePaste(@Nonnull World world, @Nonnull String entryId,
                                          @Nonnull String prefabKey,
                                          int x, int y, int z, @Nullable String rotation,
                                          boolean enforceSpawnRules) {
        PrefabResolver.ResolvedPrefab resolved = resolver.resolve(prefabKey, null, null, false);
        if (resolved == null) {
            return Optional.empty();
        }
        // A null or unrecognised rotation falls back to ROTATION_0.
        PrefabRotation rot = parseRotation(rotation);
        int worldSeed = Worldgen.seed(world);
        // This one hash seeds the bounds Random and is also stored in the pending record as its
        // specific seed.
        int specific = (int) HashUtil.hash(worldSeed, x, y, z);
        BlockBox bounds = geometry.boundsExpanded(resolved.buffer(), rot, x, y, z,
                new Random(specific), specific);

        String entry = entryId.isBlank() ? MANUAL_ENTRY_ID : entryId;
        SpawnRecord record = SpawnRecord.of(entry, resolved.claimName(), world.getName(), x, y, z,
                MANUAL_ENTRY_ID.equals(entry) ? MANUAL_ENTRY_ID : "", bounds);

        ClaimResult claim = worldData.spawns().claim(record, enforceSpawnRules);
        // DUPLICATE still proceeds, so queuing an already claimed paste registers it again and
        // re-enqueues its slices; any other result is logged and yields an empty Optional.
        if (claim != ClaimResult.ACCEPTED && claim != ClaimResult.DUPLICATE) {
            LOGGER.atInfo().log("[StructureV2] Paste of %s at %s %d %d %d not queued: %s",
                    resolved.claimName(), world.getName(), x, y, z, claim);
            return Optional.empty();
        }

        // The plan is committed immediately and flows through the shared slice queue.
        PendingPaste pending = registerPending(world, new PendingPasteRecord(
                world.getName(), resolved.path().toString(), resolved.claimName(), x, y, z,
                rot.name(), false, worldSeed, specific,
                GroupIds.of(world.getName(), x, y, z, resolved.claimName()), bounds, Set.of()));
        // Providers are notified only for a fresh claim, never for a duplicate.
        if (claim == ClaimResult.ACCEPTED) {
            notifyClaimed(world, record);
        }

        // For provider-owned prefabs, load the whole region and then enqueue the
        // overlapping slices again.
        if (providers.owner(resolved.claimName()) != null) {
            PasteWorldState state = worlds.get(world.getName());
            ChunkLoads.region(world, bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ(), 36, "paste " + resolved.claimName())
                    .thenRun(() -> enqueueOverlaps(state, pending));
        }
        LOGGER.atFine().log("[StructureV2] Runtime paste %s at %s %s %s %s (queued)",
                resolved.claimName(), world.getName(), x, y, z);
        return Optional.of(pending.info());
    }

    @Override
    public boolean isPasteIncomplete(@Nonnull String worldName, int x, int y, int z) {
        PasteWorldState state = worlds.peek(worldName);
        // peek avoids creating state for a world that has none, and a missing state counts as not
        // incomplete.
        return state != null && state.pending().hasIncompleteAt(x, y, z);
    }

    @Override
    @Nonnull
    public List<PasteInfo> pending(@Nonnull String worldName) {
        PasteWorldState state = worlds.peek(worldName);
        if (state == null) return List.of();
        List<PasteInfo> out = new ArrayList<>();
        for (PendingPaste paste : state.pending().incomplete()) {
            out.add(paste.info());
        }
        // Returns an immutable snapshot, so callers cannot alter it and later registrations don't
        // show up in it.
        return List.copyOf(out);
    }

    @Override
    public boolean isLatent(@Nonnull String worldName, int x, int y, int z) {
        PasteWorldState state = worlds.peek(worldName);
        return state != null && state.latent().isLatent(x, y, z);
    }

    @Override
    @Nonnull
    public List<PasteInfo> latent(@Nonnull String worldName) {
        PasteWorldState state = worlds.peek(worldName);
        return state == null ? List.of() : state.latent().infos();
    }

    // ---------------------------------------------------------------- shared coordination

    /**
     * Register a pending paste and enqueue slices for every incomplete chunk it covers.
     */
    @Nonnull
    public PendingPaste registerPending(@Nonnull World world, @Nonnull PendingPasteRecord record) {
        PasteWorldState state = worlds.get(world.getName());
        PendingPaste paste = state.pending().register(record);
        // The repository is marked dirty before slices are enqueued, so the new plan is flagged
        // for persistence even if no chunk needs work.
        state.markPendingDirty();
        enqueueOverlaps(state, paste);
        return paste;
    }

    /** Register a latent structure; returns {@code false} if it coincides with a pending paste. */
    public boolean registerLatent(@Nonnull World world, @Nonnull LatentRecord record) {
        PasteWorldState state = worlds.get(world.getName());
        // A pending paste with the same anchor and claim name takes precedence, and the latent
        // store is left untouched.
        if (state.pending().find(record.anchorX(), record.anchorY(), record.anchorZ(), record.claimName()) != null) {
            return false; // already pending: not latent
        }
        boolean added = state.latent().add(record);
        if (added) {
            state.markLatentDirty();
        }
        // False also when the latent store rejects the record, in which case no dirty flag is set.
        return added;
    }

    /** Enqueue a slice for every incomplete chunk {@code paste} covers. */
    public void enqueueOverlaps(@Nonnull PasteWorldState state, @Nonnull PendingPaste paste) {
        for (Long chunk : paste.coveredChunks()) {
            // Completed chunks are skipped; chunks already in the queue are deduplicated by
            // enqueueSlice.
            if (!paste.isChunkCompleted(chunk)) {
                state.enqueueSlice(chunk);
            }
        }
    }

    /** Notify the providers handling the record's prefab or entry that a claim succeeded. */
    public void notifyClaimed(@Nonnull World world, @Nonnull SpawnRecord record) {
        // Each provider is matched on either the record's prefab key or its entry id; "onClaimed"
        // is the label passed to forEach for this callback.
        providers.forEach("onClaimed", p -> {
            if (p.handles(record.prefabKey()) || p.handles(record.entryId())) {
                p.onClaimed(world, record);
            }
        });
    }

    /**
     * Re-enqueue the incomplete slices of an existing pending paste (by anchor block + claim
     * name). Returns {@code false} if no such paste is pending.
     */
    @Override
    public boolean resumeExisting(@Nonnull World world, int x, int y, int z, @Nonnull String claimName) {
        PasteWorldState state = worlds.get(world.getName());
        // Looks up by anchor block and claim name; a paste at the same anchor under another name
        // is not found.
        PendingPaste existing = state.pending().find(x, y, z, claimName);
        if (existing == null) {
            return false; // nothing to resume
        }
        enqueueOverlaps(state, existing);
        return true;
    }

    /**
     * Re-enqueue a single chunk slice of a pending paste, if the paste covers that chunk and
     * has not completed it yet.
     */
    public void resumeSlice(@Nonnull World world, int x, int y, int z,
                            @Nonnull String prefabKey, long chunkIndex) {
        PasteWorldState state = worlds.get(world.getName());
        PendingPaste paste = state.pending().find(x, y, z, prefabKey);
        if (paste == null) {
            LOGGER.atFine().log("[StructureV2] resumeSlice: no pending paste for %s at %s %s %s",
                    prefabKey, x, y, z);
            return;
        }
        // Ignores chunks the paste does not cover and chunks it has already completed, so a stale
        // chunk index never enters the queue.
        if (!paste.coveredChunks().contains(chunkIndex) || paste.isChunkCompleted(chunkIndex)) {
            return;
        }
        state.enqueueSlice(chunkIndex);
    }

    @Override
    public void registerChild(@Nonnull World world, @Nonnull PendingPasteRecord record) {
        SpawnRecord spawn = SpawnRecord.of(CHILD_ENTRY_ID, record.claimName(), world.getName(),
                record.anchorX(), record.anchorY(), record.anchorZ(), "", record.bounds());
        // Child claims never enforce spawn rules, and unlike queuePaste, no provider is notified
        // here.
        ClaimResult claim = worldData.spawns().claim(spawn, false);
        if (claim == ClaimResult.ACCEPTED || claim == ClaimResult.DUPLICATE) {
            registerPending(world, record);
        }
    }

    @Nonnull
    public static PrefabRotation parseRotation(@Nullable String rotation) {
        if (rotation != null) {
            for (PrefabRotation r : PrefabRotation.VALUES) {
                // Matching ignores case and surrounding whitespace; a null or unmatched string
                // returns ROTATION_0.
                if (r.name().equalsIgnoreCase(rotation.trim())) {
                    return r;
                }
            }
        }
        return PrefabRotation.ROTATION_0;
    }

    private static void runOnWorld(@Nonnull World world, @Nonnull Runnable task) {
        try {
            world.execute(task);
        } catch (SkipSentryException e) {
            LOGGER.atFine().withCause(e).log("[StructureV2] World %s stopped accepting tasks",
                    world.getName());
        }
    }
}
