/*
 * Stand-in for the Hytale asset store's AssetExtraInfo: the context a codec decodes one asset
 * with. Here it carries the asset's source path and its Data: the asset's key and the assets
 * written inline inside it, which the decoding codec records and the caller then fetches and
 * decodes itself.
 */
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decoding context of one asset.
 *
 * @param <K> the asset key type
 */
public class AssetExtraInfo<K> {

    private final Path path;
    private final Data data;

    /** Context for an asset read from {@code path} (null when it has no file). */
    public AssetExtraInfo(@Nullable Path path, @Nonnull Data data) {
        this.path = path;
        this.data = data;
    }

    /** Context for an asset with no file. */
    public AssetExtraInfo(@Nonnull Data data) {
        this(null, data);
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    @Nonnull
    public Data getData() {
        return data;
    }

    /** Class, key and inline assets of the asset being decoded. */
    public static class Data {

        private record Contained(Class<?> assetClass, RawAsset<Object> asset) {
        }

        private final Object key;
        private final List<Contained> contained = new ArrayList<>();

        /** Data of a top-level asset. */
        public Data(@Nonnull Class<?> assetClass, @Nonnull Object key, @Nullable Object parentKey) {
            this(null, assetClass, key, parentKey, false);
        }

        /**
         * Data of an asset written inside {@code containing}.
         *
         * The stand-in keeps only the key; the other arguments are taken for the call's shape.
         */
        public Data(@Nullable Data containing, @Nonnull Class<?> assetClass, @Nonnull Object key,
                    @Nullable Object parentKey, boolean shared) {
            this.key = key;
        }

        /** The asset's key. */
        @Nonnull
        public Object getKey() {
            return key;
        }

        /** Host side (used by codecs): records an asset written inline inside this one. */
        public void addContainedAsset(@Nonnull Class<?> assetClass, @Nonnull RawAsset<Object> asset) {
            contained.add(new Contained(assetClass, asset));
        }

        /**
         * Adds the inline assets recorded for the asset with key {@code key} (this one) to {@code out},
         * grouped by asset class and then by their own key. Other keys add nothing.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public void fetchContainedRawAssets(@Nonnull Object key,
                                            @Nonnull Map<Class<? extends JsonAssetWithMap>, Map<Object, List<RawAsset<Object>>>> out) {
            if (!this.key.equals(key)) {
                return;
            }
            for (Contained c : contained) {
                out.computeIfAbsent((Class<? extends JsonAssetWithMap>) c.assetClass(), k -> new java.util.LinkedHashMap<>())
                        .computeIfAbsent(c.asset().getKey(), k -> new ArrayList<>())
                        .add(c.asset());
            }
        }
    }
}
