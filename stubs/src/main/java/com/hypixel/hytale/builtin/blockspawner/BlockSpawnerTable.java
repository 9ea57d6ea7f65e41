/*
 * Stand-in for the Hytale server's BlockSpawnerTable: a block spawner asset, a weighted list of
 * entries (files Server/BlockSpawners/<Id>.json, see HostAssets).
 */
package com.hypixel.hytale.builtin.blockspawner;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.server.core.asset.type.HostAssets;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A block spawner table. */
public class BlockSpawnerTable implements JsonAssetWithMap<String, IndexedAssetMap<BlockSpawnerTable>> {
    private final String id;
    private final Entries entries;

    /** Host side: a table with these entries. */
    public BlockSpawnerTable(@Nonnull String id, @Nonnull List<BlockSpawnerEntry> entries) {
        this.id = id;
        this.entries = new Entries(entries);
    }

    @Nonnull
    public static IndexedAssetMap<BlockSpawnerTable> getAssetMap() {
        return HostAssets.blockSpawners();
    }

    public String getId() {
        return id;
    }

    @Nonnull
    public Entries getEntries() {
        return entries;
    }

    /** The weighted entries of a table. */
    public static final class Entries {
        private final List<BlockSpawnerEntry> list;
        private final double total;

        Entries(@Nonnull List<BlockSpawnerEntry> list) {
            this.list = List.copyOf(list);
            double t = 0;
            for (BlockSpawnerEntry e : this.list) {
                t += Math.max(0, e.getWeight());
            }
            this.total = t;
        }

        /** The entry at {@code roll} (0 inclusive to 1 exclusive) of the total weight; null when empty. */
        @Nullable
        public BlockSpawnerEntry get(double roll) {
            if (list.isEmpty() || total <= 0) {
                return null;
            }
            double at = roll * total;
            for (BlockSpawnerEntry e : list) {
                at -= Math.max(0, e.getWeight());
                if (at < 0) {
                    return e;
                }
            }
            return list.get(list.size() - 1);
        }
    }
}
