/*
 * Stand-in for the Hytale server's PrefabLoadException: the unchecked error PrefabStore throws when
 * a prefab file is missing or cannot be read.
 */
package com.hypixel.hytale.server.core.prefab;

/** A prefab could not be loaded. */
public class PrefabLoadException extends RuntimeException {

    public PrefabLoadException(String message) {
        super(message);
    }

    public PrefabLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
