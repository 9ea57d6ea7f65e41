/*
 * Holds a deferred boss-island paste as an immutable value. The compact constructor replaces null
 * strings with "" and null bounds with BlockBox.EMPTY and normalizes the rotation. Once a
 * structure group id is assigned, toPending passes every field to a PendingPasteRecord with an
 * empty chunk set.
 */
package com.jalrator.structurev2.persist;

import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.jalrator.structurev2.api.BlockBox;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A claimed boss island whose paste is deferred; it carries the claim, prefab, placement and bounds
 * metadata needed to paste it later.
 */
public record LatentRecord(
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
        @Nonnull BlockBox bounds) {

    public LatentRecord {
        worldName = worldName == null ? "" : worldName;
        prefabPath = prefabPath == null ? "" : prefabPath;
        claimName = claimName == null ? "" : claimName;
        // Normalizing here is what lets prefabRotation call valueOf without failing on an unknown
        // name.
        rotation = normalizeRotation(rotation);
        bounds = bounds == null ? BlockBox.EMPTY : bounds;
    }

    /** {@link #rotation} as the enum the prefab-store paste call needs. */
    @Nonnull
    public PrefabRotation prefabRotation() {
        return PrefabRotation.valueOf(rotation);
    }

    /**
     * Promotes this latent spawn into the pending-paste pipeline under the given structure group id,
     * with no chunks completed yet. Every spawn field crosses unchanged.
     */
    @Nonnull
    public PendingPasteRecord toPending(int structureGroupId) {
        return new PendingPasteRecord(worldName, prefabPath, claimName, anchorX, anchorY, anchorZ, rotation,
                fitHeightmap, worldSeed, specificSeed, structureGroupId, bounds, Set.of());
    }

    /** {@code null}, blank, or a name SDK {@link PrefabRotation} does not know &rarr; {@code ROTATION_0}. */
    @Nonnull
    static String normalizeRotation(@Nullable String rotation) {
        if (rotation != null) {
            for (PrefabRotation r : PrefabRotation.VALUES) {
                // After trimming, the match is exact and case-sensitive: " ROTATION_0 " yields
                // ROTATION_0, while "rotation_0" or "sideways" fall through to the default.
                if (r.name().equals(rotation.trim())) {
                    return r.name();
                }
            }
        }
        return PrefabRotation.ROTATION_0.name();
    }
}
