/*
 * Stand-in for the Hytale server's ItemStack: an immutable item id with a quantity. withState
 * swaps the id for the item's state variant (Item assets of HostAssets know the states).
 */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Some amount of one item. */
public final class ItemStack {

    private final String itemId;
    private final int quantity;

    public ItemStack(@Nonnull String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    @Nonnull
    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    /** Whether the stack holds nothing. */
    public boolean isEmpty() {
        return quantity <= 0 || "Empty".equals(itemId);
    }

    /**
     * The same quantity of the variant of this item in state {@code state}; this stack itself when
     * the item has no such state.
     */
    @Nonnull
    public ItemStack withState(@Nonnull String state) {
        Item item = Item.getAssetMap().getAsset(itemId);
        if (item == null) {
            return this;
        }
        Item base = item.getBaseId() == null ? item : Item.getAssetMap().getAsset(item.getBaseId());
        String id = base == null ? null : base.getItemIdForState(state);
        return id == null ? this : new ItemStack(id, quantity);
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity;
    }
}
