/*
 * Stand-in for the Hytale server's BlockRotationUtil: turns a block rotation around an axis and
 * keeps only what the block type's VariantRotation allows.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.VariantRotation;

import javax.annotation.Nonnull;

/** Block rotation arithmetic. */
public final class BlockRotationUtil {
    private BlockRotationUtil() {
    }

    /**
     * {@code current} turned by {@code by} around {@code axis} (Y turns the yaw, X the pitch, Z the
     * roll), reduced to the variant's allowed rotations: None gives NONE, NESW keeps the yaw only.
     */
    @Nonnull
    public static RotationTuple getRotated(@Nonnull RotationTuple current, @Nonnull Axis axis,
                                           @Nonnull Rotation by, @Nonnull VariantRotation variant) {
        Rotation yaw = current.yaw();
        Rotation pitch = current.pitch();
        Rotation roll = current.roll();
        switch (axis) {
            case Y -> yaw = yaw.add(by);
            case X -> pitch = pitch.add(by);
            case Z -> roll = roll.add(by);
        }
        return switch (variant) {
            case None -> RotationTuple.NONE;
            case NESW -> RotationTuple.of(yaw, Rotation.None, Rotation.None);
            case All -> RotationTuple.of(yaw, pitch, roll);
        };
    }
}
