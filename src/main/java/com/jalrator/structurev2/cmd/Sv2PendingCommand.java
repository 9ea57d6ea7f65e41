/*
 * Lets an admin player inspect and clear the queued pastes for the world they are standing in.
 * Both lists come from services.placement(), keyed by the world's name. A header gives both sizes
 * before each list is printed, and each list is capped separately. The nested clear subcommand
 * calls clearPending on the same world, which drops the latent entries too, and reports how many
 * entries it removed from both lists.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.ui.AdminServices;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@code /sv2 pending} - show the pending and latent pastes for your current world. {@code clear} drops
 * both.
 */
final class Sv2PendingCommand extends AbstractPlayerCommand {

    /** Max entries printed per list before a truncation notice. */
    private static final int MAX_LINES = 20;

    /**
     * Used by both this command and the inner ClearCommand, which reads it through the enclosing
     * instance.
     */
    private final AdminServices services;

    Sv2PendingCommand(@Nonnull AdminServices services) {
        super("pending", CommandText.desc("command.pending.desc"));
        requirePermission("structurev2.admin");
        this.services = services;
        // Registering the subcommand lets `/sv2 pending clear` route to ClearCommand instead of to
        // this command's execute.
        addSubCommand(new ClearCommand());
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Both lookups use the sender's current world name, so pastes queued for other worlds are
        // never shown here.
        var pending = services.placement().pending(world.getName());
        var latent = services.placement().latent(world.getName());
        context.sendMessage(CommandText.t("msg.pendingCount").param("world", world.getName())
                .param("pending", pending.size()).param("latent", latent.size()));

        print(context, "pending", pending);
        print(context, "latent", latent);
    }

    private static void print(@Nonnull CommandContext context, @Nonnull String kind, @Nonnull List<PasteInfo> list) {
        int shown = 0;
        for (var p : list) {
            // The comparison happens before the increment, so entries 0 through 19 are printed and
            // the 21st entry triggers the notice and the return. For example, 25 entries give 20
            // lines and then one truncation message, while exactly 20 entries give no notice.
            if (shown++ >= MAX_LINES) {
                context.sendMessage(CommandText.t("msg.truncated"));
                return;
            }
            context.sendMessage(Message.raw("  [" + kind + "] " + p.prefabKey()
                + " @ " + p.anchorX() + " " + p.anchorY() + " " + p.anchorZ() + " " + p.rotation()));
        }
    }

    /** {@code /sv2 pending clear} - clear the pending and latent pastes in your current world. */
    private final class ClearCommand extends AbstractPlayerCommand {

        ClearCommand() {
            super("clear", CommandText.desc("command.pending.clear.desc"));
            // The subcommand declares the same permission itself rather than relying only on the
            // parent's check.
            requirePermission("structurev2.admin");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The returned count is whatever clearPending reports as removed, pending and latent
            // together, so it can be zero when nothing was queued.
            int removed = services.placement().clearPending(world.getName());
            context.sendMessage(CommandText.t("msg.pendingCleared").param("count", removed)
                    .param("world", world.getName()));
        }
    }
}
