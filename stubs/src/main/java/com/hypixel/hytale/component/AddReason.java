/*
 * Stand-in for the Hytale server's AddReason: why entities are added to a Store.
 */
package com.hypixel.hytale.component;

/** Why an entity is added to a store. */
public enum AddReason {
    SPAWN,
    LOAD
}
