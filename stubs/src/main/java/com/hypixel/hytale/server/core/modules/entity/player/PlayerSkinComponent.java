/*
 * Stand-in for the Hytale server's PlayerSkinComponent: the skin (avatar parts) a player wears.
 */
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** A player's skin. */
public final class PlayerSkinComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, PlayerSkinComponent> TYPE =
            new ComponentType<>(PlayerSkinComponent.class);

    private final PlayerSkin playerSkin;

    public PlayerSkinComponent(@Nonnull PlayerSkin playerSkin) {
        this.playerSkin = playerSkin;
    }

    @Nonnull
    public static ComponentType<EntityStore, PlayerSkinComponent> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public PlayerSkin getPlayerSkin() {
        return playerSkin;
    }

    @Nonnull
    @Override
    public PlayerSkinComponent clone() {
        return new PlayerSkinComponent(new PlayerSkin(playerSkin));
    }
}
