/*
 * Runs on each entity-store tick, which the host calls on the store's world thread. It resolves
 * the store's world, lets WorldDataService write that world's sidecar once its debounce has passed,
 * and drains the dev-mode log buffer into owner chat. Dev mode throttles itself, so calling it
 * from every world's tick is harmless. A failure is logged and the next tick tries again.
 */
package com.jalrator.structurev2.core;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.debug.DevMode;

import javax.annotation.Nonnull;

/**
 * Per-tick housekeeping of the core: debounced ledger saves and the dev-mode chat mirror.
 */
public final class CoreTickSystem extends TickingSystem<EntityStore> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final WorldDataService worldData;
    private final DevMode devMode;

    public CoreTickSystem(@Nonnull WorldDataService worldData, @Nonnull DevMode devMode) {
        this.worldData = worldData;
        this.devMode = devMode;
    }

    @Override
    public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        // A store without a world has no sidecar; dev mode still drains.
        if (world != null) {
            try {
                worldData.tick(world);
            } catch (RuntimeException e) {
                LOGGER.atWarning().withCause(e)
                        .log("[StructureV2] World data tick failed in %s", world.getName());
            }
        }
        try {
            devMode.drain();
        } catch (RuntimeException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Dev mode drain failed");
        }
    }
}
