/*
 * Stand-in for the Hytale server's StartWorldEvent: a world's thread started ticking.
 */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

/** A world started. */
public class StartWorldEvent {

    private final World world;

    public StartWorldEvent(@Nonnull World world) {
        this.world = world;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }
}
