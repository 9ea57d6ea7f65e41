/*
 * Stand-in for the Hytale server's Environment: an environment asset (here only its water tint).
 * Index 0 is "Default"; packs add more (see HostAssets). Chunk sections store an environment index
 * per block (EnvironmentSection), 0 unless something sets another.
 */
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.asset.type.HostAssets;
import com.hypixel.hytale.server.core.asset.util.ColorParseUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An environment asset. */
public class Environment implements JsonAssetWithMap<String, IndexedAssetMap<Environment>> {
    /** Host side: the water tint of the default and unknown environments (0xRRGGBB). */
    public static final int DEFAULT_WATER_TINT = 0x1983D9;

    private final String id;
    @Nullable
    private final Color waterTint;

    /** Host side: an environment with this water tint. */
    public Environment(@Nonnull String id, @Nullable Color waterTint) {
        this.id = id;
        this.waterTint = waterTint;
    }

    @Nonnull
    public static IndexedAssetMap<Environment> getAssetMap() {
        return HostAssets.environments();
    }

    /** The environment standing in for id {@code id} when no pack defines it. */
    @Nonnull
    public static Environment getUnknownFor(@Nonnull String id) {
        return new Environment(id, ColorParseUtil.fromRgb(DEFAULT_WATER_TINT));
    }

    public String getId() {
        return id;
    }

    /** The water tint, or null when the asset sets none. */
    @Nullable
    public Color getWaterTint() {
        return waterTint;
    }
}
