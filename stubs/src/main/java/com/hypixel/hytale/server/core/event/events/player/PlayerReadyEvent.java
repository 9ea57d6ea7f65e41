/*
 * Stand-in for the Hytale server's PlayerReadyEvent: fired on the host event bus when a player's client is ready in its world.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/** Fired when a player's client is ready in its world. */
public final class PlayerReadyEvent {

    private final PlayerRef playerRef;

    public PlayerReadyEvent(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /** The player. */
    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
