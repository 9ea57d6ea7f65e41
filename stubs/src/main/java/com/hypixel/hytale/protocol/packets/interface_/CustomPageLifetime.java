/*
 * Stand-in for the Hytale protocol's CustomPageLifetime: how a custom page may be closed by the
 * player. The stand-in host records it and lets the page close itself either way.
 */
package com.hypixel.hytale.protocol.packets.interface_;

/** How a custom page may be closed. */
public enum CustomPageLifetime {
    CanDismissOrCloseThroughInteraction
}
