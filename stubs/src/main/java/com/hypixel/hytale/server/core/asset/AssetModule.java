/*
 * Stand-in for the Hytale server's AssetModule: the asset packs of the running server, in load
 * order (the order of the --mods arguments). get() is null until the host boots.
 */
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The server's asset packs. */
public class AssetModule {

    @Nullable
    private static volatile AssetModule instance;

    private final List<AssetPack> packs;

    private AssetModule(@Nonnull List<AssetPack> packs) {
        this.packs = List.copyOf(packs);
    }

    /** The running asset module, or null before the server booted. */
    @Nullable
    public static AssetModule get() {
        return instance;
    }

    /** Host side: installs the asset packs of this boot (null removes the module). */
    public static void install(@Nullable List<AssetPack> packs) {
        instance = packs == null ? null : new AssetModule(packs);
    }

    /** The asset packs in load order (read-only). */
    @Nonnull
    public List<AssetPack> getAssetPacks() {
        return packs;
    }
}
