/*
 * Host-side part of the stand-in (the plugin reaches it as PluginBase.getEntityStoreRegistry()):
 * the ticking systems of entity stores. Every world ticks every registered system each tick.
 */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/** A plugin's entity-store systems. */
public final class SystemRegistry {

    private static final List<TickingSystem<EntityStore>> ALL = new CopyOnWriteArrayList<>();

    private final List<TickingSystem<EntityStore>> own = new CopyOnWriteArrayList<>();

    /** Adds a system that every world ticks with its entity store. */
    public void registerSystem(@Nonnull TickingSystem<EntityStore> system) {
        own.add(system);
        ALL.add(system);
    }

    /** Host side: the systems of all plugins, in registration order. */
    @Nonnull
    public static List<TickingSystem<EntityStore>> getSystems() {
        return ALL;
    }

    /** Host side: removes this registry's systems. */
    public void shutdown() {
        for (TickingSystem<EntityStore> s : own) {
            ALL.remove(s);
        }
        own.clear();
    }
}
