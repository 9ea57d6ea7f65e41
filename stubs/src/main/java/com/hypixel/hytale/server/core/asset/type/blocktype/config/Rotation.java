/*
 * Stand-in for the Hytale server's block Rotation: a quarter-turn step around one axis.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** A quarter-turn rotation step. */
public enum Rotation {
    None,
    Ninety,
    OneEighty,
    TwoSeventy;

    /** The four rotations in order (0, 90, 180, 270 degrees). */
    public static final Rotation[] NORMAL = values();

    /** This rotation followed by {@code other}. */
    public Rotation add(Rotation other) {
        return NORMAL[(ordinal() + other.ordinal()) & 3];
    }
}
