/*
 * Stand-in for the Hytale server's RemoveWorldEvent: a world is being removed (fired on its
 * thread before it stops, e.g. at server stop).
 */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

/** A world is being removed. */
public class RemoveWorldEvent {

    private final World world;

    public RemoveWorldEvent(@Nonnull World world) {
        this.world = world;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }
}
