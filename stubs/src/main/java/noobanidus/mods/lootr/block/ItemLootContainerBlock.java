/*
 * Stand-in for Lootr's loot container component: a container filled per player from its droplist,
 * remembering the block it replaced (originalBlock). In block component documents it is the key
 * "LootContainer": the ItemContainer fields plus "OriginalBlock".
 */
package noobanidus.mods.lootr.block;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;

/** A per-player loot container. */
public final class ItemLootContainerBlock extends ItemContainerBlock {

    private static final ComponentType<ChunkStore, ItemLootContainerBlock> TYPE =
            ChunkStore.REGISTRY.registerSerializable("LootContainer", ItemLootContainerBlock.class,
                    ItemLootContainerBlock::new, ItemLootContainerBlock::encode, ItemLootContainerBlock::decode);

    @Nullable
    private String originalBlock;

    public ItemLootContainerBlock() {
    }

    private ItemLootContainerBlock(@Nullable String originalBlock, @Nonnull ItemContainerBlock from) {
        super(from);
        this.originalBlock = originalBlock;
    }

    @Nonnull
    public static ComponentType<ChunkStore, ItemLootContainerBlock> getLootComponentType() {
        return TYPE;
    }

    /** A loot container copied from {@code container}, replacing block {@code originalBlock}. */
    @Nonnull
    public static ItemLootContainerBlock fromItemContainerBlock(@Nonnull String originalBlock,
                                                                @Nonnull ItemContainerBlock container) {
        return new ItemLootContainerBlock(originalBlock, container);
    }

    @Override
    public ItemLootContainerBlock clone() {
        return new ItemLootContainerBlock(originalBlock, this);
    }

    @Nonnull
    private static BsonDocument encode(@Nonnull ItemLootContainerBlock c) {
        BsonDocument doc = ItemContainerBlock.toBson(c);
        if (c.originalBlock != null) {
            doc.put("OriginalBlock", new BsonString(c.originalBlock));
        }
        return doc;
    }

    @Nonnull
    private static ItemLootContainerBlock decode(@Nonnull BsonDocument doc) {
        BsonString original = doc.isString("OriginalBlock") ? doc.getString("OriginalBlock") : null;
        return new ItemLootContainerBlock(original == null ? null : original.getValue(), ItemContainerBlock.fromBson(doc));
    }
}
