/*
 * Stand-in for the Hytale server's HudManager: the custom HUDs a player has on screen, by key.
 * Adding a HUD builds it into a fresh stand-in client view; adding another under the same key
 * replaces it.
 */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.ClientUI;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A player's custom HUDs by key. */
public class HudManager {

    private final Map<String, CustomUIHud> huds = new LinkedHashMap<>();

    /** The HUD shown under {@code key}, or null. */
    @Nullable
    public synchronized CustomUIHud getCustomHud(@Nonnull String key) {
        return huds.get(key);
    }

    /** Shows {@code hud} under its key (replacing any HUD there) and builds it. */
    public synchronized void addCustomHud(@Nonnull PlayerRef playerRef, @Nonnull CustomUIHud hud) {
        CustomUIHud old = huds.put(hud.getKey(), hud);
        if (old != null && old != hud) {
            old.ui = null;
        }
        ClientUI view = new ClientUI(playerRef.getUsername(), "hud " + hud.getKey());
        UICommandBuilder commands = new UICommandBuilder();
        hud.build(commands);
        view.apply(commands.getCommands());
        hud.ui = view;
        System.out.println("[hud " + playerRef.getUsername() + "] add " + hud.getKey());
    }

    /** Removes the HUD shown under {@code key}. */
    public synchronized void removeCustomHud(@Nonnull PlayerRef playerRef, @Nonnull String key) {
        CustomUIHud old = huds.remove(key);
        if (old != null) {
            old.ui = null;
            System.out.println("[hud " + playerRef.getUsername() + "] remove " + key);
        }
    }

    /** Host side: the client views of the shown HUDs, by key. */
    @Nonnull
    public synchronized Map<String, ClientUI> getClientUIs() {
        Map<String, ClientUI> out = new LinkedHashMap<>();
        huds.forEach((k, h) -> {
            ClientUI v = h.ui;
            if (v != null) out.put(k, v);
        });
        return out;
    }
}
