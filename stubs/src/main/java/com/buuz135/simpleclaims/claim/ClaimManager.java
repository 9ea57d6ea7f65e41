/*
 * Stand-in for SimpleClaims' ClaimManager: the claimed chunks per world, keyed by
 * ChunkInfo.formatCoordinates. getInstance() is null while the mod is not set up.
 */
package com.buuz135.simpleclaims.claim;

import com.buuz135.simpleclaims.claim.chunk.ChunkInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The claimed chunks. */
public final class ClaimManager {

    @Nullable
    private static volatile ClaimManager instance;

    private final Map<String, Map<String, ChunkInfo>> chunks = new ConcurrentHashMap<>();

    @Nullable
    public static ClaimManager getInstance() {
        return instance;
    }

    /** Stand-in side: sets (or with null clears) the running manager. */
    public static void install(@Nullable ClaimManager manager) {
        instance = manager;
    }

    /** World name to (formatted chunk coordinates to claim). */
    @Nonnull
    public Map<String, Map<String, ChunkInfo>> getChunks() {
        return chunks;
    }

    /** Claims the chunk of {@code info} in {@code world}. */
    public void claim(@Nonnull String world, @Nonnull ChunkInfo info) {
        chunks.computeIfAbsent(world, k -> new ConcurrentHashMap<>())
                .put(ChunkInfo.formatCoordinates(info.chunkX(), info.chunkZ()), info);
    }
}
