/*
 * Exports a player's avatar as a JSON model file, either to a default target under the plugin's
 * data directory or to a chosen path. Every form first passes denied, then gets the target's
 * store: the self forms use the sender's own, and the other forms schedule on the target's world
 * through exportOther. exportFromStore copies the skin, resolves a checked target path and hands
 * building and writing to the IO executor, where write reports success or the specific failure in
 * chat. The store is read where the entity lives, and file work runs on the IO executor.
 */
package com.jalrator.structurev2.cmd;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.debug.DevMode;
import com.jalrator.structurev2.support.SkinExporter;
import com.jalrator.structurev2.ui.AdminServices;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code /sv2 exportskin} — export a player's Avatar as a model document on
 * the server disk.
 *
 * <p>Forms: {@code [path]} (self) and {@code other <player> [path]} (any online
 * player). All forms are limited to console or the owner ({@link #denied}),
 * checked at runtime.
 */
final class Sv2ExportSkinCommand extends AbstractPlayerCommand {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final AdminServices services;

    Sv2ExportSkinCommand(@Nonnull AdminServices services) {
        super("exportskin", CommandText.desc("command.exportskin.desc"));
        // The admin node gates every form at registration; denied adds the owner-or-console check
        // at run time.
        requirePermission(CommandText.PERMISSION);
        this.services = services;
        // SelfPath is a usage variant, so supplying a path selects it, while the bare command
        // exports to the default target.
        addUsageVariant(new SelfPath(services));
        addSubCommand(new Other(services));
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (denied(context)) return;
        // A null path makes exportFromStore pick SkinExporter.defaultTarget for the sender's name.
        exportFromStore(services, context, store, ref, playerRef.getUsername(), null);
    }

    // `/sv2 exportskin <path>` — export the sender's own skin to a chosen path.
    private static final class SelfPath extends AbstractPlayerCommand {

        private final AdminServices services;
        private final RequiredArg<String> pathArg;

        SelfPath(@Nonnull AdminServices services) {
            // Constructor without a name: this is a variant of exportskin, told apart by its
            // required path argument.
            super(CommandText.desc("command.exportskin.desc"));
            requirePermission(CommandText.PERMISSION);
            this.services = services;
            this.pathArg = withRequiredArg("path", CommandText.desc("command.exportskin.arg.path"), ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (denied(context)) return;
            // The sender's own store and ref are passed straight through; unlike the other forms,
            // there is no lookup or scheduling on another world.
            exportFromStore(services, context, store, ref, playerRef.getUsername(), context.get(pathArg));
        }
    }

    // `/sv2 exportskin other <player> [path]`
    private static final class Other extends AbstractCommand {

        private final AdminServices services;
        private final RequiredArg<PlayerRef> playerArg;

        Other(@Nonnull AdminServices services) {
            // Extends AbstractCommand so console can run it; the target comes from the player
            // argument, not from the sender.
            super("other", CommandText.desc("command.exportskin.other.desc"));
            requirePermission(CommandText.PERMISSION);
            this.services = services;
            this.playerArg = withRequiredArg("player", CommandText.desc("command.exportskin.arg.player"), ArgTypes.PLAYER_REF);
            // OtherPath takes the same player argument plus a path, mirroring SelfPath for this
            // form.
            addUsageVariant(new OtherPath(services));
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            if (denied(context)) return CompletableFuture.completedFuture(null);
            exportOther(services, context, context.get(playerArg), null);
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final class OtherPath extends AbstractCommand {

        private final AdminServices services;
        private final RequiredArg<PlayerRef> playerArg;
        private final RequiredArg<String> pathArg;

        OtherPath(@Nonnull AdminServices services) {
            super(CommandText.desc("command.exportskin.other.desc"));
            requirePermission(CommandText.PERMISSION);
            this.services = services;
            this.playerArg = withRequiredArg("player", CommandText.desc("command.exportskin.arg.player"), ArgTypes.PLAYER_REF);
            this.pathArg = withRequiredArg("path", CommandText.desc("command.exportskin.arg.path"), ArgTypes.STRING);
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            if (denied(context)) return CompletableFuture.completedFuture(null);
            exportOther(services, context, context.get(playerArg), context.get(pathArg));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Dev gate: console always passes; an in-game sender must be on the owner
     * allowlist ({@link DevMode#isOwner}).
     */
    private static boolean denied(@Nonnull CommandContext context) {
        // Console short-circuits to false; a player passes only when their UUID is on the owner
        // allowlist, otherwise a raw notice is sent and true tells the caller to stop.
        if (!context.isPlayer() || DevMode.isOwner(context.sender().getUuid())) {
            return false;
        }
        context.sendMessage(Message.raw("[SV2] exportskin is a dev tool (console or owner only)."));
        return true;
    }

    // Resolve the target's world and read its store on that world's thread.
    private static void exportOther(@Nonnull AdminServices services, @Nonnull CommandContext context,
                                    @Nullable PlayerRef target, @Nullable String rawPath) {
        // Only an online player has a reference; a null target, a missing ref or an invalid ref
        // all report noSkin.
        Ref<EntityStore> ref = target == null ? null : target.getReference();
        if (target == null || ref == null || !ref.isValid()) {
            context.sendMessage(CommandText.t("command.exportskin.noSkin")); // offline — no store to read
            return;
        }
        // The store belongs to the target's world, which may differ from the sender's, so the read
        // is scheduled there.
        World world = ref.getStore().getExternalData().getWorld();
        try {
            world.execute(() -> {
                // Checked again inside the task because the player can leave between scheduling
                // and execution.
                if (!ref.isValid()) {
                    context.sendMessage(CommandText.t("command.exportskin.noSkin")); // left mid-flight
                    return;
                }
                exportFromStore(services, context, ref.getStore(), ref, target.getUsername(), rawPath);
            });
        } catch (SkipSentryException e) {
            // World no longer accepts work — reads as offline.
            LOGGER.atFine().withCause(e).log("[StructureV2] exportskin: world %s not accepting tasks", world.getName());
            // If the world refuses the task, this is logged at fine level and reported like an
            // offline target.
            context.sendMessage(CommandText.t("command.exportskin.noSkin"));
        }
    }

    /**
     * Read {@code ref}'s store (must run on the entity's world thread), then
     * route the build + target I/O off-thread.
     */
    private static void exportFromStore(@Nonnull AdminServices services, @Nonnull CommandContext context,
                                        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull String playerName, @Nullable String rawPath) {
        // A player with no skin component gets noSkin and nothing is written.
        PlayerSkinComponent component = store.getComponent(ref, PlayerSkinComponent.getComponentType());
        if (component == null) {
            context.sendMessage(CommandText.t("command.exportskin.noSkin")); // no avatar at all
            return;
        }
        // Copy the skin so it is detached from the component.
        PlayerSkin skin = new PlayerSkin(component.getPlayerSkin());
        Path dataDir = services.plugin().getDataDirectory();
        // The plugin file is passed to SkinExporter together with the data directory, both for
        // resolving and for writing the target.
        Path jar = services.plugin().getFile();
        Path target;
        try {
            // A null or blank path picks the default target for the player's name; anything else
            // goes through resolveTarget, which can reject it with UnsafePathException, ending the
            // command with a badPath message before any IO is queued.
            target = (rawPath == null || rawPath.isBlank())
                    ? SkinExporter.defaultTarget(dataDir, playerName)
                    : SkinExporter.resolveTarget(dataDir, jar, rawPath, playerName);
        } catch (SkinExporter.UnsafePathException e) {
            context.sendMessage(CommandText.t("command.exportskin.badPath").param("path", rawPath).param("detail", e.getMessage()));
            return;
        }
        try {
            // Only the copied skin and the resolved paths go into the IO task; the store is not
            // touched there.
            services.io().execute(() -> write(context, skin, target, dataDir, jar, playerName));
        } catch (RejectedExecutionException e) {
            // IO executor stopped.
            LOGGER.atWarning().withCause(e).log("[StructureV2] exportskin: IO executor stopped");
            // A stopped executor shows up as RejectedExecutionException and is reported as an
            // ioError with a fixed detail.
            context.sendMessage(CommandText.t("command.exportskin.ioError").param("path", target.toString()).param("detail", "executor stopped"));
        }
    }

    private static void write(@Nonnull CommandContext context, @Nonnull PlayerSkin skin,
                              @Nonnull Path target, @Nonnull Path dataDir, @Nullable Path jar,
                              @Nonnull String playerName) {
        JsonObject model;
        try {
            // Building happens on the IO executor; an ExportException is split by isInvalidSkin
            // into an invalidSkin or a resolveError message.
            model = SkinExporter.buildModel(skin);
        } catch (SkinExporter.ExportException e) {
            context.sendMessage(CommandText.t(e.isInvalidSkin() ? "command.exportskin.invalidSkin"
                                                               : "command.exportskin.resolveError")
                    .param("detail", e.getMessage()));
            return;
        }
        try {
            // write receives dataDir and jar again and can still raise UnsafePathException, which
            // reports badPath with the resolved target.
            SkinExporter.write(target, model, dataDir, jar);
        } catch (IOException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] exportskin: cannot write %s", target);
            // When the IOException has no message, the simple class name of the exception is shown
            // as the detail.
            context.sendMessage(CommandText.t("command.exportskin.ioError")
                    .param("path", target.toString())
                    .param("detail", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            return;
        } catch (SkinExporter.UnsafePathException e) {
            context.sendMessage(CommandText.t("command.exportskin.badPath").param("path", target.toString()).param("detail", e.getMessage()));
            return;
        }
        // Success is logged and sent only after the write returned without an exception.
        LOGGER.atInfo().log("[StructureV2] Avatar of %s exported to %s", playerName, target);
        context.sendMessage(CommandText.t("command.exportskin.success").param("path", target.toString()));
    }
}
