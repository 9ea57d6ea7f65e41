/*
 * Stand-in for the Hytale procedural library's ICoordinateCondition: a yes/no test on a world
 * column (e.g. a noise mask).
 */
package com.hypixel.hytale.procedurallib.condition;

/** A test on column (x, z) for a world seed. */
@FunctionalInterface
public interface ICoordinateCondition {

    boolean eval(int seed, int x, int z);
}
