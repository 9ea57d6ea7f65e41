/*
 * Host-side helper of the stand-in (not a class the plugin names): the asset map behind the
 * stand-in's getAssetMap()/ASSET_MAP members. Assets have a string id and a stable int index in
 * registration order; registering an id again replaces the asset and keeps its index, so indexes
 * stored in chunks stay valid across an asset reload. Reads are safe from any thread.
 */
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Assets by id and by index.
 *
 * @param <T> the asset type
 */
public final class IndexedAssetMap<T> {
    private final Map<String, Integer> indexById = new ConcurrentHashMap<>();
    private volatile List<T> byIndex = List.of();

    /** The asset at {@code index}, or null when there is none. */
    @Nullable
    public T getAsset(int index) {
        List<T> list = byIndex;
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** The asset with id {@code id}, or null when no pack defines it. */
    @Nullable
    public T getAsset(@Nullable String id) {
        if (id == null) {
            return null;
        }
        Integer index = indexById.get(id);
        return index == null ? null : getAsset(index.intValue());
    }

    /** The index of {@code id}, or {@code def} when no pack defines it. */
    public int getIndexOrDefault(@Nullable String id, int def) {
        if (id == null) {
            return def;
        }
        Integer index = indexById.get(id);
        return index == null ? def : index;
    }

    /** Host side: the number of indexes in use. */
    public int size() {
        return byIndex.size();
    }

    /** Host side: adds or replaces the asset with this id and returns its index. */
    public synchronized int register(@Nonnull String id, @Nonnull T asset) {
        List<T> next = new ArrayList<>(byIndex);
        Integer index = indexById.get(id);
        if (index == null) {
            index = next.size();
            next.add(asset);
        } else {
            next.set(index, asset);
        }
        byIndex = List.copyOf(next);
        indexById.put(id, index);
        return index;
    }
}
