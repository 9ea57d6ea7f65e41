/*
 * Stand-in for the Hytale server's PlayerDisconnectEvent: fired on the host event bus when a player has left the server.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/** Fired when a player has left the server. */
public final class PlayerDisconnectEvent {

    private final PlayerRef playerRef;

    public PlayerDisconnectEvent(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /** The player. */
    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
