/*
 * Stand-in for the Hytale server's PendingTeleport component: a teleport sent to a client and not
 * yet confirmed. The stand-in applies teleports at once, so nothing adds it here; it exists for
 * the plugin's "busy" check.
 */
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** A teleport waiting for the client. */
public final class PendingTeleport implements Component<EntityStore> {

    private static final ComponentType<EntityStore, PendingTeleport> TYPE = new ComponentType<>(PendingTeleport.class);

    @Nonnull
    public static ComponentType<EntityStore, PendingTeleport> getComponentType() {
        return TYPE;
    }

    @Nonnull
    @Override
    public PendingTeleport clone() {
        return new PendingTeleport();
    }
}
