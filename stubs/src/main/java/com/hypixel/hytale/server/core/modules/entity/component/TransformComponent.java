/*
 * Stand-in for the Hytale server's TransformComponent: an entity's position and body rotation.
 * The position vector and rotation are the component's own and mutable; clone copies them.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An entity's position and body rotation. */
public final class TransformComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            new ComponentType<>(TransformComponent.class);

    private final Vector3d position;
    private final Rotation3f rotation;
    @Nullable
    private Ref<ChunkStore> sectionLocation;

    /** A transform at {@code position} with {@code rotation} (both kept, not copied). */
    public TransformComponent(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    @Nonnull
    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    /** The position; changing the vector moves the entity. */
    @Nonnull
    public Vector3d getPosition() {
        return position;
    }

    /** The body rotation (mutable). */
    @Nonnull
    public Rotation3f getRotation() {
        return rotation;
    }

    /** Records the chunk section the entity is in. */
    public void setSectionLocation(@Nullable Ref<ChunkStore> section) {
        this.sectionLocation = section;
    }

    @Nonnull
    @Override
    public TransformComponent clone() {
        TransformComponent copy = new TransformComponent(new Vector3d(position), new Rotation3f(rotation));
        copy.sectionLocation = sectionLocation;
        return copy;
    }
}
