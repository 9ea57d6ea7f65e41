/*
 * Stand-in for the Hytale server's Constants: here only SINGLEPLAYER, false unless the system
 * property hytale.singleplayer is true (a dedicated server).
 */
package com.hypixel.hytale.server.core;

/** Server-wide constants. */
public final class Constants {

    /** Whether this is a single-player (integrated) server. */
    public static final boolean SINGLEPLAYER = Boolean.getBoolean("hytale.singleplayer");

    private Constants() {
    }
}
