/*
 * Per-chunk write gate for a paste. It maps block Y values to chunk sections, looks each section
 * up once and caches the result. Writes to sections that are missing or invalid are refused and
 * counted as failures. Block, block-entity and fluid writes share that cache. tryAcquire forwards
 * to the shared BlockOccupation, keyed by this chunk's index, so overlapping pastes agree on who
 * owns a position. Counters and the missing-section set let the caller report what did not land.
 * The class has no synchronisation of its own.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.place.BlockClassifier;
import com.jalrator.structurev2.place.BlockOccupation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bounded per-chunk edit authority used during paste. It owns section-ref
 * lookup, overlap acquisition and write accounting; the caller decides only
 * what blocks/entities should be placed.
 */
public final class BlockSink {
    /** Chunk write flags used for regular paste writes. */
    public static final int SET_BLOCK_FLAGS = 15;

    /** Chunk write flags used for deferred paired-state writes. */
    public static final int AUTO_STATE_FLAGS = 13;

    /** Upper bound (exclusive) of pasteable block heights. */
    private static final int WORLD_MAX_Y = 320;

    /**
     * One section lookup: a null ref means missing. The fluid section is fetched lazily, and
     * fluidsLoaded tells "looked up and absent" apart from "not yet looked up".
     */
    private static final class SectionCache {
        @Nullable
        final Ref<ChunkStore> ref;
        @Nullable
        FluidSection fluids;
        boolean fluidsLoaded;

        SectionCache(@Nullable Ref<ChunkStore> ref) {
            this.ref = ref;
        }
    }

    private final World world;
    private final ChunkStore chunkStore;
    private final Store<ChunkStore> store;
    private final int chunkX;
    private final int chunkZ;
    private final long chunkIndex;
    private final BlockOccupation occupation;
    /**
     * Keyed by section Y. Every lookup result, a missing one included, is reused for this sink's
     * lifetime, so a section that loads later is still treated as missing here.
     */
    private final Map<Integer, SectionCache> sections = new HashMap<>();
    /**
     * Sorted section Y values that had no valid ref, reported through missingSections.
     */
    private final Set<Integer> missingSections = new TreeSet<>();

    /**
     * Counts setBlock and setBlockEntity calls, and non-empty setFluid calls, dropped because
     * their section was missing.
     */
    private int failedWrites;
    /**
     * Only successful setBlock calls count; block entities and fluids are not included.
     */
    private int writtenBlocks;

    public BlockSink(@Nonnull World world,
                     int chunkX,
                     int chunkZ,
                     @Nonnull BlockOccupation occupation) {
        this.world = world;
        this.chunkStore = world.getChunkStore();
        this.store = chunkStore.getStore();
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // Packed chunk key passed to the occupation map with every acquire.
        this.chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        this.occupation = occupation;
    }

    @Nonnull
    public World world() {
        return world;
    }

    public long chunkIndex() {
        return chunkIndex;
    }

    public int minX() {
        return ChunkUtil.minBlock(chunkX);
    }

    public int maxX() {
        return ChunkUtil.maxBlock(chunkX);
    }

    public int minZ() {
        return ChunkUtil.minBlock(chunkZ);
    }

    public int maxZ() {
        return ChunkUtil.maxBlock(chunkZ);
    }

    /**
     * Inclusive bounds from ChunkUtil, so the columns at both minX and maxX belong to this chunk.
     */
    public boolean containsColumn(int x, int z) {
        return x >= minX() && x <= maxX()
                && z >= minZ() && z <= maxZ();
    }

    public static boolean isPasteableY(int y) {
        return y >= 0 && y < WORLD_MAX_Y;
    }

    public int failedWrites() {
        return failedWrites;
    }

    public int writtenBlocks() {
        return writtenBlocks;
    }

    @Nonnull
    public Set<Integer> missingSections() {
        // Returns an unmodifiable sorted copy, so callers can't change the sink's own set.
        return Collections.unmodifiableSet(new TreeSet<>(missingSections));
    }

    /** Tries to acquire one world block for the given group in the occupation map. */
    public boolean tryAcquire(int x,
                              int y,
                              int z,
                              int groupId,
                              int blockId) {
        // Delegates entirely to the occupation map, scoped by this chunk's index.
        return occupation.tryAcquire(chunkIndex, x, y, z, groupId, blockId);
    }

    /** Writes the block state into the loaded section; fails if the section is missing. */
    public boolean setBlock(int x,
                            int y,
                            int z,
                            int blockId,
                            @Nonnull BlockType type,
                            int rotation,
                            int filler,
                            int flags) {
        // The ref comes through the cache, so only the first write into each section pays for the
        // lookup.
        Ref<ChunkStore> ref = sectionRef(y);
        if (ref == null) {
            // Only loaded sections are written; writes into a missing
            // section are dropped and counted.
            failedWrites++;
            return false;
        }
        // Coordinates pass through unchanged; containsColumn and isPasteableY are not checked
        // here.
        BlockOperations.setBlock(chunkStore, ref, x, y, z, blockId,
                type, rotation, filler, flags);
        writtenBlocks++;
        return true;
    }

    /** Writes air at the given position with the regular paste flags. */
    public boolean setEmpty(int x, int y, int z) {
        // Block id 0 with BlockType.EMPTY is how this sink writes air.
        return setBlock(x, y, z, 0, BlockType.EMPTY, 0, 0, SET_BLOCK_FLAGS);
    }

    public void setBlockEntity(int x,
                               int y,
                               int z,
                               @Nonnull BlockType type,
                               int rotation,
                               @Nullable Holder<ChunkStore> holder) {
        // Only the section check uses the cache; the write itself goes through WorldBlocks with
        // the world, not the cached ref.
        if (sectionRef(y) == null) {
            // Same guard as setBlock: never write a block entity into a
            // missing section.
            failedWrites++;
            return;
        }
        // Not counted in writtenBlocks.
        WorldBlocks.setBlockEntity(world, x, y, z, type, rotation, holder);
    }

    /**
     * Writes one fluid cell. A non-empty fluid forces fluid-section
     * creation; an empty write only uses an existing fluid section.
     */
    public boolean setFluid(int x,
                            int y,
                            int z,
                            int fluidId,
                            int level) {
        SectionCache cache = section(y);
        // Clearing fluid in a missing section is not a failure; only a non-empty fluid counts.
        if (cache.ref == null) {
            if (fluidId != 0) {
                failedWrites++;
            }
            return false;
        }

        // First fluid access for this section: an empty write only reads an existing fluid
        // section, while a non-empty one creates it if needed.
        if (!cache.fluidsLoaded) {
            cache.fluidsLoaded = true;
            cache.fluids = fluidId == 0
                    ? store.getComponent(cache.ref,
                    FluidSection.getComponentType())
                    : ensureFluids(cache.ref);
        } else if (cache.fluids == null && fluidId != 0) {
            cache.fluids = ensureFluids(cache.ref);
        }

        if (cache.fluids == null) {
            // With no fluid section there is nothing to clear, so an empty write reports success.
            // A non-empty write that still has no section returns false without being counted.
            return fluidId == 0;
        }
        // The level is narrowed to a byte, so values outside the byte range wrap.
        cache.fluids.setFluid(x, y, z, fluidId, (byte) level);
        return true;
    }

    /** True for block types that must not be written (missing or Unknown). */
    public static boolean isUnwritable(@Nullable BlockType type, int blockId) {
        return type == null || type.isUnknown()
                || blockId == 1 /* registry UNKNOWN id */
                || type == BlockType.UNKNOWN;
    }

    /** Delegates to {@link BlockClassifier#isEditorEmpty}. */
    public static boolean isEditorEmpty(@Nonnull BlockType type) {
        return BlockClassifier.isEditorEmpty(type);
    }

    @Nullable
    private FluidSection ensureFluids(@Nonnull Ref<ChunkStore> ref) {
        // Creates the component if it is absent. The result is then loaded with the chunk
        // section's coordinates, and the chunk section is marked as needing a save.
        FluidSection fluids = store.ensureAndGetComponent(ref,
                FluidSection.getComponentType());
        if (fluids == null) {
            return null;
        }
        ChunkSection section = store.getComponent(ref,
                ChunkSection.getComponentType());
        if (section != null) {
            fluids.load(section.getX(), section.getY(), section.getZ());
            section.markNeedsSaving();
        }
        return fluids;
    }

    @Nullable
    private Ref<ChunkStore> sectionRef(int y) {
        return section(y).ref;
    }

    @Nonnull
    private SectionCache section(int y) {
        // Converts block Y to its section coordinate, so every Y in the same section shares one
        // cache entry.
        int sy = ChunkUtil.chunkCoordinate(y);
        SectionCache cache = sections.get(sy);
        if (cache == null) {
            Ref<ChunkStore> ref =
                    chunkStore.getChunkSectionReference(chunkX, sy, chunkZ);
            // A stale ref is handled the same way as no ref.
            if (ref != null && !ref.isValid()) {
                ref = null;
            }
            if (ref == null) {
                missingSections.add(sy);
            }
            cache = new SectionCache(ref);
            sections.put(sy, cache);
        }
        return cache;
    }
}
