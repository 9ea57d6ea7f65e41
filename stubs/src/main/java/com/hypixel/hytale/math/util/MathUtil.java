/*
 * Stand-in for the Hytale server's MathUtil: only the floor the plugin calls.
 */
package com.hypixel.hytale.math.util;

/** Small math helpers. */
public final class MathUtil {
    private MathUtil() {
    }

    /** The largest int not greater than {@code value} (so -0.5 gives -1). */
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
