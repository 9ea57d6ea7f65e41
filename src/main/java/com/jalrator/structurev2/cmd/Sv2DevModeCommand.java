/*
 * Toggles dev mode for a player through two entry points that both call the static toggle. The
 * top-level command needs no permission node, so the owner check inside toggle is its only gate.
 * The sv2 subcommand requires the admin node and then the same owner check. Only owners reach
 * devMode().toggle; non-owners get the denied message and no state changes.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.debug.DevMode;
import com.jalrator.structurev2.ui.AdminServices;

import javax.annotation.Nonnull;

/**
 * The dev-mode toggle under two names. Top-level {@code /sv2devmode} is open to
 * any player, but refuses anyone not on the owner allowlist ({@link DevMode}),
 * printing the translated {@code msg.devmode.denied}. The subcommand
 * {@code /sv2 devmode} is gated behind {@code structurev2.admin} and shares the
 * same toggle implementation.
 */
public final class Sv2DevModeCommand extends AbstractPlayerCommand {

    private final AdminServices services;

    public Sv2DevModeCommand(@Nonnull AdminServices services) {
        super("sv2devmode", CommandText.desc("command.devmode.desc"));
        addAliases("sv2dev", "devmode");
        // Clears any permission requirement, leaving access control entirely to DevMode.isOwner in
        // toggle.
        requireNoPermission();
        this.services = services;
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        toggle(services, context, playerRef);
    }

    /** The shared toggle, also behind {@link Sub} — keeps the dev gate in one place. */
    static void toggle(@Nonnull AdminServices services, @Nonnull CommandContext context,
                       @Nonnull PlayerRef playerRef) {
        // Checks the player's UUID against the owner allowlist before any state is touched.
        if (!DevMode.isOwner(playerRef.getUuid())) {
            context.sendMessage(CommandText.t("msg.devmode.denied"));
            return;
        }
        // What toggling changes belongs to the plugin's dev-mode object; this method only gates
        // access to it.
        services.plugin().devMode().toggle(playerRef);
    }

    /** {@code /sv2 devmode} — the same toggle as a subcommand. */
    static final class Sub extends AbstractPlayerCommand {

        private final AdminServices services;

        Sub(@Nonnull AdminServices services) {
            super("devmode", CommandText.desc("command.devmode.desc"));
            // Unlike the top-level form, this one requires the admin node in addition to the owner
            // check.
            requirePermission(CommandText.PERMISSION);
            this.services = services;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            toggle(services, context, playerRef);
        }
    }
}
