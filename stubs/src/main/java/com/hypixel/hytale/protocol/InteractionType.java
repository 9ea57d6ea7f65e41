/*
 * Stand-in for the Hytale protocol's InteractionType: which input started an interaction. The
 * names match the keys of an item asset's "Interactions" object.
 */
package com.hypixel.hytale.protocol;

/** The input that started an interaction. */
public enum InteractionType {
    Primary,
    Secondary,
    Use
}
