/*
 * Stand-in for the Hytale server's VariantRotation: which rotations a block type allows. None
 * allows none, NESW allows yaw only, All allows yaw, pitch and roll. A block type JSON names it
 * under "VariantRotation".
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** The rotations a block type may take. */
public enum VariantRotation {
    None,
    NESW,
    All
}
