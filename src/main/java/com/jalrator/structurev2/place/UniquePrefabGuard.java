/*
 * Tests a candidate placement against the world's unique fixed prefabs in two ways: a horizontal
 * radius around each unique's position, and an intersection between boxes padded on every side.
 * Both are stateless and take the unique entries as an array, which may be null or empty; null
 * entries are skipped.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.container.UniquePrefabContainer;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.jalrator.structurev2.api.BlockBox;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/** Nearby/intersecting unique fixed-prefab checks. */
public final class UniquePrefabGuard {
    /**
     * Added on all three axes, including Y, to each unique's bounds before the intersection test.
     */
    public static final int BOUNDS_PAD = 16;
    /** Smallest exclusion radius applied around a unique's world point. */
    public static final int MIN_POINT_RADIUS = 128;

    private UniquePrefabGuard() {
    }

    /**
     * Horizontal distance check against each unique's world point, using the largest of
     * the pattern exclusion radius, the unique's {@code getExclusionRadiusSquared()} and
     * {@link #MIN_POINT_RADIUS}.
     */
    public static boolean isWithinExclusionRange(
            int x,
            int z,
            @Nonnull PrefabPatternGenerator pattern,
            @Nullable UniquePrefabContainer.UniquePrefabEntry[] uniques
    ) {
        if (uniques == null || uniques.length == 0) {
            return false;
        }
        // A negative pattern radius is treated as 0.
        int patternRadius = Math.max(0, pattern.getExclusionRadius());
        for (UniquePrefabContainer.UniquePrefabEntry unique : uniques) {
            // Entries without a position cannot be measured and are ignored.
            if (unique == null || unique.getPosition() == null) {
                continue;
            }
            Vector3i pos = unique.getPosition();
            // The squared radius is turned back into a whole block radius by rounding up. For
            // example, 1000 gives sqrt ≈ 31.6, which becomes 32; combined with MIN_POINT_RADIUS
            // the effective radius is then 128.
            int uniqueRadius = (int) Math.ceil(Math.sqrt(Math.max(0.0, unique.getExclusionRadiusSquared())));
            int radius = Math.max(MIN_POINT_RADIUS, Math.max(patternRadius, uniqueRadius));
            // Working in long keeps the squared distance from overflowing for far-apart
            // coordinates; the Y coordinate is ignored.
            long dx = (long) x - pos.x;
            long dz = (long) z - pos.z;
            if (dx * dx + dz * dz <= (long) radius * radius) {
                return true;
            }
        }
        return false;
    }

    /** Whether the box intersects any unique's bounds padded by {@link #BOUNDS_PAD}. */
    public static boolean intersects(
            @Nonnull BlockBox bounds,
            @Nullable UniquePrefabContainer.UniquePrefabEntry[] uniques
    ) {
        if (uniques == null || uniques.length == 0) {
            return false;
        }
        for (UniquePrefabContainer.UniquePrefabEntry unique : uniques) {
            if (unique == null) {
                continue;
            }
            // A fresh padded box is built for each entry, so the entries themselves are not
            // changed.
            BlockBox padded = new BlockBox(
                    unique.getLowBoundX() - BOUNDS_PAD,
                    unique.getLowBoundY() - BOUNDS_PAD,
                    unique.getLowBoundZ() - BOUNDS_PAD,
                    unique.getHighBoundX() + BOUNDS_PAD,
                    unique.getHighBoundY() + BOUNDS_PAD,
                    unique.getHighBoundZ() + BOUNDS_PAD);
            if (bounds.intersects(padded)) {
                return true;
            }
        }
        return false;
    }
}
