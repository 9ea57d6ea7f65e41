/*
 * Reports whether the block-type asset registry is loaded by testing whether any of three fixed
 * vanilla ids resolves to a usable index. It reads only the global asset map and keeps no state,
 * so each call reflects the registry at that moment.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import javax.annotation.Nonnull;

/**
 * Lightweight readiness check for the {@code BlockType} asset registry, done by
 * probing a few known vanilla block ids ({@code Soil_Dirt}, {@code Rock_Stone},
 * {@code Soil_Grass}).
 */
public final class BlockTypeReadiness {

    /**
     * Vanilla {@code BlockType} ids; any one resolving in
     * {@link BlockType#getAssetMap()} is enough to declare readiness.
     */
    private static final String[] PROBE_BLOCKS = {
            "Soil_Dirt",
            "Rock_Stone",
            "Soil_Grass",
    };

    private BlockTypeReadiness() {}

    /**
     * @return {@code true} when {@link BlockType#getAssetMap()} exists and
     *         at least one probe block resolves to an index other than the
     *         missing default, 0 or 1. Otherwise {@code false}.
     */
    public static boolean areVanillaBlocksReady() {
        // A null map means nothing is loaded yet, and returning here also keeps isRegistered from
        // dereferencing it.
        if (BlockType.getAssetMap() == null) return false;
        for (String probe : PROBE_BLOCKS) {
            // One hit is enough, and the loop stops at the first registered probe.
            if (isRegistered(probe)) return true;
        }
        return false;
    }

    /**
     * {@code true} when {@code blockName} is present in the asset map with an
     * index other than 0 or 1.
     */
    private static boolean isRegistered(@Nonnull String blockName) {
        // Integer.MIN_VALUE is passed as the default, so a name missing from the map yields it and
        // fails the first test below.
        int id = BlockType.getAssetMap().getIndexOrDefault(blockName, Integer.MIN_VALUE);
        return id != Integer.MIN_VALUE
                && id != 0
                && id != 1;
    }
}
