/*
 * Runs UI work on a world's own thread and drops it if the player has left the page that queued
 * it. post queues the work at once, and postAfter queues it through the plugin's task registry
 * after a delay. Both check isCurrentPage when the task runs, not when it is queued. A missing
 * world, or one that refuses tasks, turns the call into a silent no-op.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.StructureV2Plugin;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WorldThread {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private WorldThread() {}

    public static void post(@Nonnull CustomUIPage page,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull Store<EntityStore> store,
                            @Nonnull Runnable task) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        execute(world, () -> {
            // The page check runs on the world thread at execution time, so a page closed or
            // replaced between queueing and running never sees the task.
            if (isCurrentPage(page, ref, store)) task.run();
        });
    }

    public static void postAfter(@Nonnull CustomUIPage page,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull Store<EntityStore> store,
                                 long delayMillis,
                                 @Nonnull Runnable task) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        StructureV2Plugin.get().getTaskRegistry().schedule(() -> {
            if (isCurrentPage(page, ref, store)) task.run();
        }, delayMillis, TimeUnit.MILLISECONDS, world);
    }

    public static boolean isCurrentPage(@Nonnull CustomUIPage page,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull Store<EntityStore> store) {
        if (!ref.isValid()) return false;
        Player player = store.getComponent(ref, Player.getComponentType());
        // Pages are compared by identity. A fresh instance of the same page class counts as a
        // different page, so tasks queued by a closed instance are dropped.
        return player != null && player.getPageManager().getCustomPage() == page;
    }

    public static boolean inWorldThread(@Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        // Returns false when no world is attached to the store, as well as when the current thread
        // is not that world's thread.
        return world != null && world.isInThread();
    }

    public static boolean execute(@Nullable World world, @Nonnull Runnable task) {
        if (world == null) return false;
        try {
            world.execute(task);
            return true;
        } catch (SkipSentryException ex) {
            LOGGER.atFine().withCause(ex).log(
                    "[StructureV2] World %s is not accepting tasks",
                    world.getName());
            return false;
        }
    }
}
