/*
 * Stand-in for the Hytale server's Player component: the player part of a player's entity, with
 * its page manager, HUD manager and game mode. A stand-in client is "waiting for client ready"
 * from its join until the host fires PlayerReadyEvent.
 */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** The player part of a player's entity. */
public final class Player implements Component<EntityStore> {

    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);

    private final PageManager pageManager = new PageManager();
    private final HudManager hudManager = new HudManager();
    private final GameMode gameMode;
    private volatile boolean waitingForClientReady = true;

    /** Host side: a player in {@code gameMode}, waiting for its client. */
    public Player(@Nonnull GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Nonnull
    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    /** The player's custom page. */
    @Nonnull
    public PageManager getPageManager() {
        return pageManager;
    }

    /** The player's custom HUDs. */
    @Nonnull
    public HudManager getHudManager() {
        return hudManager;
    }

    /** The game mode the server keeps for the player. */
    @Nonnull
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Whether the client has not yet said it is ready. */
    public boolean isWaitingForClientReady() {
        return waitingForClientReady;
    }

    /** Host side: the client is ready. */
    public void setClientReady() {
        this.waitingForClientReady = false;
    }

    @Nonnull
    @Override
    public Player clone() {
        return new Player(gameMode);
    }
}
