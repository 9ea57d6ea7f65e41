/*
 * Stand-in for the Hytale server's Transform: a position with a rotation (spawn points, a player's
 * transform).
 */
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

import javax.annotation.Nonnull;

/** A position and a rotation. */
public final class Transform {

    private final Vector3d position;
    private final Rotation3f rotation;

    /** A transform over {@code position} and {@code rotation} (kept, not copied). */
    public Transform(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    @Nonnull
    public Vector3d getPosition() {
        return position;
    }

    @Nonnull
    public Rotation3f getRotation() {
        return rotation;
    }
}
