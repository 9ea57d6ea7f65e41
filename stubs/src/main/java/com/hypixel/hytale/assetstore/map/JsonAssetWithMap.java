/*
 * Stand-in for the Hytale server's JsonAssetWithMap: the marker of an asset type that is read from
 * JSON files and kept in an asset map (here BlockType, Item, BlockMask and the like).
 */
package com.hypixel.hytale.assetstore.map;

/**
 * An asset read from JSON and kept in an asset map.
 *
 * @param <K> the asset key type
 * @param <M> the asset map type
 */
public interface JsonAssetWithMap<K, M> {
}
