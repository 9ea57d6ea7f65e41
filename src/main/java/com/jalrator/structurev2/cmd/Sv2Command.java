/*
 * Registers the sv2 command root with two aliases and the admin permission, then attaches every
 * operational subcommand, each given the same AdminServices for rules, spawns, placement and IO.
 * Run without a subcommand it only prints the usage message. The nested commands here open the
 * admin page, reload rules asynchronously, list rule entries, flush, and check that every rule's
 * prefab keys resolve.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.ui.AdminServices;
import com.jalrator.structurev2.ui.Sv2AdminPage;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * {@code /sv2} admin control surface. On its own it prints usage; the
 * operational subcommands route through {@link AdminServices}, and
 * {@code devmode} gates on the owner allowlist ({@link com.jalrator.structurev2.debug.DevMode}).
 */
public final class Sv2Command extends AbstractCommand {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public Sv2Command(@Nonnull AdminServices services) {
        super("sv2", CommandText.desc("command.desc"));
        addAliases("structurev2", "structv2");
        // Set on the root and again on each child, so every child stays gated by the same node on
        // its own.
        requirePermission(CommandText.PERMISSION);
        addSubCommand(new AdminCommand(services));
        addSubCommand(new ReloadCommand(services));
        addSubCommand(Sv2SpawnQueryCommands.list(services));
        addSubCommand(Sv2SpawnQueryCommands.tp(services));
        addSubCommand(new Sv2SpawnCommand(services));
        addSubCommand(new EntriesCommand(services));
        addSubCommand(new FlushCommand(services));
        addSubCommand(new Sv2ClearCommand(services));
        addSubCommand(Sv2SpawnQueryCommands.nearby(services));
        addSubCommand(new ValidateCommand(services));
        addSubCommand(new Sv2PendingCommand(services));
        addSubCommand(new Sv2DevModeCommand.Sub(services));
        addSubCommand(new Sv2ExportSkinCommand(services));
        addSubCommand(new Sv2OptimizePrefabsCommand(services));
    }

    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Reached only when no subcommand matched; returns an already completed future because
        // nothing asynchronous runs.
        context.sendMessage(CommandText.t("msg.usage"));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * {@code /sv2 admin} — opens the GUI admin page. A class-load failure of the
     * page degrades to a chat notice instead of erroring the command.
     */
    private static final class AdminCommand extends AbstractPlayerCommand {

        /**
         * Kept only to hand to the admin page when it opens.
         */
        private final AdminServices services;

        AdminCommand(@Nonnull AdminServices services) {
            super("admin", CommandText.desc("command.admin.desc"));
            requirePermission(CommandText.PERMISSION);
            this.services = services;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The page needs the Player component; a ref without one gets a chat notice instead of
            // an exception.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                context.sendMessage(CommandText.t("msg.playerMissing"));
                return;
            }
            // Only linkage and static-initialiser errors are caught, so a failed page load is
            // reported in chat and logged; other throwables propagate.
            try {
                Sv2AdminPage.open(player, playerRef, ref, store, services);
            } catch (NoClassDefFoundError | ExceptionInInitializerError e) {
                context.sendMessage(CommandText.t("msg.adminLoadFailed"));
                LOGGER.atWarning().withCause(e).log("[StructureV2] /sv2 admin open failed");
            }
        }
    }

    /**
     * Extends AbstractCommand, so it needs no player or world and can run from console.
     */
    private static final class ReloadCommand extends AbstractCommand {

        private final AdminServices services;

        ReloadCommand(@Nonnull AdminServices services) {
            super("reload", CommandText.desc("command.reload.desc"));
            requirePermission(CommandText.PERMISSION);
            this.services = services;
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // Sent before the reload starts, because the result only arrives later through the
            // returned future.
            context.sendMessage(CommandText.t("msg.reloading"));
            // handle runs on success and failure alike: a non-null error means the reload failed,
            // otherwise count holds the reloaded rule count; returning null completes the
            // command's own future either way.
            return services.reloadRules().handle((count, error) -> {
                if (error != null) {
                    LOGGER.atWarning().withCause(error).log("[StructureV2] /sv2 reload failed");
                    context.sendMessage(CommandText.t("msg.reloadFailed"));
                } else {
                    context.sendMessage(CommandText.t("msg.reloaded").param("count", count.intValue()));
                }
                return null;
            });
        }
    }

    private static final class EntriesCommand extends AbstractCommand {

        private final AdminServices services;

        EntriesCommand(@Nonnull AdminServices services) {
            super("entries", CommandText.desc("command.entries.desc"));
            requirePermission(CommandText.PERMISSION);
            this.services = services;
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // Reads the current rule list; each rule becomes one raw, untranslated chat line.
            List<StructureRule> rules = services.plugin().rules().rules();
            context.sendMessage(CommandText.t("msg.entriesHeader").param("count", rules.size()));
            for (StructureRule rule : rules) {
                int n = rule.prefabKeys().size();
                // Example: a rule with id ruins, keys A and B and spawnChance 0.5 prints "/sv2
                // spawn ruins  (2 variants)  → A, B  chance=0.5"; a rule with one key omits the
                // variants part.
                context.sendMessage(Message.raw("  /sv2 spawn " + rule.id()
                        + (n > 1 ? "  (" + n + " variants)" : "")
                        + "  \u2192 " + String.join(", ", rule.prefabKeys())
                        + "  chance=" + rule.rules().spawnChance()));
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final class FlushCommand extends AbstractCommand {

        private final AdminServices services;

        FlushCommand(@Nonnull AdminServices services) {
            super("flush", CommandText.desc("command.flush.desc"));
            requirePermission(CommandText.PERMISSION);
            this.services = services;
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // The value returned by flushAll is reported as the count; the command completes
            // synchronously.
            context.sendMessage(CommandText.t("msg.flushed").param("count", services.flushAll()));
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final class ValidateCommand extends AbstractCommand {

        private final AdminServices services;

        ValidateCommand(@Nonnull AdminServices services) {
            super("validate", CommandText.desc("command.validate.desc"));
            requirePermission(CommandText.PERMISSION);
            this.services = services;
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // ok counts whole rules, while bad counts individual unresolved prefab keys, so the
            // two need not add up to the number of rules.
            int ok = 0;
            int bad = 0;
            for (StructureRule rule : services.plugin().rules().rules()) {
                boolean ruleOk = true;
                // Every key is checked even after a failure, so each missing prefab gets its own
                // message. Example: a rule with three keys, two unresolvable, adds 2 to bad and
                // nothing to ok.
                for (String key : rule.prefabKeys()) {
                    if (!services.prefabResolves(key)) {
                        context.sendMessage(CommandText.t("msg.validateFail").param("id", rule.id()).param("prefab", key));
                        ruleOk = false;
                        bad++;
                    }
                }
                if (ruleOk) ok++;
            }

            // Console has no world; the empty name then makes pending and latent report 0 instead
            // of querying placement.
            World world = CommandText.senderWorld(context);
            String worldName = world != null ? world.getName() : "";
            context.sendMessage(CommandText.t("msg.validateResult")
                    .param("ok", ok).param("bad", bad)
                    .param("pending", worldName.isEmpty() ? 0 : services.placement().pending(worldName).size())
                    .param("latent", worldName.isEmpty() ? 0 : services.placement().latent(worldName).size()));
            return CompletableFuture.completedFuture(null);
        }
    }

}
