/*
 * Carries out one chunk's arbiter outcome in two passes. First it re-drives this chunk's paste
 * slice for every existing reserved candidate whose prefab is not blocked. Then it runs claim on
 * each accepted candidate that overlaps the chunk, until the caller's budget supplier says stop.
 * claim picks a prefab variant from a seed derived from the candidate's coordinates and needs its
 * buffer loaded. If the buffer is not ready, it starts the load and later fires the deferredRescan
 * callback. Otherwise it applies the gate, land, Hylamity and occupancy checks, records the spawn,
 * and registers either a latent reservation or a pending paste.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.ClaimResult;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.compat.HylamityCompat;
import com.jalrator.structurev2.compat.LandClaims;
import com.jalrator.structurev2.core.ProviderRegistry;
import com.jalrator.structurev2.core.SpawnRegistryImpl;
import com.jalrator.structurev2.paste.GroupIds;
import com.jalrator.structurev2.paste.PasteGeometry;
import com.jalrator.structurev2.paste.PasteServiceImpl;
import com.jalrator.structurev2.paste.PrefabBufferLoader;
import com.jalrator.structurev2.paste.PrefabResolver;
import com.jalrator.structurev2.persist.LatentRecord;
import com.jalrator.structurev2.persist.PendingPasteRecord;

import java.nio.file.Path;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

/**
 * Executes the arbiter's claim decisions for one chunk: resumes already-reserved entries and places
 * accepted candidates while new claims are allowed.
 *
 * <p>It applies the final build-time gates:
 *
 * <ul>
 *   <li>provider gates: the rule must allow the prefab, the prefab must not be blocked, and the
 *       resolved prefab must have no missing blocks;
 *   <li>occupancy: an overlapping recorded structure that conflicts rejects the candidate;
 *   <li>claimed land and Hylamity structures.
 * </ul>
 *
 * <p>An unloaded prefab buffer defers instead (the load is started and the chunk re-scanned once it
 * lands) rather than rejecting.
 */
public final class ClaimExecutor {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final SpawnRegistryImpl spawns;
    private final ProviderRegistry providers;
    private final PrefabResolver resolver;
    private final PasteGeometry geometry;
    private final PasteServiceImpl pastes;
    private final ProviderGate gate;
    private final PrefabBufferLoader loader;

    /**
     * Volatile so a callback installed by onBufferDeferred on one thread is seen by the
     * load-completion thread. Until one is set, the no-op default means a finished deferred load
     * triggers no re-scan.
     */
    private volatile BiConsumer<String, Long> deferredRescan = (world, chunk) -> {};

    /**
     * @param spawns registry the accepted claim is written to
     * @param geometry prefab bounds source for the occupancy + land-claim checks, which need the
     *     footprint the prefab will occupy at this orientation
     */
    public ClaimExecutor(
            @Nonnull SpawnRegistryImpl spawns,
            @Nonnull ProviderRegistry providers,
            @Nonnull PrefabResolver resolver,
            @Nonnull PasteGeometry geometry,
            @Nonnull PasteServiceImpl pastes,
            @Nonnull ProviderGate gate,
            @Nonnull PrefabBufferLoader loader) {
        this.spawns = spawns;
        this.providers = providers;
        this.resolver = resolver;
        this.geometry = geometry;
        this.pastes = pastes;
        this.gate = gate;
        this.loader = loader;
    }

    /** Sets the callback run when a deferred buffer has loaded, so the chunk gets re-scanned. */
    public void onBufferDeferred(@Nonnull BiConsumer<String, Long> rescan) {
        this.deferredRescan = rescan;
    }

    /**
     * Resumes the existing entries, then places accepted candidates until {@code allowNewClaims}
     * reports no more room.
     *
     * @return new claims placed
     */
    public int execute(
            @Nonnull World world,
            int chunkX,
            int chunkZ,
            int worldSeed,
            @Nonnull CandidateArbiter.Outcome outcome,
            @Nonnull BooleanSupplier allowNewClaims) {
        // Packed chunk key, passed to resumeSlice and captured by the deferred re-scan so the same
        // chunk is revisited.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);

        // Existing entries are resumed without the budget check and are never counted in the
        // returned total; only the blocked-prefab gate can skip them.
        for (Candidate c : outcome.existing()) {
            if (gate.isBlockedPrefab(c.prefabKey())) {
                continue;
            }
            // resume this chunk's slice of an already-reserved entry
            pastes.resumeSlice(
                    world, c.x(), c.y(), c.z(), c.prefabKey(), chunkIndex);
        }

        int claimed = 0;
        for (Candidate c : outcome.accepted()) {
            // The budget is checked before each accepted candidate, so claims made earlier in this
            // loop can exhaust it and leave later candidates unclaimed for this pass.
            if (!allowNewClaims.getAsBoolean()) {
                break;
            }
            if (!c.bounds().overlapsChunk(chunkX, chunkZ)) {
                continue; // the candidate doesn't touch this chunk
            }
            // Only a true result is counted; deferrals, rejections and duplicates all return
            // false.
            if (claim(world, chunkIndex, worldSeed, c)) {
                claimed++;
            }
        }
        return claimed;
    }

    // ------------------------------------------------------------------ //
    // One new claim                                                      //
    // ------------------------------------------------------------------ //

    /**
     * Reserves and queues one new candidate; a {@code true} return means a claim was recorded and a
     * paste queued (the caller counts it).
     */
    private boolean claim(
            @Nonnull World world,
            long chunkIndex,
            int worldSeed,
            @Nonnull Candidate c) {
        // provider gates on the prefab key
        if (!gate.allows(c.rule(), c.prefabKey()) || gate.isBlockedPrefab(c.prefabKey())) {
            return false;
        }

        // The Random is seeded from worldSeed and the candidate origin, so a re-scan after a
        // deferred load feeds pickPath the same seed and random sequence for the same candidate.
        Path picked =
                resolver.pickPath(c.prefabKey(), new Random(HashUtil.hash(worldSeed, c.x(), c.y(), c.z())));
        if (picked == null) {
            LOGGER.atWarning().log("[StructureV2] Prefab not found: %s", c.prefabKey());
            return false;
        }

        // bounds stays null unless a resolved prefab exists, the loader reports it ready and
        // knownMissingBlocks is non-null; boundsExpandedIfReady may also yield null. Every one of
        // those cases takes the deferral path below rather than rejecting.
        PrefabResolver.ResolvedPrefab resolved = loader.peekAt(picked);
        BlockBox bounds =
                resolved == null || !loader.ready(resolved) || gate.knownMissingBlocks(resolved) == null
                ? null
                : geometry.boundsExpandedIfReady(
                        resolved.buffer(), c.rotation(), c.x(), c.y(), c.z());
        if (resolved == null || bounds == null) {
            // buffer not loaded yet: start the load and re-scan the chunk once it lands
            String worldName = world.getName();
            // The callback captures the world name, not the World, and fires only for a non-null
            // loaded result, so a failed load schedules no re-scan. The candidate is not claimed
            // on this pass either way.
            loader.loadPath(picked)
                    .thenAccept(
                            loaded -> {
                                if (loaded != null) {
                                    deferredRescan.accept(worldName, chunkIndex);
                                }
                            });
            return false;
        }
        // The claim name comes from the resolved buffer, so the gate runs again with it below
        // after having checked only the prefab key.
        String claimName = resolved.claimName();

        // build-time provider gates that need the resolved buffer
        if (!gate.allows(c.rule(), claimName) || gate.hasMissingBlocks(resolved)) {
            return false;
        }

        // Land checks use the expanded footprint at this rotation, not just the origin.
        if (onClaimedLand(world, bounds)) {
            LOGGER.atFine()
                    .log(
                            "[StructureV2] %s at %s %s %s %s skipped: claimed land",
                            c.rule().id(), world.getName(), c.x(), c.y(), c.z());
            return false;
        }
        // Only the horizontal extent of the bounds is compared; the Y range plays no part in this
        // test.
        if (HylamityCompat.overlaps(
                world, bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ())) {
            LOGGER.atFine()
                    .log("[StructureV2] %s at %s %s %s %s skipped: Hylamity structure there",
                            c.rule().id(), world.getName(), c.x(), c.y(), c.z());
            return false;
        }
        // occupancy against everything already recorded; a conflicting overlap rejects this
        // candidate
        if (SpawnRulesValidator.boundsConflict(
                bounds, c.x(), c.y(), c.z(), c.prefabKey(), spawns.list(world.getName()))) {
            LOGGER.atFine()
                    .log("[StructureV2] %s at %s %s %s %s skipped: overlaps a recorded structure",
                            c.rule().id(), world.getName(), c.x(), c.y(), c.z());
            return false;
        }
        SpawnRecord record =
                SpawnRecord.of(
                        c.rule().id(),
                        c.prefabKey(),
                        world.getName(),
                        c.x(),
                        c.y(),
                        c.z(),
                        c.biomeName(),
                        bounds);
        ClaimResult result = spawns.claim(record, true);
        // Another scan already recorded this exact spawn, so this chunk's slice is resumed as for
        // an existing entry, and the claim is not counted.
        if (result == ClaimResult.DUPLICATE) {
            // already claimed: resume this chunk's slice of the reserved entry instead
            pastes.resumeSlice(
                    world, c.x(), c.y(), c.z(), c.prefabKey(), chunkIndex);
            return false;
        }
        // Any other non-accepted result is logged at fine level and dropped, with nothing queued.
        if (result != ClaimResult.ACCEPTED) {
            LOGGER.atFine()
                    .log("[StructureV2] Claim of %s at %s %s %s %s rejected: %s",
                            c.rule().id(), world.getName(), c.x(), c.y(), c.z(), result);
            return false;
        }

        // Same hash as the path-picking seed, narrowed to its low 32 bits by the int cast; it
        // travels with the record to the paste.
        int specific = (int) HashUtil.hash(worldSeed, c.x(), c.y(), c.z());
        boolean fit = c.pattern().isFitHeightmap();
        // The entry is lazy only if some provider both handles the claim name and asks for lazy
        // materialization. Lazy entries get a latent reservation; all others get a pending paste
        // straight away.
        boolean lazy =
                providers.anyMatch(p -> p.handles(claimName) && p.lazyMaterialize(claimName));
        if (lazy) {
            pastes.registerLatent(
                    world,
                    new LatentRecord(
                            world.getName(),
                            resolved.path().toString(),
                            claimName,
                            c.x(),
                            c.y(),
                            c.z(),
                            c.rotation().name(),
                            fit,
                            worldSeed,
                            specific,
                            bounds));
            LOGGER.atFine()
                    .log("[StructureV2] Reserved %s (%s) at %s %s %s %s",
                            c.rule().id(), c.prefabKey(), world.getName(), c.x(), c.y(), c.z());
        } else {
            // The group id is built from world, origin and claim name.
            pastes.registerPending(
                    world,
                    new PendingPasteRecord(
                            world.getName(),
                            resolved.path().toString(),
                            claimName,
                            c.x(),
                            c.y(),
                            c.z(),
                            c.rotation().name(),
                            fit,
                            worldSeed,
                            specific,
                            GroupIds.of(world.getName(), c.x(), c.y(), c.z(), claimName),
                            bounds,
                            Set.of()));
            LOGGER.atFine()
                    .log("[StructureV2] Placed %s (%s) at %s %s %s %s",
                            c.rule().id(), c.prefabKey(), world.getName(), c.x(), c.y(), c.z());
        }
        // Runs for both latent and pending registrations, after the record is queued.
        pastes.notifyClaimed(world, record);
        return true;
    }

    // ------------------------------------------------------------------ //
    // Soft-dep gates                                                     //
    // ------------------------------------------------------------------ //

    private static boolean onClaimedLand(@Nonnull World world, @Nonnull BlockBox box) {
        // With no plugin instance or land claims disabled, this returns false and the candidate is
        // not blocked by land.
        StructureV2Plugin plugin = StructureV2Plugin.get();
        return plugin != null
                && plugin.settings().landClaimsEnabled()
                && LandClaims.overlaps(
                        world.getName(),
                        box.minX(),
                        box.minZ(),
                        box.maxX(),
                        box.maxZ(),
                        plugin.settings().landClaimMargin());
    }
}
