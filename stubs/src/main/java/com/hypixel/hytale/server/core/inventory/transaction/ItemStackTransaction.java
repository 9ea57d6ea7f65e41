/*
 * Stand-in for the Hytale server's ItemStackTransaction: the result of adding a stack to a
 * container, namely what did not fit.
 */
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

/** The outcome of adding an item stack to a container. */
public final class ItemStackTransaction {

    @Nullable
    private final ItemStack remainder;

    public ItemStackTransaction(@Nullable ItemStack remainder) {
        this.remainder = remainder;
    }

    /** What did not fit, or null when everything was added. */
    @Nullable
    public ItemStack getRemainder() {
        return remainder;
    }
}
