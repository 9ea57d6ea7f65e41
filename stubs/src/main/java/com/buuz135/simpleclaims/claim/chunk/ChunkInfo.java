/*
 * Stand-in for SimpleClaims' ChunkInfo: one claimed chunk and its owner; formatCoordinates makes
 * the key the ClaimManager files it under.
 */
package com.buuz135.simpleclaims.claim.chunk;

import javax.annotation.Nonnull;

/** A claimed chunk. */
public record ChunkInfo(int chunkX, int chunkZ, @Nonnull String owner) {

    /** The map key of chunk (cx, cz). */
    @Nonnull
    public static String formatCoordinates(int cx, int cz) {
        return cx + ":" + cz;
    }
}
