/*
 * Stand-in for the Hytale protocol's SetGameMode packet: tells a client its game mode.
 */
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.GameMode;

import javax.annotation.Nonnull;

/** Tells a client to use a game mode. */
public final class SetGameMode {

    @Nonnull
    public GameMode gameMode;

    public SetGameMode(@Nonnull GameMode gameMode) {
        this.gameMode = gameMode;
    }
}
