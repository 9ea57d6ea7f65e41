/*
 * Stand-in for the Hytale world generator's SeedStringResource: the resource object carried by a
 * SeedString while world generation assets are built. The stand-in needs nothing from it.
 */
package com.hypixel.hytale.builtin.worldgen;

/** Build-time resources of world generation (empty here). */
public class SeedStringResource {

    public SeedStringResource() {
    }
}
