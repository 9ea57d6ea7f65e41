/*
 * Stand-in for the Hytale server's PrefabBufferCall: the per-walk state handed to every visitor
 * of IPrefabBuffer.forEach. It carries the Random that chance blocks draw from and the rotation the
 * walk applies. Callers may subclass it to carry their own state.
 */
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import java.util.Random;

import javax.annotation.Nonnull;

/** Random and rotation of one buffer walk. */
public class PrefabBufferCall {

    /** Source of randomness for the walk (chance blocks). */
    public Random random;
    /** Rotation applied to every visited coordinate. */
    public PrefabRotation rotation;

    public PrefabBufferCall(@Nonnull Random random, @Nonnull PrefabRotation rotation) {
        this.random = random;
        this.rotation = rotation;
    }
}
