/*
 * Stand-in for the Hytale server's InventoryComponent: the inventory parts of an entity, each a
 * component of its own. Here only the hotbar: nine slots and the active slot.
 */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** The inventory parts of an entity. */
public final class InventoryComponent {

    private InventoryComponent() {}

    /** The hotbar: nine item slots, one of them active (held). */
    public static final class Hotbar implements Component<EntityStore> {

        private static final ComponentType<EntityStore, Hotbar> TYPE = new ComponentType<>(Hotbar.class);

        private final ItemContainer inventory = new ItemContainer((short) 9);
        private byte activeSlot;

        @Nonnull
        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }

        /** The held slot, or -1 for none. */
        public byte getActiveSlot() {
            return activeSlot;
        }

        /** The hotbar's slots. */
        @Nonnull
        public ItemContainer getInventory() {
            return inventory;
        }

        @Nonnull
        @Override
        public Hotbar clone() {
            Hotbar copy = new Hotbar();
            copy.activeSlot = activeSlot;
            for (short i = 0; i < inventory.getCapacity(); i++) {
                copy.inventory.setItemStackForSlot(i, inventory.getItemStack(i));
            }
            return copy;
        }
    }
}
