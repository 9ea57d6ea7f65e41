/*
 * Stand-in for the Hytale server's BlockType: a block asset. The asset map always holds index 0
 * "Empty" (air), 1 "Unknown", then the base set Rock_Stone, Soil_Dirt, Soil_Grass and Water_Source
 * (a fluid block), then the block types of the asset packs (see HostAssets for the file format).
 * A name no pack defines is not in the map: getAsset(name) is null and getIndexOrDefault gives the
 * default.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.server.core.asset.type.HostAssets;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A block type asset. */
public class BlockType implements JsonAssetWithMap<String, IndexedAssetMap<BlockType>> {
    /** Air, index 0. */
    public static final BlockType EMPTY = new BlockType("Empty", false, null, null, VariantRotation.None, 0);
    /** The placeholder for a block id nothing defines, index 1. */
    public static final BlockType UNKNOWN = new BlockType("Unknown", true, null, null, VariantRotation.None, 0);

    private final String id;
    private final boolean unknown;
    @Nullable
    private final JsonObject blockEntity;
    @Nullable
    private final String state;
    private final VariantRotation variantRotation;
    private final int hitboxTypeIndex;

    /** Host side: a block type with these properties. */
    public BlockType(@Nonnull String id, boolean unknown, @Nullable JsonObject blockEntity, @Nullable String state,
                     @Nonnull VariantRotation variantRotation, int hitboxTypeIndex) {
        this.id = id;
        this.unknown = unknown;
        this.blockEntity = blockEntity;
        this.state = state;
        this.variantRotation = variantRotation;
        this.hitboxTypeIndex = hitboxTypeIndex;
    }

    /** The block type map (always loaded: the base set is there before any pack). */
    @Nonnull
    public static IndexedAssetMap<BlockType> getAssetMap() {
        return HostAssets.blockTypes();
    }

    /** The asset id, e.g. {@code Rock_Stone}. */
    public String getId() {
        return id;
    }

    /** True only for {@link #UNKNOWN}. */
    public boolean isUnknown() {
        return unknown;
    }

    /**
     * The block entity template (its components as JSON, read by ChunkStore.REGISTRY), or null when
     * blocks of this type carry no block entity.
     */
    @Nullable
    public JsonObject getBlockEntity() {
        return blockEntity;
    }

    /** The block's state name, or null when it has none. */
    @Nullable
    public String getState() {
        return state;
    }

    @Nonnull
    public VariantRotation getVariantRotation() {
        return variantRotation;
    }

    /** Index of this type's hitbox in the BlockBoundingBoxes map (0 is the full unit box). */
    public int getHitboxTypeIndex() {
        return hitboxTypeIndex;
    }

    @Override
    public String toString() {
        return id;
    }
}
