/*
 * Stand-in for the Hytale server's EnvironmentSection: the environment index (Environment asset
 * map) per position of a chunk section; 0 (Default) unless set.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/** Environments of a chunk section. */
public class EnvironmentSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, EnvironmentSection> TYPE =
            ChunkStore.REGISTRY.register("EnvironmentSection", EnvironmentSection.class, EnvironmentSection::new);

    private int[] ids;

    @Nonnull
    public static ComponentType<ChunkStore, EnvironmentSection> getComponentType() {
        return TYPE;
    }

    /** The environment index at a position (world or local coordinates). */
    public int get(int x, int y, int z) {
        return ids == null ? 0 : ids[ChunkSection.index(x, y, z)];
    }

    /** Host side: sets the environment index at a position. */
    public void set(int x, int y, int z, int environment) {
        if (ids == null) {
            if (environment == 0) {
                return;
            }
            ids = new int[32 * 32 * 32];
        }
        ids[ChunkSection.index(x, y, z)] = environment;
    }

    /** A deep copy. */
    public EnvironmentSection clone() {
        EnvironmentSection c = new EnvironmentSection();
        c.ids = ids == null ? null : ids.clone();
        return c;
    }
}
