/*
 * Turns queued spawner markers from a pasted prefab into real content on the world thread. execute
 * tries a PrefabSpawnerBlock first and only falls back to a BlockSpawner when none is found, so a
 * holder carrying both resolves only the prefab spawner. The prefab branch picks a child path with
 * a position-seeded Random, may defer until a background loader has the buffer in memory, clears
 * the marker, and hands a PendingPasteRecord to the wired ChildPastes. The block-spawner branch
 * clears the marker, rolls a table entry from the world seed and coordinates, rotates it, places
 * the block and components, and then notifies providers. setChildPastes must be called before any
 * child can be registered; setLoader is optional.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerEntry;
import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerTable;
import com.hypixel.hytale.builtin.blockspawner.state.BlockSpawner;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.VariantRotation;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.prefabspawner.PrefabSpawnerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockRotationUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.compat.LootrSupport;
import com.jalrator.structurev2.core.ProviderRegistry;
import com.jalrator.structurev2.persist.PendingPasteRecord;

import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves the spawner markers found in a pasted prefab : a {@code PrefabSpawnerBlock} registers a
 * <em>child</em> paste through {@link ChildPastes}, a {@code BlockSpawner} is spawned immediately
 * into a {@code setBlock + setBlockEntity} block (with variant rotation and the compass-loot roll).
 */
public final class SpawnerResolver {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Mixed into the world seed for the spawner entry and rotation rolls. */
    private static final long SPAWNER_SEED_MIX = -1699164769L;

    /**
     * Picks, peeks and loads child prefab paths.
     */
    private final PrefabResolver resolver;
    /**
     * Computes the bounds stored on each child record.
     */
    private final PasteGeometry geometry;
    private final ProviderRegistry providers;
    /**
     * Volatile because it is wired after construction and read on every prefab-spawner run; while
     * it is null, a resolved prefab spawner returns before the marker is cleared or a child is
     * registered.
     */
    private volatile ChildPastes childPastes;

    /**
     * Asynchronous child-prefab loader (optional). When set, a {@code PrefabSpawnerBlock}'s
     * child is preloaded off-thread via {@link PrefabBufferLoader#loadPath} and the spawn
     * deferred until the buffer is ready. Null keeps the synchronous {@link PrefabResolver#loadAt}
     * path.
     */
    @Nullable private volatile PrefabBufferLoader loader;

    /**
     * Per {@code world+x,y,z} retry counter for the not-yet-ready branch. After
     * {@link #MAX_DEFERRED_ATTEMPTS} attempts, or once more than {@link #MAX_DEFERRED_SPAWNERS}
     * positions are tracked, the child is loaded synchronously instead.
     */
    private final Map<String, Integer> deferredAttempts = new ConcurrentHashMap<>();
    /**
     * Counts 1 to 3 still defer; the fourth unready run at a position exceeds this and loads on
     * the world thread.
     */
    private static final int MAX_DEFERRED_ATTEMPTS = 3;
    /**
     * Size cap on the retry map; once more than this many positions are tracked, further unready
     * spawners load synchronously instead of deferring.
     */
    private static final int MAX_DEFERRED_SPAWNERS = 4_096;

    /** Wire (or clear) the asynchronous child-prefab loader. */
    public void setLoader(@Nullable final PrefabBufferLoader loader) {
        // Takes effect the next time a prefab spawner checks readiness; clearing it sends every
        // later child down the synchronous load.
        this.loader = loader;
    }

    public SpawnerResolver(
        @Nonnull final PrefabResolver resolver,
        @Nonnull final PasteGeometry geometry,
        @Nonnull final ProviderRegistry providers) {
        this.resolver = resolver;
        this.geometry = geometry;
        this.providers = providers;
    }

    /** Wire the child-paste counter. */
    public void setChildPastes(@Nonnull final ChildPastes childPastes) {
        // Until this is called, prefab spawners stop before registering a child.
        this.childPastes = childPastes;
    }

    /** Resolve one queued spawner marker. */
    public void execute(@Nonnull final World world, @Nonnull final DeferredWork.Spawner spawner) {
        // No Lootr session, so block-spawner entries are placed exactly as rolled.
        execute(world, spawner, null);
    }

    /** {@link #execute(World, com.jalrator.structurev2.paste.DeferredWork.Spawner)} with an optional Lootr session for {@code BlockSpawner} entries. Null = plain roll. */
    public void execute(@Nonnull final World world, @Nonnull final DeferredWork.Spawner spawner,
                        @Nullable final LootrSupport.Session lootr) {
        final var holder = spawner.holder();
        // Extraction mutates the holder, turning a raw payload into a typed component, so a
        // deferred re-run with this same spawner record finds it directly.
        final PrefabSpawnerBlock ps = SpawnerHolders.extractPrefabSpawner(holder);
        if (ps != null) {
            executePrefabSpawner(world, spawner, ps);
            return;
        }
        // Reached only when no prefab spawner was found; a holder with neither kind does nothing.
        final BlockSpawner bs = SpawnerHolders.extractBlockSpawner(holder);
        if (bs != null) executeBlockSpawner(world, spawner.x(), spawner.y(), spawner.z(), bs, lootr);
    }

    /**
     * Resolves a {@code PrefabSpawnerBlock} marker into a child prefab, registered as a
     * {@code PendingPasteRecord} through {@link ChildPastes}.
     */
    private void executePrefabSpawner(@Nonnull final World world,
                                      @Nonnull final DeferredWork.Spawner s,
                                      @Nonnull final PrefabSpawnerBlock ps) {
        final String prefabPath = ps.getPrefabPath();
        // With no path there is nothing to spawn, and the marker block stays in place.
        if (prefabPath == null || prefabPath.isBlank()) return;
        final int x = s.x();
        final int y = s.y();
        final int z = s.z();
        final long rawSeed = world.getWorldConfig().getSeed();
        // Hashing the world seed with the coordinates means the same world and position always
        // pick the same weighted path, and the same dataSeed is stored on the child record.
        final int dataSeed = (int) HashUtil.hash(rawSeed, x, y, z);
        final Random childRng = new Random(dataSeed);
        final Path pick = resolver.pickPath(prefabPath, ps.getPrefabWeights(), childRng);
        // An unresolved pick logs a warning and leaves the marker untouched.
        if (pick == null) {
            LOGGER.atWarning().log("[StructureV2] PrefabSpawner path unresolved '%s' at %s,%s,%s",
                prefabPath, x, y, z);
            return;
        }
        // When a loader is wired and the child is not ready yet, preload it off-thread and
        // re-run this spawner on the world thread afterwards ; after too many attempts load sync.
        PrefabResolver.ResolvedPrefab child = resolver.peekAt(pick);
        // Read once into a local so a concurrent setLoader cannot switch branches partway through
        // this run.
        final PrefabBufferLoader bg = loader;
        // World name and coordinates joined by pipes, e.g. overworld|10|64|-3, so the same
        // position in different worlds is counted separately.
        final String retryKey = world.getName() + "|" + x + "|" + y + "|" + z;
        // Defers when the child is not in memory at all, or when the loader says its buffer is not
        // ready yet.
        if (bg != null && (child == null || !bg.ready(child))) {
            // merge inserts 1 or adds 1 and returns the new count: the first unready run gets 1,
            // and the fourth gets 4, which exceeds the cap of 3 and falls through to the
            // synchronous load.
            final int attempt = deferredAttempts.merge(retryKey, 1, Integer::sum);
            if (attempt > MAX_DEFERRED_ATTEMPTS || deferredAttempts.size() > MAX_DEFERRED_SPAWNERS) {
                // attempt - 1 is logged as the number of background loads already tried.
                LOGGER.atWarning().log("[StructureV2] PrefabSpawner child %s at %s %s,%s,%s still not in memory after %d background loads - loading it on the world thread", pick.getFileName(), world.getName(), x, y, z, attempt - 1);
            } else {
                // The completion callback only queues work onto the world thread through
                // world.execute; it runs on whichever thread finished the load.
                bg.loadPath(pick).thenAccept(buffer -> {
                    try {
                        world.execute(() -> {
                            // The chunk may have been unloaded while the buffer was loading ; drop the retry.
                            if (WorldBlocks.worldChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) {
                                deferredAttempts.remove(retryKey);
                                LOGGER.atFine().log("[StructureV2] Deferred PrefabSpawner at %s %s,%s,%s dropped: chunk unloaded", world.getName(), x, y, z);
                                return;
                            }
                            // Re-enters the whole path with the same record, so extraction, path
                            // pick and readiness are all checked again; the counter keeps rising
                            // until the child is ready or the cap forces a synchronous load.
                            execute(world, s);
                        });
                    } catch (SkipSentryException e) {
                        // A world that rejects the task throws SkipSentryException; the counter is
                        // cleared and the spawner is dropped.
                        deferredAttempts.remove(retryKey);
                        LOGGER.atFine().withCause(e).log("[StructureV2] World %s not accepting tasks", world.getName());
                    }
                });
                // Returns with the marker untouched; the queued task does the real work.
                return;
            }
        }
        // Cleared on every path that goes on to resolve, whether the buffer was ready or the load
        // was forced.
        deferredAttempts.remove(retryKey);
        if (child == null) {
            // Synchronous load on the calling thread; if it fails, the method returns and the
            // marker stays.
            child = resolver.loadAt(pick);
            if (child == null) return;
        }
        int yUsed = y;
        {
            final ChunkGenerator gen = Worldgen.chunkGenerator(world);
            if (ps.isFitHeightmap() && gen != null) {
                // When fit-heightmap is set and a vanilla generator is reachable, the child's y
                // becomes the terrain height at x,z, computed with the seed truncated to int;
                // otherwise the marker's own y is used.
                yUsed = gen.getHeight((int) rawSeed, x, z);
            }
        }
        // Idempotence: once the marker is gone, a previous run already resolved this spawner ;
        // resume the existing child instead of registering a new one.
        final var posIsMarker = SpawnerHolders.isSpawnerMarkerBlock(WorldBlocks.blockType(world, x, y, z));
        final ChildPastes children = childPastes;
        // Checked before anything is cleared, so a run with no ChildPastes wired leaves the world
        // as it was.
        if (children == null) return;
        // Resume is tried only when the marker at the original y is already gone, and it is asked
        // about the child's possibly heightmap-adjusted yUsed.
        if (!posIsMarker && children.resumeExisting(world, x, yUsed, z, child.claimName())) {
            LOGGER.atFine().log("[StructureV2] PrefabSpawner idempotent resume %s (queued)", child.claimName());
            return;
        }
        // Never re-stamp a container that is already filled.
        if (!posIsMarker && SpawnerHolders.isAlreadyResolvedContainer(world, x, y, z)) return;
        // Clear the marker block and its block entity so it doesn't re-spawn the child.
        WorldBlocks.setBlock(world, x, y, z, 0, BlockType.EMPTY, 0, 0, BlockSink.SET_BLOCK_FLAGS);
        // Once block and entity are both cleared, a later run at this position sees no marker and
        // goes down the resume path instead of registering a second child.
        WorldBlocks.setBlockEntity(world, x, y, z, BlockType.EMPTY, 0, null);
        // Bounds from the ready-only variant are used when it returns non-null; otherwise the full
        // computation runs and draws from childRng.
        final BlockBox parentRefBounds = geometry.boundsExpandedIfReady(
            child.buffer(), s.parentRotation(), x, yUsed, z);
        final BlockBox childBounds = parentRefBounds != null
            ? parentRefBounds
            : geometry.boundsExpanded(child.buffer(), s.parentRotation(), x, yUsed, z, childRng, dataSeed);
        // The record stores the parent's rotation by name, the truncated world seed, the
        // position-derived dataSeed and the parent's groupId, with an empty set as its last
        // argument.
        children.registerChild(
            world,
            new PendingPasteRecord(
                world.getName(),
                child.path().toString(),
                child.claimName(),
                x, yUsed, z,
                s.parentRotation().name(),
                ps.isFitHeightmap(),
                (int) rawSeed,
                dataSeed,
                s.groupId(),
                childBounds,
                Set.of()));
        LOGGER.atFine().log("[StructureV2] PrefabSpawner child %s at %s %s %s %s (queued)",
            child.claimName(), world.getName(), x, yUsed, z);
    }

    /**
     * Spawns a {@code BlockSpawner} marker : reads the {@code BlockSpawnerTable} asset, picks an
     * entry by a deterministic per-coordinate hash, and places the entry's block and components.
     * Skipped in creative worlds and on already-filled containers.
     */
    private void executeBlockSpawner(@Nonnull final World world, final int x, final int y, final int z,
                                     @Nonnull final BlockSpawner bs, @Nullable final LootrSupport.Session lootr) {
        // Creative worlds return before anything is touched, so the marker stays in place.
        if (world.getWorldConfig().getGameMode() == GameMode.Creative) return;
        if (SpawnerHolders.isAlreadyResolvedContainer(world, x, y, z)) {
            LOGGER.atFine().log("[StructureV2] BlockSpawner skip already-resolved container at %s,%s,%s", x, y, z);
            return;
        }
        // The rotation at the position is read before the cell is cleared; an inheriting entry
        // takes its yaw.
        final int replacedRotation = WorldBlocks.rotationIndex(world, x, y, z);
        // Clear the spawner block and its entity before rolling, even when the roll comes up empty.
        WorldBlocks.setBlock(world, x, y, z, 0, BlockType.EMPTY, 0, 0, BlockSink.SET_BLOCK_FLAGS);
        // From here on the marker is gone: every later return, including a missing table or an
        // unknown block, leaves the position empty.
        WorldBlocks.setBlockEntity(world, x, y, z, BlockType.EMPTY, 0, null);
        final String spawnerId = bs.getBlockSpawnerId();
        if (spawnerId == null) return;
        final BlockSpawnerTable table = BlockSpawnerTable.getAssetMap().getAsset(spawnerId);
        if (table == null) {
            LOGGER.atWarning().log("[StructureV2] BlockSpawner asset not found: %s", spawnerId);
            return;
        }
        final long seed = world.getWorldConfig().getSeed();
        // The coordinates and the mixed seed fix the roll, so a given world and position always
        // select the same entry; a null entry leaves the position empty.
        final BlockSpawnerEntry entry = table.getEntries().get(HashUtil.random(x, y, z, seed + SPAWNER_SEED_MIX));
        if (entry == null) return;
        String blockName = entry.getBlockName();
        final Holder<ChunkStore> entryComponents = entry.getBlockComponents();
        Holder<ChunkStore> seedComponents =
            entryComponents != null ? entryComponents.clone() : null;
        final ItemContainerBlock rolled = seedComponents != null
            ? seedComponents.getComponent(ItemContainerBlock.getComponentType()) : null;
        // A loot chest is a container with a droplist.
        final boolean isContainer = rolled != null && rolled.getDroplist() != null;
        // The compass roll is attempted only for a container with a droplist.
        final boolean compass = isContainer && CompassLoot.rolls(x, y, z, seed);
        // Lootr may swap the block and components placed for this entry.
        if (lootr != null && blockName != null && !compass) {
            final LootrSupport.Entry swap = lootr.spawnerEntry(spawnerId, blockName, seedComponents);
            blockName = swap.blockName();
            seedComponents = swap.components();
        }
        // Integer.MIN_VALUE marks a block name the asset map does not know, which is logged and
        // abandoned with the position left empty.
        final int blockId = BlockType.getAssetMap().getIndexOrDefault(blockName, Integer.MIN_VALUE);
        if (blockId == Integer.MIN_VALUE) {
            LOGGER.atWarning().log("[StructureV2] BlockSpawner '%s' unknown block '%s' at %s,%s,%s", spawnerId, blockName, x, y, z);
            return;
        }
        final BlockType blockType = BlockType.getAssetMap().getAsset(blockId);
        if (blockType == null) return;
        final RotationTuple rotation = spawnerRotation(x, y, z, replacedRotation, seed, entry, blockType);
        // Different setBlock flags depending on whether a block entity follows.
        final int flags = seedComponents != null ? 14 : 12;
        WorldBlocks.setBlock(world, x, y, z, blockId, blockType, rotation.index(), 0, flags);
        if (seedComponents != null) {
            WorldBlocks.setBlockEntity(world, x, y, z, blockType, rotation.index(), seedComponents);
            // Compass loot is added only after the block entity is in place, so an entry without
            // components never gets it.
            if (compass) CompassLoot.add(world, x, y, z);
        }
        // Providers hear about the spawner table id only on a successful placement; every earlier
        // return skips the notification.
        providers.forEach("onPrefabSpawnerResolved", p -> p.onPrefabSpawnerResolved(world, spawnerId, x, y, z));
    }

    /**
     * Rotate the spawned block per its entry's {@link BlockSpawnerEntry.RotationMode}, piped
     * through the variant's allowed rotations via {@link BlockRotationUtil}.
     *
     * <ul>
     *   <li>{@code RANDOM} - per-coordinate Y-axis rotation among {@code Rotation.NORMAL}.</li>
     *   <li>any other mode - reuse the yaw the position held before it was cleared.</li>
     *   <li>{@code NONE}, absent, or a variant without rotation - identity.</li>
     * </ul>
     */
    @Nonnull
    private static RotationTuple spawnerRotation(
        final int x, final int y, final int z, final int replacedRotation,
        final long seed, @Nonnull final BlockSpawnerEntry entry,
        @Nonnull final BlockType blockType) {
        final BlockSpawnerEntry.RotationMode mode = entry.getRotationMode();
        final VariantRotation variant = blockType.getVariantRotation();
        if (mode == null
            || mode == BlockSpawnerEntry.RotationMode.NONE
            || variant == VariantRotation.None) {
            // Identity when there is no mode, the mode is NONE, or the variant cannot rotate.
            return RotationTuple.NONE;
        }
        if (mode == BlockSpawnerEntry.RotationMode.RANDOM) {
            // The low 16 bits are masked so the value is non-negative before the modulo; e.g. if
            // NORMAL had length 4, low bits of 6 would give index 6 % 4 = 2.
            final int seedHash = (int) HashUtil.rehash(x, y, z, seed + SPAWNER_SEED_MIX);
            final Rotation yaw =
                Rotation.NORMAL[(seedHash & 0xFFFF) % Rotation.NORMAL.length];
            return BlockRotationUtil.getRotated(RotationTuple.NONE, Axis.Y, yaw, variant);
        }
        // Any other mode takes the rotation index the position held before it was cleared, keeps
        // only its yaw, and fits it to the variant's allowed rotations.
        final RotationTuple current = RotationTuple.get(replacedRotation);
        return BlockRotationUtil.getRotated(RotationTuple.NONE, Axis.Y, current.yaw(), variant);
    }

    /** Tracks the child pastes registered by prefab spawners. */
    public interface ChildPastes {

        /**
         * Returning true means an existing child paste for this position and prefab name was
         * picked up again, and the caller registers nothing new.
         */
        boolean resumeExisting(@Nonnull final World world, final int x, final int y, final int z,
                               @Nonnull final String prefabName);

        /**
         * Receives each newly resolved child as a PendingPasteRecord.
         */
        void registerChild(@Nonnull final World world, @Nonnull final PendingPasteRecord record);
    }
}
