/*
 * Stand-in for the Hytale world generator's PrefabCategory: the named category of a prefab
 * pattern; a higher priority wins when patterns compete for a spot.
 */
package com.hypixel.hytale.builtin.worldgen.prefab;

import javax.annotation.Nonnull;

/**
 * A prefab category.
 *
 * @param name     the category name
 * @param priority higher wins
 */
public record PrefabCategory(@Nonnull String name, int priority) {
}
