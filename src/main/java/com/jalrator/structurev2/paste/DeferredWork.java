/*
 * Queues work that has to wait until a paste's bulk block writes are done, then applies it in one
 * flush. Paired-state blocks go through the sink with AUTO_STATE_FLAGS, then block entities, then
 * spawners through the resolver. Each queue is cleared as it is flushed, so a second flush with no
 * new work does nothing. The optional Lootr session is passed unchanged to every spawner
 * execution.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.jalrator.structurev2.compat.LootrSupport;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Deferred paired-state, block-entity and spawner work collected during a
 * paste and applied by {@link #flush}: paired-state blocks first, then block
 * entities, then spawners.
 */
public final class DeferredWork {
    /**
     * A queued block entity: its position, block type, rotation and the holder later given to
     * setBlockEntity.
     */
    private record State(int x, int y, int z,
                         BlockType type, int rotation,
                         Holder<ChunkStore> holder) {
        // Immutable payload only.
    }

    /** A paired-state block written after the bulk write. */
    private record AutoState(int x, int y, int z,
                             int blockId, BlockType type,
                             int rotation, int filler) {}

    /**
     * Public because SpawnerResolver.execute receives it; groupId and parentRotation are passed to
     * that call unchanged.
     */
    public record Spawner(int x, int y, int z,
                          @Nonnull Holder<ChunkStore> holder,
                          int groupId,
                          @Nonnull PrefabRotation parentRotation) {
        // Immutable payload only.
    }

    private final List<State> states = new ArrayList<>();
    private final List<AutoState> autoStates = new ArrayList<>();
    private final List<Spawner> spawners = new ArrayList<>();
    @Nullable
    private final LootrSupport.Session lootr;

    public DeferredWork(@Nullable LootrSupport.Session lootr) {
        this.lootr = lootr;
    }

    @Nullable
    public LootrSupport.Session lootr() {
        return lootr;
    }

    public void state(int x, int y, int z,
                      @Nonnull BlockType type,
                      int rotation,
                      @Nonnull Holder<ChunkStore> holder) {
        states.add(new State(x, y, z, type, rotation, holder));
    }

    public void autoState(int x, int y, int z,
                          int blockId,
                          @Nonnull BlockType type,
                          int rotation,
                          int filler) {
        autoStates.add(new AutoState(x, y, z, blockId, type, rotation, filler));
    }

    public void spawner(int x, int y, int z,
                        @Nonnull Holder<ChunkStore> holder,
                        int groupId,
                        @Nonnull PrefabRotation rotation) {
        spawners.add(new Spawner(x, y, z, holder, groupId, rotation));
    }

    /**
     * True only when all three queues are empty.
     */
    public boolean isEmpty() {
        return states.isEmpty()
                && autoStates.isEmpty()
                && spawners.isEmpty();
    }

    public void flush(@Nonnull BlockSink sink,
                      @Nonnull SpawnerResolver spawnerResolver) {
        // Paired-state writes go through setBlock, so writes into missing sections are dropped and
        // counted by the sink like any other write.
        for (AutoState s : autoStates) {
            sink.setBlock(s.x, s.y, s.z, s.blockId, s.type,
                    s.rotation, s.filler, BlockSink.AUTO_STATE_FLAGS);
        }
        autoStates.clear();

        // Block entities come after the paired-state blocks, so those blocks are already written
        // when the entities are placed.
        for (State s : states) {
            sink.setBlockEntity(s.x, s.y, s.z, s.type, s.rotation, s.holder);
        }
        states.clear();

        // Copying and clearing before running means a spawner queued during execute stays in the
        // list for a later flush and never changes the list being iterated.
        List<Spawner> run = List.copyOf(spawners);
        spawners.clear();
        for (Spawner s : run) {
            spawnerResolver.execute(sink.world(), s, lootr);
        }
    }
}
