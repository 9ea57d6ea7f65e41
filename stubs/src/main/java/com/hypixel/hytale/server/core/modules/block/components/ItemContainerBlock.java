/*
 * Stand-in for the Hytale server's ItemContainerBlock: the block entity component of a container
 * block (chest and the like): an item container and an optional droplist id (the loot table a
 * container is meant to be filled from; this stand-in never rolls it). In block component documents
 * it is the key "ItemContainer": {"Capacity": 18, "Droplist": "id", "Items": [{"Id": "item",
 * "Quantity": 1}, ...]}. Not final: other mods' stand-ins may extend it.
 */
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/** A container block's items. */
public class ItemContainerBlock implements Component<ChunkStore> {
    /** Host side: capacity when a document gives none. */
    public static final short DEFAULT_CAPACITY = 18;

    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE =
            ChunkStore.REGISTRY.registerSerializable("ItemContainer", ItemContainerBlock.class, ItemContainerBlock::new,
                    ItemContainerBlock::toBson, ItemContainerBlock::fromBson);

    private ItemContainer itemContainer;
    @Nullable
    private String droplist;

    /** An empty container of the default capacity. */
    public ItemContainerBlock() {
        this(DEFAULT_CAPACITY, null);
    }

    /** An empty container. */
    public ItemContainerBlock(short capacity, @Nullable String droplist) {
        this.itemContainer = new ItemContainer(capacity);
        this.droplist = droplist;
    }

    /** A copy of {@code other}: same droplist, same items in a new container. */
    public ItemContainerBlock(@Nonnull ItemContainerBlock other) {
        ItemContainer from = other.getItemContainer();
        this.itemContainer = new ItemContainer(from.getCapacity());
        for (short i = 0; i < from.getCapacity(); i++) {
            itemContainer.setItemStackForSlot(i, from.getItemStack(i));
        }
        this.droplist = other.getDroplist();
    }

    @Nonnull
    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public ItemContainer getItemContainer() {
        return itemContainer;
    }

    /** The droplist id, or null when the container has none. */
    @Nullable
    public String getDroplist() {
        return droplist;
    }

    /** A copy (see the copy constructor). */
    public ItemContainerBlock clone() {
        return new ItemContainerBlock(this);
    }

    /** Host side: the document form. */
    @Nonnull
    public static BsonDocument toBson(@Nonnull ItemContainerBlock c) {
        BsonDocument doc = new BsonDocument();
        ItemContainer items = c.getItemContainer();
        doc.put("Capacity", new BsonInt32(items.getCapacity()));
        if (c.getDroplist() != null) {
            doc.put("Droplist", new BsonString(c.getDroplist()));
        }
        BsonArray arr = new BsonArray();
        for (short i = 0; i < items.getCapacity(); i++) {
            ItemStack s = items.getItemStack(i);
            if (s != null && !s.isEmpty()) {
                BsonDocument e = new BsonDocument();
                e.put("Slot", new BsonInt32(i));
                e.put("Id", new BsonString(s.getItemId()));
                e.put("Quantity", new BsonInt32(s.getQuantity()));
                arr.add(e);
            }
        }
        doc.put("Items", arr);
        return doc;
    }

    /** Host side: reads the document form. */
    @Nonnull
    public static ItemContainerBlock fromBson(@Nonnull BsonDocument doc) {
        BsonValue cap = doc.get("Capacity");
        BsonValue drop = doc.get("Droplist");
        ItemContainerBlock c = new ItemContainerBlock(
                cap != null && cap.isNumber() ? (short) cap.asNumber().intValue() : DEFAULT_CAPACITY,
                drop != null && drop.isString() ? drop.asString().getValue() : null);
        BsonValue items = doc.get("Items");
        if (items != null && items.isArray()) {
            short next = 0;
            for (BsonValue v : items.asArray()) {
                if (!v.isDocument()) {
                    continue;
                }
                BsonDocument e = v.asDocument();
                BsonValue id = e.get("Id");
                if (id == null || !id.isString()) {
                    continue;
                }
                BsonValue q = e.get("Quantity");
                BsonValue slot = e.get("Slot");
                short at = slot != null && slot.isNumber() ? (short) slot.asNumber().intValue() : next;
                c.itemContainer.setItemStackForSlot(at, new ItemStack(id.asString().getValue(),
                        q != null && q.isNumber() ? q.asNumber().intValue() : 1));
                next = (short) (at + 1);
            }
        }
        return c;
    }
}
