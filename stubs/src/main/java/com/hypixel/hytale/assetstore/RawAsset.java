/*
 * Stand-in for the Hytale asset store's RawAsset: an asset not decoded yet, i.e. its key, its
 * parent's key, where it came from and its JSON text. Here it is what a decoded asset reports for
 * each asset written inline inside it (see AssetExtraInfo.Data#fetchContainedRawAssets).
 */
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An undecoded asset.
 *
 * @param <K> the key type
 */
public final class RawAsset<K> {

    private final Path path;
    private final K key;
    private final K parentKey;
    private final char[] buffer;

    /** Host side: an asset with this key, parent key (or null), source path (or null) and JSON text. */
    public RawAsset(@Nullable Path path, @Nonnull K key, @Nullable K parentKey, @Nonnull char[] buffer) {
        this.path = path;
        this.key = key;
        this.parentKey = parentKey;
        this.buffer = buffer;
    }

    @Nonnull
    public K getKey() {
        return key;
    }

    @Nullable
    public K getParentKey() {
        return parentKey;
    }

    /** The file the asset was found in, or null for one written inline in a document without a file. */
    @Nullable
    public Path getPath() {
        return path;
    }

    /** The asset's JSON text. */
    @Nonnull
    public char[] getBuffer() {
        return buffer;
    }
}
