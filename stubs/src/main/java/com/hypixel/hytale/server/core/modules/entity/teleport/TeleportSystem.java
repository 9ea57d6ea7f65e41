/*
 * Host-side part of the stand-in (not a class the plugin sees), in place of the Hytale server's
 * teleport handling: each tick, every entity with a Teleport component is moved to its position
 * and rotation (body and head), then the Teleport is removed. The stand-in client confirms at
 * once, so no PendingTeleport is left behind. PlayerSessions registers it with the world systems.
 */
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Applies Teleport components. */
public final class TeleportSystem extends TickingSystem<EntityStore> {

    @Override
    public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        for (Ref<EntityStore> ref : store.getEntityRefs()) {
            Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
            if (teleport != null) {
                apply(store, ref, teleport);
            }
        }
    }

    /** Moves the entity as {@code teleport} says and removes the Teleport component. */
    public static void apply(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull Teleport teleport) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            transform.getPosition().set(teleport.getPosition());
            transform.getRotation().assign(teleport.getRotation());
        }
        HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
        if (head != null) {
            head.getRotation().assign(teleport.getRotation());
        }
        store.removeComponent(ref, Teleport.getComponentType());
    }
}
