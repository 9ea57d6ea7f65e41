/*
 * Stand-in for the Hytale server's CustomUIHud: a server-driven overlay on a player's screen,
 * known by a key. HudManager.addCustomHud builds it into a fresh stand-in client view (ClientUI);
 * update() sends more commands to it while it is shown.
 */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.ClientUI;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A custom HUD shown to one player. */
public abstract class CustomUIHud {

    @Nonnull
    private final PlayerRef playerRef;
    @Nonnull
    private final String key;
    /** The client's view while shown, else null. */
    @Nullable
    volatile ClientUI ui;

    protected CustomUIHud(@Nonnull PlayerRef playerRef, @Nonnull String key) {
        this.playerRef = playerRef;
        this.key = key;
    }

    /** Appends the HUD's documents and sets its values; called when it is added. */
    protected abstract void build(@Nonnull UICommandBuilder commands);

    /** Sends commands to the shown HUD ({@code clear}: drop everything first); ignored when not shown. */
    public void update(boolean clear, @Nonnull UICommandBuilder commands) {
        ClientUI view = ui;
        if (view == null) {
            return;
        }
        if (clear) {
            view.reset();
        }
        view.apply(commands.getCommands());
    }

    /** The player it is shown to. */
    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** The HUD's key. */
    @Nonnull
    public String getKey() {
        return key;
    }
}
