/*
 * Stand-in for the Hytale server's ItemContainer: a fixed number of item slots (a hotbar, a
 * chest's contents). Stacks of one item id fill up to 100 per slot here.
 */
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A fixed number of item slots. */
public class ItemContainer {

    private static final int MAX_STACK = 100;

    private final ItemStack[] slots;

    /** A container with {@code capacity} empty slots. */
    public ItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    /** The number of slots. */
    public short getCapacity() {
        return (short) slots.length;
    }

    /** The stack in {@code slot}, or null when it is empty or out of range. */
    @Nullable
    public synchronized ItemStack getItemStack(short slot) {
        return slot < 0 || slot >= slots.length ? null : slots[slot];
    }

    /** Puts {@code stack} in {@code slot} (null empties it). */
    public synchronized void setItemStackForSlot(short slot, @Nullable ItemStack stack) {
        if (slot >= 0 && slot < slots.length) {
            slots[slot] = stack == null || stack.isEmpty() ? null : stack;
        }
    }

    /** Adds {@code stack}: first onto stacks of the same item, then into empty slots. */
    @Nonnull
    public synchronized ItemStackTransaction addItemStack(@Nonnull ItemStack stack) {
        int left = stack.getQuantity();
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack s = slots[i];
            if (s != null && s.getItemId().equals(stack.getItemId()) && s.getQuantity() < MAX_STACK) {
                int n = Math.min(left, MAX_STACK - s.getQuantity());
                slots[i] = new ItemStack(s.getItemId(), s.getQuantity() + n);
                left -= n;
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] == null) {
                int n = Math.min(left, MAX_STACK);
                slots[i] = new ItemStack(stack.getItemId(), n);
                left -= n;
            }
        }
        return new ItemStackTransaction(left > 0 ? new ItemStack(stack.getItemId(), left) : null);
    }
}
