/*
 * Builds one AdminServices from the plugin and an I/O executor, registers the three sv2 commands
 * with the plugin's command registry, and keeps that same services object for the admin page.
 * Commands and page therefore share one executor and one mod-name cache. install is the only way
 * to get an instance. openAdminPage checks that the entity ref is valid, that the player holds
 * structurev2.admin and that a Player component exists before handing off to Sv2AdminPage.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.cmd.Sv2Command;
import com.jalrator.structurev2.cmd.Sv2DevModeCommand;
import com.jalrator.structurev2.cmd.Sv2DiscordCommand;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

/**
 * Entry point that wires the admin commands and page.
 */
public final class AdminModule {

    /**
     * The same instance the commands registered in install received, so the page sees the same
     * cache and executor they do.
     */
    @Nonnull private final AdminServices services;

    private AdminModule(@Nonnull AdminServices services) {
        this.services = services;
    }

    /**
     * Registers the admin, dev-mode and Discord commands with the plugin's command registry.
     */
    @Nonnull
    public static AdminModule install(@Nonnull StructureV2Plugin plugin, @Nonnull Executor io) {
        AdminServices services = new AdminServices(plugin, io);
        plugin.getCommandRegistry().registerCommand(new Sv2Command(services));
        plugin.getCommandRegistry().registerCommand(new Sv2DevModeCommand(services));
        plugin.getCommandRegistry().registerCommand(new Sv2DiscordCommand());
        return new AdminModule(services);
    }

    /**
     * Opens the admin page for a player that holds the admin permission.
     *
     * @return whether the page was opened
     */
    public boolean openAdminPage(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull PlayerRef playerRef) {
        // Checked before the component lookup so a stale ref is never read; a failed check just
        // returns false and tells the player nothing.
        if (!ref.isValid() || !playerRef.hasPermission("structurev2.admin")) {
            return false;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        // A valid ref without a Player component is not a player entity, so the page is not
        // opened.
        if (player == null) {
            return false;
        }
        Sv2AdminPage.open(player, playerRef, ref, store, services);
        return true;
    }

    @Nonnull
    public AdminServices services() {
        return services;
    }
}
