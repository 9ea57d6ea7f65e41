/*
 * Stand-in for the Hytale server's PrefabStore: loads prefab files for previews and keeps them,
 * keyed by absolute normalised path, until the file on disk changes (size or modification time).
 */
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.server.core.prefab.selection.buffer.BsonPrefabBufferDeserializer;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/** Cache of loaded prefabs. */
public final class PrefabStore {

    private static final PrefabStore INSTANCE = new PrefabStore();

    private record Cached(long size, long modified, BlockSelection selection) {
    }

    private final Map<Path, Cached> cache = new ConcurrentHashMap<>();

    private PrefabStore() {
    }

    @Nonnull
    public static PrefabStore get() {
        return INSTANCE;
    }

    /**
     * The prefab in {@code path}, loaded once and then served from the cache.
     *
     * @throws PrefabLoadException when the file is missing or cannot be read as a prefab
     */
    @Nonnull
    public BlockSelection getPrefab(@Nonnull Path path) {
        Path key = path.toAbsolutePath().normalize();
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(key, BasicFileAttributes.class);
        } catch (IOException e) {
            cache.remove(key);
            throw new PrefabLoadException("Prefab not found: " + path, e);
        }
        long size = attrs.size();
        long modified = attrs.lastModifiedTime().toMillis();
        Cached cached = cache.get(key);
        if (cached != null && cached.size() == size && cached.modified() == modified) {
            return cached.selection();
        }
        BlockSelection selection;
        try {
            selection = BlockSelection.of(
                    BsonPrefabBufferDeserializer.INSTANCE.deserialize(key, BsonUtil.readDocumentNow(key)));
        } catch (RuntimeException e) {
            throw new PrefabLoadException("Cannot load prefab " + path + ": " + e.getMessage(), e);
        }
        cache.put(key, new Cached(size, modified, selection));
        return selection;
    }
}
