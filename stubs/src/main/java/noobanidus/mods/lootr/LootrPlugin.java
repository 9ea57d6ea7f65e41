/*
 * Stand-in for the Lootr mod (found by StructureV2 as plugin Lootr:Lootr): its loot container
 * component type and its config, which says which containers may become per-player loot chests.
 * Its asset pack (stubs/mods/Lootr) adds the loot chest block.
 */
package noobanidus.mods.lootr;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import noobanidus.mods.lootr.block.ItemLootContainerBlock;

import javax.annotation.Nonnull;

/** The Lootr plugin. */
public final class LootrPlugin extends JavaPlugin {

    private final LootrConfig config = new LootrConfig();

    public LootrPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /** The component type of loot containers. */
    @Nonnull
    public ComponentType<ChunkStore, ItemLootContainerBlock> getLootContainerType() {
        return ItemLootContainerBlock.getLootComponentType();
    }

    @Nonnull
    public LootrConfig getConfig() {
        return config;
    }
}
