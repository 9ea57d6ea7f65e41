/*
 * Tracks a paste in progress as an immutable value whose progress set is replaced, never changed:
 * withCompletedChunks builds a new record around a new set. The constructor applies the same null
 * defaults and rotation normalization as LatentRecord, and toLatent converts back.
 * expectedChunkCount and isFullyCompleted both walk the rectangle of chunks spanned by the X and Z
 * extremes of the bounds, ignoring Y.
 */
package com.jalrator.structurev2.persist;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.jalrator.structurev2.api.BlockBox;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A paste that had started but not finished when the server last saved &mdash; the metadata needed to
 * re-cover the footprint on the next world load, <em>plus</em> which chunks it had already covered.
 *
 * <p>{@link #completedChunks()} makes the resume per-chunk: each chunk of the footprint is finished
 * once. Chunk coverage is derived from the placement {@link #bounds()}.
 */
public record PendingPasteRecord(
        @Nonnull String worldName,
        @Nonnull String prefabPath,
        @Nonnull String claimName,
        int anchorX,
        int anchorY,
        int anchorZ,
        @Nonnull String rotation,
        boolean fitHeightmap,
        int worldSeed,
        int specificSeed,
        int structureGroupId,
        @Nonnull BlockBox bounds,
        @Nonnull Set<Long> completedChunks) {

    public PendingPasteRecord {
        worldName = worldName == null ? "" : worldName;
        prefabPath = prefabPath == null ? "" : prefabPath;
        claimName = claimName == null ? "" : claimName;
        rotation = LatentRecord.normalizeRotation(rotation);
        bounds = bounds == null ? BlockBox.EMPTY : bounds;
        // Set.copyOf gives an unmodifiable copy, so a caller that later changes the set it passed
        // in does not alter this record.
        completedChunks = completedChunks == null ? Set.of() : Set.copyOf(completedChunks);
    }

    /** {@link #rotation} as the enum the prefab-store paste call needs. */
    @Nonnull
    public PrefabRotation prefabRotation() {
        return PrefabRotation.valueOf(rotation);
    }

    public boolean isChunkCompleted(long chunkIndex) {
        // This is an exact key lookup: the index must use the same encoding as the stored keys,
        // which isFullyCompleted builds with ChunkUtil.indexChunk.
        return completedChunks.contains(chunkIndex);
    }

    /** Number of chunks the footprint covers (0 when the bounds are not valid). */
    public int expectedChunkCount() {
        if (!bounds.isValid()) {
            return 0;
        }
        int cMinX = ChunkUtil.chunkCoordinate(bounds.minX());
        int cMaxX = ChunkUtil.chunkCoordinate(bounds.maxX());
        int cMinZ = ChunkUtil.chunkCoordinate(bounds.minZ());
        int cMaxZ = ChunkUtil.chunkCoordinate(bounds.maxZ());
        // Example: chunk X range -1..1 and Z range 0..0 give (1 - -1 + 1) * (0 - 0 + 1) = 3
        // chunks.
        return (cMaxX - cMinX + 1) * (cMaxZ - cMinZ + 1);
    }

    /** {@code true} once {@link #completedChunks()} covers the whole footprint, or when the bounds are not valid. */
    public boolean isFullyCompleted() {
        if (!bounds.isValid()) {
            return true;
        }
        int cMinX = ChunkUtil.chunkCoordinate(bounds.minX());
        int cMaxX = ChunkUtil.chunkCoordinate(bounds.maxX());
        int cMinZ = ChunkUtil.chunkCoordinate(bounds.minZ());
        int cMaxZ = ChunkUtil.chunkCoordinate(bounds.maxZ());
        // Checks each footprint chunk instead of comparing set sizes, so stray indices outside the
        // footprint never make a paste look complete; the first missing chunk returns false.
        for (int cx = cMinX; cx <= cMaxX; cx++) {
            for (int cz = cMinZ; cz <= cMaxZ; cz++) {
                if (!completedChunks.contains(ChunkUtil.indexChunk(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The same paste with a different coverage set &mdash; records are values, progress is recorded by replacement. */
    @Nonnull
    public PendingPasteRecord withCompletedChunks(@Nonnull Set<Long> chunks) {
        return new PendingPasteRecord(worldName, prefabPath, claimName, anchorX, anchorY, anchorZ, rotation,
                fitHeightmap, worldSeed, specificSeed, structureGroupId, bounds, chunks);
    }

    /**
     * Re-queues this paste as {@linkplain LatentRecord latent}, dropping the structure group id and the
     * chunk coverage; the bounds ride along.
     */
    @Nonnull
    public LatentRecord toLatent() {
        return new LatentRecord(worldName, prefabPath, claimName, anchorX, anchorY, anchorZ, rotation,
                fitHeightmap, worldSeed, specificSeed, bounds);
    }
}
