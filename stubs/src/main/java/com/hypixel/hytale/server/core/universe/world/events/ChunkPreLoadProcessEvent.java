/*
 * Stand-in for the Hytale server's ChunkPreLoadProcessEvent: fired through the host's event bus
 * (global listeners) on the world thread each time a chunk is loaded into a world, before it
 * ticks. isNewlyGenerated is true when the chunk was generated for this load (its first load).
 */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import javax.annotation.Nonnull;

/** A chunk is being loaded. */
public class ChunkPreLoadProcessEvent {
    private final World world;
    private final WorldChunk chunk;
    private final boolean newlyGenerated;

    /** Host side: the event for {@code chunk} of {@code world}. */
    public ChunkPreLoadProcessEvent(@Nonnull World world, @Nonnull WorldChunk chunk, boolean newlyGenerated) {
        this.world = world;
        this.chunk = chunk;
        this.newlyGenerated = newlyGenerated;
    }

    @Nonnull
    public WorldChunk getChunk() {
        return chunk;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }

    /** True when the chunk was generated for this load rather than read back. */
    public boolean isNewlyGenerated() {
        return newlyGenerated;
    }
}
