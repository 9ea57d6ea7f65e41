/*
 * Stand-in for the Hytale server's HeadRotation component: where an entity looks.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** An entity's head rotation. */
public final class HeadRotation implements Component<EntityStore> {

    private static final ComponentType<EntityStore, HeadRotation> TYPE = new ComponentType<>(HeadRotation.class);

    private final Rotation3f rotation;

    /** A head rotation over {@code rotation} (kept, not copied). */
    public HeadRotation(@Nonnull Rotation3f rotation) {
        this.rotation = rotation;
    }

    @Nonnull
    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    /** The rotation (mutable). */
    @Nonnull
    public Rotation3f getRotation() {
        return rotation;
    }

    @Nonnull
    @Override
    public HeadRotation clone() {
        return new HeadRotation(new Rotation3f(rotation));
    }
}
