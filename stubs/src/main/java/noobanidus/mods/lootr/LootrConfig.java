/*
 * Stand-in for Lootr's config: a container may become a loot chest when it has a droplist to
 * fill each player's copy from and is not already a loot chest.
 */
package noobanidus.mods.lootr;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import noobanidus.mods.lootr.block.ItemLootContainerBlock;

import javax.annotation.Nonnull;

/** Lootr's settings. */
public final class LootrConfig {

    /** Whether {@code container} in a block of {@code type} may be turned into a loot chest. */
    public boolean canBeConverted(@Nonnull BlockType type, @Nonnull ItemContainerBlock container) {
        return container.getDroplist() != null && !(container instanceof ItemLootContainerBlock);
    }
}
