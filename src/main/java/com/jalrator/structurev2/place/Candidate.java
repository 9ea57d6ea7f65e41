/*
 * Describes one proposed structure placement: the chosen rule and prefab, rotation, anchor
 * coordinates, biome and bounding box.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.rules.StructureRule;

import javax.annotation.Nonnull;

/**
 * Placement candidate: rule, prefab pattern and key, rotation, anchor
 * position, biome name and bounding box.
 */
public record Candidate(
        @Nonnull StructureRule rule,
        @Nonnull PrefabPatternGenerator pattern,
        @Nonnull String prefabKey,
        @Nonnull PrefabRotation rotation,
        int x,
        int y,
        int z,
        @Nonnull String biomeName,
        @Nonnull BlockBox bounds
) {
    /**
     * Compares only the anchor coordinates and ignores prefab, rotation and bounds, so two
     * different prefabs at one point still count as the same point.
     */
    public boolean samePoint(@Nonnull Candidate o) {
        return x == o.x && y == o.y && z == o.z;
    }
}
