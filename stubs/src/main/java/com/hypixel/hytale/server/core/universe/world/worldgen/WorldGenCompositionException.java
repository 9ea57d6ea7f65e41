/*
 * Stand-in for the Hytale server's WorldGenCompositionException: the checked error raised when a
 * world generation asset cannot be built (e.g. it names a noise that does not exist).
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** A world generation asset could not be composed. */
public class WorldGenCompositionException extends Exception {

    public WorldGenCompositionException(String message) {
        super(message);
    }

    public WorldGenCompositionException(String message, Throwable cause) {
        super(message, cause);
    }
}
