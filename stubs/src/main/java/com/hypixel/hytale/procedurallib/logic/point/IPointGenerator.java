/*
 * Stand-in for the Hytale procedural library's IPointGenerator: yields the points of a
 * deterministic 2D point set (here a jittered grid) that fall inside a rectangle.
 */
package com.hypixel.hytale.procedurallib.logic.point;

import javax.annotation.Nonnull;

/** A deterministic 2D point set. */
public interface IPointGenerator {

    /** Receives one point. */
    @FunctionalInterface
    interface PointConsumer {
        void accept(double x, double z);
    }

    /**
     * Calls {@code consumer} once for every point with minX &lt;= x &lt;= maxX and minZ &lt;= z &lt;= maxZ,
     * in a fixed order; the same seed always gives the same points.
     */
    void collect(int seed, double minX, double minZ, double maxX, double maxZ, @Nonnull PointConsumer consumer);
}
