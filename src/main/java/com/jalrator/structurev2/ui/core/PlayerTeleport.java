/*
 * Requests a teleport for an entity by attaching a player Teleport component that carries the
 * entity's current head rotation. It reports OK, BUSY or UNAVAILABLE rather than throwing.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class PlayerTeleport {
    public enum Result { OK, BUSY, UNAVAILABLE }

    private PlayerTeleport() {}

    @Nonnull
    public static Result to(@Nonnull Ref<EntityStore> ref,
                            @Nonnull Store<EntityStore> store,
                            @Nonnull Vector3d destination) {
        if (!ref.isValid()) return Result.UNAVAILABLE;
        // An attached or still-pending teleport means a move is already in progress. The caller
        // gets BUSY and nothing is added, so two teleports never stack on one entity.
        if (store.getComponent(ref, Teleport.getComponentType()) != null
                || store.getComponent(ref, PendingTeleport.getComponentType()) != null) {
            return Result.BUSY;
        }
        HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
        // The head rotation is copied into the new teleport so the view direction is kept across
        // the move. Without that component there is nothing to build the rotation from.
        if (head == null) return Result.UNAVAILABLE;

        store.addComponent(ref, Teleport.getComponentType(),
                Teleport.createForPlayer(destination, new Rotation3f(head.getRotation())));
        return Result.OK;
    }
}
