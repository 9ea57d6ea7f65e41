/*
 * Stand-in for the Hytale server's TickingSystem: a system the world ticks every tick with its
 * store. Registered through PluginBase.getEntityStoreRegistry().registerSystem(...).
 */
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;

/** A system ticked once per world tick. */
public abstract class TickingSystem<ECS_TYPE> {

    /**
     * One tick.
     *
     * @param dt seconds since the previous tick
     * @param systemIndex the system's position among the registered systems
     * @param store the store being ticked (a world's entity store)
     */
    public abstract void tick(float dt, int systemIndex, @Nonnull Store<ECS_TYPE> store);
}
