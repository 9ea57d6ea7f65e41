/*
 * Stand-in for the Hytale server's PrefabEditSessionManager (builder tools). Only its default
 * biome tint for prefab previews is used here.
 */
package com.hypixel.hytale.builtin.buildertools.prefabeditor;

import com.hypixel.hytale.protocol.Color;

/** Prefab editing sessions (only the preview tint). */
public final class PrefabEditSessionManager {

    /** The grass tint used when no biome tint is known: #5b9e28. */
    public static final Color DEFAULT_TINT = new Color((byte) 0x5b, (byte) 0x9e, (byte) 0x28);

    private PrefabEditSessionManager() {
    }
}
