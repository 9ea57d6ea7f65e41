/*
 * Derives a nonzero int control-group id from the world name, the block position and the stem of
 * the prefab key, so the same prefab at the same spot in the same world always gets the same id.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.math.util.HashUtil;
import com.jalrator.structurev2.api.PrefabKeys;

import javax.annotation.Nonnull;

/**
 * Prefab-scoped spawner control-group ids.
 */
public final class GroupIds {
    private GroupIds() {
        // Static namespace only.
    }

    public static int of(@Nonnull String worldName,
                         int x,
                         int y,
                         int z,
                         @Nonnull String prefabKey) {
        long h = HashUtil.hash(worldName.hashCode(),
                HashUtil.hash(x, y, z),
                PrefabKeys.stem(prefabKey).hashCode());
        // Folds the 64-bit hash to 32 bits by XOR of its high and low halves; a fold of 0 becomes
        // 1, so the id is never 0.
        int id = (int) (h ^ (h >>> 32));
        return id == 0 ? 1 : id;
    }
}
