/*
 * Hook through which another plugin supplies structure content, registered via
 * StructureV2Api.registerProvider. Only id() and handles() must be implemented. requiresProvider()
 * and keepsSharedContainers() default to handles(), lazyMaterialize() defaults to false, and
 * acceptPrefabEntity() accepts everything. The remaining defaults are no-op callbacks for claims,
 * finished pastes, world load and removal, prefab spawner resolution and prefab NPC spawns. A
 * per-world JSON pair lets loadWorldData receive data, while saveWorldData returns an empty object
 * unless overridden.
 */
package com.jalrator.structurev2.api;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface StructureContentProvider {

    @Nonnull String id();

    boolean handles(@Nullable String key);

    /**
     * Keys are nullable, so overrides of these predicates must handle null.
     */
    default boolean lazyMaterialize(@Nullable String prefabKey) {
        return false;
    }

    default boolean requiresProvider(@Nullable String entryIdOrPrefabKey) {
        return handles(entryIdOrPrefabKey);
    }

    default boolean keepsSharedContainers(@Nullable String prefabKey) {
        return handles(prefabKey);
    }

    default boolean acceptPrefabEntity(@Nonnull String claimName, @Nullable String npcRole) {
        return true;
    }

    // Called after a spawn has been claimed.
    default void onClaimed(@Nonnull World world, @Nonnull SpawnRecord record) {}

    default void onPasteComplete(@Nonnull World world, @Nonnull PasteInfo paste) {}

    default void loadWorldData(@Nonnull String worldName, @Nonnull JsonObject data) {}

    default @Nonnull JsonObject saveWorldData(@Nonnull String worldName) {
        return new JsonObject();
    }

    default void onWorldLoaded(@Nonnull World world, @Nonnull List<SpawnRecord> spawns) {}

    // Called when a prefab spawner with the given id resolves at x/y/z.
    default void onPrefabSpawnerResolved(@Nonnull World world, @Nonnull String spawnerId,
            int x, int y, int z) {}

    // Called when an NPC placed by a prefab spawner has spawned.
    default void onPrefabNpcSpawned(@Nonnull World world,
            @Nonnull Ref<EntityStore> entityRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull NPCComponent npcComponent) {}

    default void onWorldRemoved(@Nonnull String worldName) {}
}
