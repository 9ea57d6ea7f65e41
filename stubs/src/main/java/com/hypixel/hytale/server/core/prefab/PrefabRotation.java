/*
 * Stand-in for the Hytale server's PrefabRotation: the four quarter turns a prefab can be placed
 * with. Here it rotates local x/z cell coordinates about the centre of cell (0, 0), composes turns
 * and reports the turn as a yaw in radians (measured from +Z toward +X, the way the host's entity
 * rotations are read), so that an entity whose yaw is reduced by getYaw() faces the way its
 * rotated position suggests.
 */
package com.hypixel.hytale.server.core.prefab;

import javax.annotation.Nonnull;

/** A prefab rotation by 0, 90, 180 or 270 degrees around the vertical axis. */
public enum PrefabRotation {
    ROTATION_0,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270;

    /** All rotations in turn order. */
    public static final PrefabRotation[] VALUES = values();

    /** Rotated x of local cell (x, z). ROTATION_90 maps +X to +Z and +Z to -X. */
    public int getX(int x, int z) {
        return switch (this) {
            case ROTATION_0 -> x;
            case ROTATION_90 -> -z;
            case ROTATION_180 -> -x;
            case ROTATION_270 -> z;
        };
    }

    /** Rotated z of local cell (x, z). */
    public int getZ(int x, int z) {
        return switch (this) {
            case ROTATION_0 -> z;
            case ROTATION_90 -> x;
            case ROTATION_180 -> -z;
            case ROTATION_270 -> -x;
        };
    }

    /** This rotation followed by {@code other}. */
    @Nonnull
    public PrefabRotation add(@Nonnull PrefabRotation other) {
        return VALUES[(ordinal() + other.ordinal()) & 3];
    }

    /** The turn in radians: 0, PI/2, PI or 3PI/2. */
    public float getYaw() {
        return (float) (ordinal() * Math.PI / 2.0);
    }
}
