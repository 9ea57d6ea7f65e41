/*
 * Immutable record of one placed structure spawn: entry id, prefab key, world, anchor coordinates,
 * biome, creation time in epoch milliseconds and block bounds.
 */
package com.jalrator.structurev2.api;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record SpawnRecord(
        @Nonnull String entryId,
        @Nonnull String prefabKey,
        @Nonnull String worldName,
        int x,
        int y,
        int z,
        @Nonnull String biomeName,
        long timestampMs,
        @Nonnull BlockBox bounds
) {
    /**
     * Null strings become empty and null bounds become BlockBox.EMPTY, so accessors never return
     * null, even for records built directly.
     */
    public SpawnRecord {
        entryId = entryId == null ? "" : entryId;
        prefabKey = prefabKey == null ? "" : prefabKey;
        worldName = worldName == null ? "" : worldName;
        biomeName = biomeName == null ? "" : biomeName;
        bounds = bounds == null ? BlockBox.EMPTY : bounds;
    }

    /**
     * Stamps the current wall-clock time; a null entryId or biomeName is normalised by the
     * constructor.
     */
    public static @Nonnull SpawnRecord of(@Nullable String entryId,
            @Nonnull String prefabKey,
            @Nonnull String worldName,
            int x,
            int y,
            int z,
            @Nullable String biomeName,
            @Nonnull BlockBox bounds) {
        return new SpawnRecord(entryId, prefabKey, worldName, x, y, z, biomeName,
                System.currentTimeMillis(), bounds);
    }

    /**
     * Copies every other field, including the original timestamp.
     */
    public @Nonnull SpawnRecord withBounds(@Nonnull BlockBox newBounds) {
        return new SpawnRecord(entryId, prefabKey, worldName, x, y, z, biomeName, timestampMs, newBounds);
    }

    public @Nonnull String prefabStem() {
        return PrefabKeys.stem(prefabKey);
    }

    public boolean isAt(int ax, int ay, int az) {
        return x == ax && y == ay && z == az;
    }

    /**
     * Joins world and anchor with colons, so world "w" at 1,64,-3 gives "w:1:64:-3". Entry id and
     * prefab are not part of the key, so two records at one anchor share it.
     */
    public @Nonnull String siteKey() {
        return worldName + ":" + x + ":" + y + ":" + z;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s[%s @ %s %d,%d,%d]",
                entryId, prefabKey, worldName, x, y, z);
    }
}
