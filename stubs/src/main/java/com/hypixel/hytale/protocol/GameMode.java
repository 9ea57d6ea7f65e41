/*
 * Stand-in for the Hytale protocol's GameMode enum.
 */
package com.hypixel.hytale.protocol;

/** A player's or world's game mode. */
public enum GameMode {
    Adventure,
    Creative
}
