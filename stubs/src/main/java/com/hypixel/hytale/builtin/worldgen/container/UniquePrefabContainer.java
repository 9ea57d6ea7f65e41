/*
 * Stand-in for the Hytale world generator's UniquePrefabContainer: the one-of-a-kind prefabs a
 * world generator places (each at one position, with bounds and an exclusion radius). Only its entry
 * type is used here; the stand-in's flat generator has no unique prefabs.
 */
package com.hypixel.hytale.builtin.worldgen.container;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/** The unique prefabs of a world generator. */
public class UniquePrefabContainer {

    /** One unique prefab: where it stands, its block bounds and the radius others keep away from. */
    public static class UniquePrefabEntry {
        private final Vector3i position;
        private final double exclusionRadiusSquared;
        private final int lowX;
        private final int lowY;
        private final int lowZ;
        private final int highX;
        private final int highY;
        private final int highZ;

        public UniquePrefabEntry(@Nonnull Vector3i position, double exclusionRadiusSquared, int lowX, int lowY,
                                 int lowZ, int highX, int highY, int highZ) {
            this.position = new Vector3i(position);
            this.exclusionRadiusSquared = exclusionRadiusSquared;
            this.lowX = lowX;
            this.lowY = lowY;
            this.lowZ = lowZ;
            this.highX = highX;
            this.highY = highY;
            this.highZ = highZ;
        }

        @Nonnull
        public Vector3i getPosition() {
            return position;
        }

        public double getExclusionRadiusSquared() {
            return exclusionRadiusSquared;
        }

        public int getLowBoundX() {
            return lowX;
        }

        public int getLowBoundY() {
            return lowY;
        }

        public int getLowBoundZ() {
            return lowZ;
        }

        public int getHighBoundX() {
            return highX;
        }

        public int getHighBoundY() {
            return highY;
        }

        public int getHighBoundZ() {
            return highZ;
        }
    }

    private UniquePrefabContainer() {
    }
}
