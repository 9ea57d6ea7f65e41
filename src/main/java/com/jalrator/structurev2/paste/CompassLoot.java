/*
 * Deterministic compass loot for containers. rolls hashes a container's position with a salted
 * seed and compares the result against CHANCE. add puts one compass into the block's item
 * container and reports whether it fully fit. The two are separate calls, so the caller runs add
 * only after a passing roll.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.jalrator.structurev2.api.blocks.WorldBlocks;

import javax.annotation.Nonnull;

/**
 * {@code Sv2_Structure_Compass} loot: a deterministic per-container chance
 * roll, after which one compass is added to the container.
 */
final class CompassLoot {

    /** 12.5% per container. */
    static final double CHANCE = 0.125;
    /** Tags the roll so it doesn't repeat other position-hash rolls. */
    private static final long SEED_MIX = 6031957L;

    private CompassLoot() {
        // Static namespace only.
    }

    /**
     * The same position and seed always give the same result; adding SEED_MIX to the seed keeps
     * this roll apart from other hashes of the same position and seed.
     */
    static boolean rolls(int x, int y, int z, long seed) {
        return HashUtil.random(x, y, z, seed + SEED_MIX) < CHANCE;
    }

    /**
     * Adds one compass to the container at {@code (x, y, z)}, best-effort --
     * returns {@code false} when the block entity didn't resolve, it has no
     * item container, or the compass did not fully fit. Returns whether
     * the compass was added.
     */
    static boolean add(@Nonnull World world, int x, int y, int z) {
        Ref<ChunkStore> ref = WorldBlocks.blockEntityRefAt(world, x, y, z);
        // A missing or stale block entity ends the attempt without a log line.
        if (ref == null || !ref.isValid()) {
            return false;
        }
        ItemContainerBlock chest =
                ref.getStore().getComponent(ref, ItemContainerBlock.getComponentType());
        if (chest == null || chest.getItemContainer() == null) {
            return false;
        }
        ItemStackTransaction tx = chest.getItemContainer().addItemStack(
                new ItemStack(ITEM_ID, 1));
        // Success only when nothing is left over; a null remainder and an empty remainder both
        // count as fully added.
        boolean ok = tx.getRemainder() == null || tx.getRemainder().isEmpty();
        // Both outcomes are logged at FINE with the world name and position.
        LOGGER.atFine().log("[StructureV2] Structure Compass %s chest at %s %s %s %s",
                ok ? "put into" : "did not fit the",
                world.getName(), x, y, z);
        return ok;
    }

    static final String ITEM_ID = "Sv2_Structure_Compass";
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
}
