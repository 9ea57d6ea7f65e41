/*
 * Handles chunk pre-load events: clears a chunk's bad mark once it loads, queues a paste slice
 * when a pending paste covers the chunk, and, when worldgen structures are enabled and the world
 * has a chunk generator, records the chunk on the world's placement queue as owed if newly
 * generated or as reloaded otherwise.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.jalrator.structurev2.api.blocks.BadChunks;
import com.jalrator.structurev2.config.SettingsStore;
import com.jalrator.structurev2.paste.PasteWorldState;
import com.jalrator.structurev2.paste.PasteWorlds;
import com.jalrator.structurev2.paste.Worldgen;

import javax.annotation.Nonnull;

public final class ChunkScanListener {

  private final PlacementDriver driver;
  private final PasteWorlds worlds;
  private final SettingsStore settings;

  public ChunkScanListener(
      @Nonnull PlacementDriver driver,
      @Nonnull PasteWorlds worlds,
      @Nonnull SettingsStore settings) {
    this.driver = driver;
    this.worlds = worlds;
    this.settings = settings;
  }

  public void onChunkPreLoad(@Nonnull ChunkPreLoadProcessEvent event) {
    WorldChunk chunk = event.getChunk();
    World world = event.getWorld();
    if (chunk == null) return;
    long index = chunk.getIndex();

    // A chunk flagged bad that reaches pre-load is recorded as a success.
    if (BadChunks.isBad(world.getName(), index)) {
      BadChunks.recordSuccess(world, index);
    }

    PasteWorldState state = worlds.peek(world.getName());
    // peek may return null when the world has no paste state, so the slice is queued only for
    // covered chunks of tracked worlds.
    if (state != null && state.pending().isCovered(index)) {
      state.enqueueSlice(index);
    }

    // The paste work above runs even when worldgen placement is disabled or unavailable.
    if (!settings.structures().worldgenEnabled() || Worldgen.chunkGenerator(world) == null) return;

    PlacementQueue queue = driver.queue(world.getName());
    // Newly generated chunks are owed a placement pass; reloaded ones are reported separately to
    // the queue.
    if (event.isNewlyGenerated()) {
      queue.markOwed(index);
    } else {
      queue.reloaded(index);
    }
  }
}
