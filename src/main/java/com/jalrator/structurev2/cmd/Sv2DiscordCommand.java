/*
 * Sends a support invite to the calling player, then an orange translated hint line. No permission
 * is required and no services are used, so any in-game player can run it.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.support.DiscordInvite;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * The support-channel command: open to everyone (no permission node); sends the
 * invite via {@link DiscordInvite} followed by a hint line.
 */
public final class Sv2DiscordCommand extends AbstractPlayerCommand {

    public Sv2DiscordCommand() {
        super("sv2discord", CommandText.desc("command.discord.desc"));
        addAliases("sv2dc");
        // Removes the permission requirement so that every player can run it.
        requireNoPermission();
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The invite goes directly to the player ref, while the hint goes through the command
        // context.
        DiscordInvite.sendChat(playerRef);
        context.sendMessage(CommandText.t("msg.discordHint").color(Color.ORANGE));
    }
}
