/*
 * Stand-in for the Hytale server's Rotation3f: a mutable pitch / yaw / roll rotation in radians.
 */
package com.hypixel.hytale.math.vector;

import javax.annotation.Nonnull;

/** A rotation: pitch, yaw and roll in radians. */
public final class Rotation3f {

    private float pitch;
    private float yaw;
    private float roll;

    /** A rotation from pitch, yaw and roll in radians. */
    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    /** A copy of {@code other}. */
    public Rotation3f(@Nonnull Rotation3f other) {
        this(other.pitch, other.yaw, other.roll);
    }

    public float yaw() {
        return yaw;
    }

    /** Turns the yaw by {@code delta} radians. */
    public void addYaw(float delta) {
        this.yaw += delta;
    }

    /** Host side: makes this rotation equal to {@code other}. */
    public void assign(@Nonnull Rotation3f other) {
        this.pitch = other.pitch;
        this.yaw = other.yaw;
        this.roll = other.roll;
    }

    @Override
    public String toString() {
        return "(" + pitch + ", " + yaw + ", " + roll + ")";
    }
}
