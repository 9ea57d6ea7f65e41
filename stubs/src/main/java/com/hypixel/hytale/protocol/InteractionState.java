/*
 * Stand-in for the Hytale protocol's InteractionState: where a running interaction stands. The
 * host starts an interaction NotFinished and stops running it once it is Finished.
 */
package com.hypixel.hytale.protocol;

/** State of a running interaction. */
public enum InteractionState {
    NotFinished,
    Finished
}
