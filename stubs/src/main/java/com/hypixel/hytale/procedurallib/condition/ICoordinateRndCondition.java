/*
 * Stand-in for the Hytale procedural library's ICoordinateRndCondition: a yes/no test on a world
 * position that may draw from a Random (e.g. a height condition).
 */
package com.hypixel.hytale.procedurallib.condition;

import java.util.Random;

import javax.annotation.Nonnull;

/** A test on position (x, y, z) for a world seed. */
@FunctionalInterface
public interface ICoordinateRndCondition {

    boolean eval(int seed, int x, int z, int y, @Nonnull Random random);
}
