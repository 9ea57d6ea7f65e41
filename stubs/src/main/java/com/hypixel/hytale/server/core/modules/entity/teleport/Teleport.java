/*
 * Stand-in for the Hytale server's Teleport component: added to an entity to move it. Here the
 * host applies it (sets the TransformComponent's position and rotation, and a player's head
 * rotation) and removes it, see TeleportSystem.
 */
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import javax.annotation.Nonnull;

/** A request to move an entity. */
public final class Teleport implements Component<EntityStore> {

    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>(Teleport.class);

    private final Vector3d position;
    private final Rotation3f rotation;

    private Teleport(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    @Nonnull
    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    /** A teleport of a player to {@code position}, facing {@code rotation} (both copied). */
    @Nonnull
    public static Teleport createForPlayer(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
        return new Teleport(new Vector3d(position), new Rotation3f(rotation));
    }

    /** Host side: where the entity goes. */
    @Nonnull
    public Vector3d getPosition() {
        return position;
    }

    /** Host side: the rotation it ends with. */
    @Nonnull
    public Rotation3f getRotation() {
        return rotation;
    }

    @Nonnull
    @Override
    public Teleport clone() {
        return new Teleport(new Vector3d(position), new Rotation3f(rotation));
    }
}
