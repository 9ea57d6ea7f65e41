/*
 * Stand-in for the Hytale protocol's EditorBlocksChange: a set of block, fluid and entity changes
 * for a client-side editor view (what BlockSelection.toPacket() fills). Each change is a small
 * record; the packet is printed as counts.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import javax.annotation.Nullable;

/** Block, fluid and entity changes for an editor view. */
public class EditorBlocksChange {

    /** One block: position, block id and rotation index. */
    public record BlockChange(int x, int y, int z, int block, int rotation) {
    }

    /** One fluid: position, fluid id and level. */
    public record FluidChange(int x, int y, int z, int fluid, int level) {
    }

    /** One entity: position and the model (or other) id it shows. */
    public record EntityChange(double x, double y, double z, @Nullable String model) {
    }

    @Nullable
    public BlockChange[] blocksChange;
    @Nullable
    public FluidChange[] fluidsChange;
    @Nullable
    public EntityChange[] entityChanges;

    @Override
    public String toString() {
        return "blocks=" + count(blocksChange) + " fluids=" + count(fluidsChange)
                + " entities=" + count(entityChanges);
    }

    static int count(@Nullable Object[] a) {
        return a == null ? 0 : a.length;
    }
}
