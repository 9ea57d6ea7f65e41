/*
 * Stand-in for the Hytale server's Axis: the three block axes, used to say around which axis a
 * block rotation turns.
 */
package com.hypixel.hytale.math;

/** A block axis. */
public enum Axis {
    X,
    Y,
    Z
}
