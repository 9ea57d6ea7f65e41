/*
 * Stand-in for the Hytale server's RotationTuple: a block's (yaw, pitch, roll) rotation, numbered
 * by index = yaw + 4 * pitch + 16 * roll (0..63). The index is what block storage keeps.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import javax.annotation.Nonnull;

/** A block rotation as yaw, pitch and roll quarter turns. */
public final class RotationTuple {
    private static final RotationTuple[] ALL = new RotationTuple[64];

    static {
        for (int i = 0; i < ALL.length; i++) {
            ALL[i] = new RotationTuple(i);
        }
    }

    /** No rotation (index 0). */
    public static final RotationTuple NONE = ALL[0];

    private final int index;

    private RotationTuple(int index) {
        this.index = index;
    }

    /** The tuple with this index; out-of-range indices give {@link #NONE}. */
    @Nonnull
    public static RotationTuple get(int index) {
        return index >= 0 && index < ALL.length ? ALL[index] : NONE;
    }

    /** The tuple with these parts. */
    @Nonnull
    public static RotationTuple of(@Nonnull Rotation yaw, @Nonnull Rotation pitch, @Nonnull Rotation roll) {
        return ALL[yaw.ordinal() + 4 * pitch.ordinal() + 16 * roll.ordinal()];
    }

    /** The stored rotation index. */
    public int index() {
        return index;
    }

    @Nonnull
    public Rotation yaw() {
        return Rotation.NORMAL[index & 3];
    }

    @Nonnull
    public Rotation pitch() {
        return Rotation.NORMAL[(index >> 2) & 3];
    }

    @Nonnull
    public Rotation roll() {
        return Rotation.NORMAL[(index >> 4) & 3];
    }

    @Override
    public String toString() {
        return "RotationTuple[" + yaw() + "," + pitch() + "," + roll() + "]";
    }
}
