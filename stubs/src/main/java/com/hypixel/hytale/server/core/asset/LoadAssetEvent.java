/*
 * Stand-in for the Hytale server's LoadAssetEvent: assets were (re)loaded from the asset packs.
 */
package com.hypixel.hytale.server.core.asset;

/** Assets were loaded. */
public class LoadAssetEvent {

    public LoadAssetEvent() {
    }
}
