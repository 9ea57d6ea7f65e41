/*
 * Runs on each entity-store tick. It resolves the store's world and posts one placement driver
 * tick onto that world's executor. A per-world tickQueued flag from PasteWorldState is set before
 * posting and cleared only after the posted task finishes or posting fails, so ticks never pile up
 * in the world's task queue.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.paste.PasteWorldState;
import com.jalrator.structurev2.paste.PasteWorlds;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Bridges placement onto every entity-store tick: runs the placement driver's tick on the world thread via {@link
 * World#execute(Runnable)}, skipping while a previous driver tick for that world is still queued.
 */
public final class PlacementTickSystem extends TickingSystem<EntityStore> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final PlacementDriver driver;
    private final PasteWorlds worlds;

    public PlacementTickSystem(@Nonnull PlacementDriver driver, @Nonnull PasteWorlds worlds) {
        this.driver = driver;
        this.worlds = worlds;
    }

    @Override
    public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        // Stores without a world return before any per-world state is looked up.
        if (world == null) {
            return;
        }
        // At most one driver tick is queued per world at a time.
        PasteWorldState state = worlds.get(world.getName());
        // The flag belongs to the world's PasteWorldState, so every store tick that resolves to
        // the same world name shares it.
        AtomicBoolean queued = state.tickQueued();
        if (!queued.compareAndSet(false, true)) {
            return;
        }
        try {
            world.execute(() -> {
                try {
                    driver.tick(world);
                } catch (RuntimeException failure) {
                    LOGGER.atWarning().withCause(failure)
                            .log("[StructureV2] Placement tick failed in %s", world.getName());
                } finally {
                    queued.set(false); // re-arm only once the world finished with it — the guard spans the executor queue
                }
            });
        } catch (SkipSentryException e) {
            // The task was never accepted, so the flag must be cleared here; otherwise every later
            // tick for this world would return at the compareAndSet.
            queued.set(false);
            LOGGER.atFine().withCause(e).log("[StructureV2] World %s not accepting tasks", world.getName());
        }
    }
}
