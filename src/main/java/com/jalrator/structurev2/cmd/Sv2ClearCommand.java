/*
 * Two-step wipe of a world's recorded structure spawns. The bare command arms a per-player entry
 * naming the current world and a deadline, and the confirm subcommand consumes that entry before
 * calling clearWorldSpawns. Both paths prune expired entries first, so only live arms are ever
 * acted on. The count shown when arming is read before the wipe and can differ from the number
 * actually removed.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.ui.AdminServices;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code /sv2 clear} — arm a guarded wipe of the sender's world's structure
 * spawns, then {@code /sv2 clear confirm} (within {@link #TTL_MS}) to execute.
 * Pending confirmations are per-player and expire; no other state is kept.
 */
final class Sv2ClearCommand extends AbstractPlayerCommand {

    /**
     * Arming window: an entry armed at t=1000 ms expires at 61000 ms and is still usable at
     * exactly 61000, since pruning needs now to be strictly greater.
     */
    private static final long TTL_MS = 60_000L;

    private record Pending(@Nonnull String worldName, long expiresAtMs) {}

    private final AdminServices services;
    /**
     * Keyed by player UUID, so arming again replaces the earlier entry and resets its deadline.
     */
    private final Map<java.util.UUID, Pending> pending = new ConcurrentHashMap<>();

    Sv2ClearCommand(@Nonnull AdminServices services) {
        super("clear", CommandText.desc("command.clear.desc"));
        requirePermission(CommandText.PERMISSION);
        this.services = services;
        addSubCommand(new ConfirmCommand());
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        prune();
        int count = services.spawns(world.getName()).size();
        // The world name is stored so that a confirm issued from another world can be rejected.
        pending.put(playerRef.getUuid(), new Pending(world.getName(), System.currentTimeMillis() + TTL_MS));
        context.sendMessage(CommandText.t("msg.clearWarn").param("count", count).param("world", world.getName()));
        context.sendMessage(CommandText.t("msg.clearConfirmHint"));
    }

    /** Removes the pending entry for {@code uuid}; returns it only if unexpired and for {@code worldName}. */
    @Nullable
    private Pending take(@Nonnull java.util.UUID uuid, @Nonnull String worldName) {
        prune();
        // The entry is removed even when its world differs, so a mismatched confirm discards the
        // arm and the player must run clear again.
        Pending p = pending.remove(uuid);
        return p != null && p.worldName().equals(worldName) ? p : null;
    }

    private void prune() {
        long now = System.currentTimeMillis();
        // Scans every entry, so stale arms of other players are dropped too, not just the
        // caller's.
        pending.values().removeIf(p -> now > p.expiresAtMs());
    }

    private final class ConfirmCommand extends AbstractPlayerCommand {
        ConfirmCommand() {
            super("confirm", CommandText.desc("command.clear.confirm.desc"));
            requirePermission(CommandText.PERMISSION);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Pending p = take(playerRef.getUuid(), world.getName());
            if (p == null) {
                context.sendMessage(CommandText.t("msg.clearNoPending"));
                return;
            }
            // Runs only after a matching, unexpired entry was consumed; the reported count comes
            // from the wipe itself.
            int removed = services.clearWorldSpawns(world.getName());
            context.sendMessage(CommandText.t("msg.cleared").param("count", removed).param("world", world.getName()));
        }
    }
}
