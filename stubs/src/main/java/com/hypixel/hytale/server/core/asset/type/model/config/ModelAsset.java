/*
 * Stand-in for the Hytale server's ModelAsset: a model asset, known here by its id only (files
 * Server/Models/ (any depth) as <Id>.json, see HostAssets).
 */
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.server.core.asset.type.HostAssets;

import javax.annotation.Nonnull;

/** A model asset. */
public class ModelAsset implements JsonAssetWithMap<String, IndexedAssetMap<ModelAsset>> {
    private final String id;

    /** Host side: a model asset with this id. */
    public ModelAsset(@Nonnull String id) {
        this.id = id;
    }

    @Nonnull
    public static IndexedAssetMap<ModelAsset> getAssetMap() {
        return HostAssets.models();
    }

    public String getId() {
        return id;
    }
}
