/*
 * Stand-in for the Hytale server's HashUtil: deterministic integer hashing (a splitmix64-style
 * mixer) for seeds and per-position rolls. Same inputs give the same output in every run.
 */
package com.hypixel.hytale.math.util;

/** Deterministic hashing of coordinates and seeds. */
public final class HashUtil {
    private HashUtil() {
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static long step(long h, long v) {
        return mix(h + v * 0x9E3779B97F4A7C15L + 0x632BE59BD9B4E019L);
    }

    /** Hash of two values. */
    public static long hash(long a, long b) {
        return step(step(0x5DEECE66DL, a), b);
    }

    /** Hash of three values. */
    public static long hash(long a, long b, long c) {
        return step(hash(a, b), c);
    }

    /** Hash of four values. */
    public static long hash(long a, long b, long c, long d) {
        return step(hash(a, b, c), d);
    }

    /** A second, independent hash of a position and seed. */
    public static long rehash(long x, long y, long z, long seed) {
        return mix(hash(seed, x, y, z) ^ 0xD6E8FEB86659FD93L);
    }

    /** A deterministic number in [0, 1) for a position and seed. */
    public static double random(long x, long y, long z, long seed) {
        return (hash(x, y, z, seed) >>> 11) * 0x1.0p-53;
    }
}
