/*
 * Stand-in for the Hytale server's BlockBoundingBoxes: a block hitbox asset, a list of boxes in
 * block units. Index 0 "Full" is the unit box; packs add more (see HostAssets).
 */
package com.hypixel.hytale.server.core.asset.type.blockhitbox;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.server.core.asset.type.HostAssets;

import javax.annotation.Nonnull;

/** A block hitbox: boxes given as {minX, minY, minZ, maxX, maxY, maxZ}. */
public class BlockBoundingBoxes implements JsonAssetWithMap<String, IndexedAssetMap<BlockBoundingBoxes>> {
    private final String id;
    private final double[][] boxes;

    /** Host side: a hitbox with these boxes. */
    public BlockBoundingBoxes(@Nonnull String id, @Nonnull double[][] boxes) {
        this.id = id;
        this.boxes = boxes;
    }

    @Nonnull
    public static IndexedAssetMap<BlockBoundingBoxes> getAssetMap() {
        return HostAssets.hitboxes();
    }

    public String getId() {
        return id;
    }

    /** True when any box reaches outside the unit cube 0..1 (a multi-cell block). */
    public boolean protrudesUnitBox() {
        for (double[] b : boxes) {
            if (b[0] < 0 || b[1] < 0 || b[2] < 0 || b[3] > 1 || b[4] > 1 || b[5] > 1) {
                return true;
            }
        }
        return false;
    }
}
