/*
 * Stand-in for the Hytale server's AddWorldEvent: a world was added to the universe (fired before
 * the world starts).
 */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

/** A world was added. */
public class AddWorldEvent {

    private final World world;

    public AddWorldEvent(@Nonnull World world) {
        this.world = world;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }
}
