/*
 * Stand-in for the Hytale server's PlayerConnectEvent: fired on the host event bus when a player has connected (before it is ready in its world).
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/** Fired when a player has connected (before it is ready in its world). */
public final class PlayerConnectEvent {

    private final PlayerRef playerRef;

    public PlayerConnectEvent(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /** The player. */
    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
