/*
 * Stand-in for the Hytale world generator's PrefabPatternGenerator: the built form of a prefab
 * pattern, i.e. where a prefab may go (grid points, map and height conditions), how it is placed
 * (rotations, displacement, height fitting) and how it competes (category, exclusion radius, size).
 * Built by PrefabPatternAsset.build; immutable.
 */
package com.hypixel.hytale.builtin.worldgen.prefab;

import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import javax.annotation.Nullable;

/** A built prefab pattern. */
public class PrefabPatternGenerator {

    private final IPointGenerator gridGenerator;
    private final ICoordinateCondition mapCondition;
    private final ICoordinateRndCondition heightCondition;
    private final int displacement;
    private final PrefabRotation[] rotations;
    private final PrefabCategory category;
    private final int exclusionRadius;
    private final int maxSize;
    private final boolean fitHeightmap;
    private final boolean deepSearch;
    private final IHeightThresholdInterpreter heightThresholdInterpreter;

    /** Host side: a pattern with these parts. */
    public PrefabPatternGenerator(@Nullable IPointGenerator gridGenerator, @Nullable ICoordinateCondition mapCondition,
                                  @Nullable ICoordinateRndCondition heightCondition, int displacement,
                                  @Nullable PrefabRotation[] rotations, @Nullable PrefabCategory category,
                                  int exclusionRadius, int maxSize, boolean fitHeightmap, boolean deepSearch,
                                  @Nullable IHeightThresholdInterpreter heightThresholdInterpreter) {
        this.gridGenerator = gridGenerator;
        this.mapCondition = mapCondition;
        this.heightCondition = heightCondition;
        this.displacement = displacement;
        this.rotations = rotations == null ? null : rotations.clone();
        this.category = category;
        this.exclusionRadius = exclusionRadius;
        this.maxSize = maxSize;
        this.fitHeightmap = fitHeightmap;
        this.deepSearch = deepSearch;
        this.heightThresholdInterpreter = heightThresholdInterpreter;
    }

    /** The candidate points. */
    @Nullable
    public IPointGenerator getGridGenerator() {
        return gridGenerator;
    }

    /** Column test a point must pass; null when the pattern has none. */
    @Nullable
    public ICoordinateCondition getMapCondition() {
        return mapCondition;
    }

    /** Test on the resolved position; null when the pattern has none. */
    @Nullable
    public ICoordinateRndCondition getHeightCondition() {
        return heightCondition;
    }

    /** Vertical offset added to the surface height at (x, z). */
    public int getDisplacement(int seed, int x, int z) {
        return displacement;
    }

    /** Allowed rotations; null when any rotation is allowed. */
    @Nullable
    public PrefabRotation[] getRotations() {
        return rotations == null ? null : rotations.clone();
    }

    @Nullable
    public PrefabCategory getCategory() {
        return category;
    }

    /** Radius around a unique prefab inside which this pattern places nothing. */
    public int getExclusionRadius() {
        return exclusionRadius;
    }

    /** Largest horizontal size a prefab of this pattern is expected to have. */
    public int getMaxSize() {
        return maxSize;
    }

    /** Whether each column of the prefab is moved to the terrain height. */
    public boolean isFitHeightmap() {
        return fitHeightmap;
    }

    /** Whether the height is searched between thresholds instead of taken from the surface. */
    public boolean isDeepSearch() {
        return deepSearch;
    }

    /** Thresholds for a deep search; null when none. */
    @Nullable
    public IHeightThresholdInterpreter getHeightThresholdInterpreter() {
        return heightThresholdInterpreter;
    }
}
