/*
 * Stand-in for the Hytale server's EntityStore: a world's entity store. getStore() holds the
 * world's entities (players, NPCs, prefab entities); REGISTRY turns entity holders into documents.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

/** The entities of a world. */
public class EntityStore {

    /** The component registry of entity stores. */
    public static final EntityStoreRegistry REGISTRY = new EntityStoreRegistry();

    private final World world;
    private final Store<EntityStore> store;

    /** Host side: the entity store of {@code world}. */
    public EntityStore(@Nonnull World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    /** The component store holding the world's entities. */
    @Nonnull
    public Store<EntityStore> getStore() {
        return store;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }
}
