/*
 * Groups three read-only commands over the recorded spawns, created through static factories
 * because the holder class itself is never instantiated. list pages through services.spawns for
 * each world chosen by targetWorlds, and both of its forms share runList. nearby filters the
 * world's spawn store by squared horizontal distance and sorts the hits nearest first. tp looks up
 * a record by the same index that list prints for the sender's current world, and moves the player
 * by adding a Teleport component.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.rules.PrefabDisplayNames;
import com.jalrator.structurev2.ui.AdminServices;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The StructureV2 spawn-record query commands: {@code /sv2 list [page] [world]}, {@code /sv2 nearby
 * [radius]}, and {@code /sv2 tp <index>}. All read the recorded spawns.
 */
final class Sv2SpawnQueryCommands {

    /** Records per page on {@code /sv2 list}. */
    private static final int PAGE_SIZE = 49;
    /** Default {@code /sv2 nearby} radius in blocks. */
    private static final int NEARBY_DEFAULT_RADIUS = 256;
    /** Cap on nearby rows printed in chat. */
    private static final int NEARBY_MAX_LINES = 20;

    /**
     * Private, because only the nested command classes returned by the factories are ever created.
     */
    private Sv2SpawnQueryCommands() {}

    @Nonnull
    static AbstractCommand list(@Nonnull AdminServices services) {
        return new ListCommand(services);
    }

    @Nonnull
    static AbstractCommand nearby(@Nonnull AdminServices services) {
        return new NearbyCommand(services);
    }

    @Nonnull
    static AbstractCommand tp(@Nonnull AdminServices services) {
        return new TpCommand(services);
    }

    /** {@code /sv2 list [world]} - the form without a page number shows page 1. */
    private static final class ListCommand extends AbstractCommand {
        private final AdminServices services;
        private final OptionalArg<String> worldArg;

        ListCommand(@Nonnull AdminServices services) {
            super("list", CommandText.desc("command.list.desc"));
            requirePermission("structurev2.admin");
            this.services = services;
            this.worldArg = withOptionalArg("world", CommandText.desc("command.list.world.desc"), ArgTypes.STRING);
            // With this usage variant, `/sv2 list 2` dispatches to ListPageVariant, while a bare
            // `/sv2 list` reaches this command's execute and uses page 1.
            addUsageVariant(new ListPageVariant(services));
        }

        @Override
        @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            runList(services, context, 1, context.get(worldArg));
            return CompletableFuture.completedFuture(null);
        }
    }

    /** {@code /sv2 list <page> [world]} - the variant that takes a 1-based page number. */
    private static final class ListPageVariant extends AbstractCommand {
        private final AdminServices services;
        private final RequiredArg<Integer> pageArg;
        private final OptionalArg<String> worldArg;

        ListPageVariant(@Nonnull AdminServices services) {
            // Built with only a description and no name, since it runs under the parent list
            // command's name.
            super(CommandText.desc("command.list.page.desc"));
            requirePermission("structurev2.admin");
            this.services = services;
            this.pageArg = withRequiredArg("page", CommandText.desc("command.list.page.desc"), ArgTypes.INTEGER);
            this.worldArg = withOptionalArg("world", CommandText.desc("command.list.world.desc"), ArgTypes.STRING);
        }

        @Override
        @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            Integer page = context.get(pageArg);
            // A null page falls back to 1; values out of range are clamped later in runList, per
            // world.
            runList(services, context, page == null ? 1 : page, context.get(worldArg));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Which worlds a list should cover: the named {@code [world]}, else the sender's world, else - running from
     * console with no {@code [world]} - every loaded world.
     */
    @Nonnull
    private static List<String> targetWorlds(@Nonnull CommandContext context, @Nullable String worldFilter) {
        if (worldFilter != null && !worldFilter.isBlank()) {
            var universe = Universe.get();
            // If the universe is missing or the name does not resolve, the trimmed name is still
            // queried exactly as the user typed it.
            var named = universe == null ? null : universe.getWorld(worldFilter.trim());
            // Use the server's real name when it resolves, else pass the typed one through.
            return List.of(named != null ? named.getName() : worldFilter.trim());
        }
        // When this is null, as it is for a console sender, the list falls through to every world
        // the universe reports.
        World own = CommandText.senderWorld(context);
        if (own != null) {
            return List.of(own.getName());
        }
        var universe = Universe.get();
        // Copies the world names out of the map's key set, in whatever order the map iterates.
        return universe == null ? List.of() : new ArrayList<>(universe.getWorlds().keySet());
    }

    private static void runList(@Nonnull AdminServices services, @Nonnull CommandContext context,
                                int pageIn, @Nullable String worldFilter) {
        // Records whether any world had spawns, so one "no spawns" message is sent at the end
        // instead of one per empty world.
        boolean any = false;
        for (String worldName : targetWorlds(context, worldFilter)) {
            List<SpawnRecord> spawns = services.spawns(worldName);
            if (spawns.isEmpty()) {
                continue;
            }
            any = true;
            // This is a ceiling division. For example, 100 spawns give (100 + 48) / 49 = 3 pages.
            int pages = Math.max(1, (spawns.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            // Clamps the requested page into 1 to pages for each world: page 0 or a negative page
            // becomes 1, and page 7 becomes 3 with the numbers above.
            int page = Math.min(Math.max(1, pageIn), pages);
            // For page 3 of 100 spawns, from is 98 and to is min(100, 147) = 100, so indices 98
            // and 99 are shown.
            int from = (page - 1) * PAGE_SIZE;
            int to = Math.min(spawns.size(), from + PAGE_SIZE);
            context.sendMessage(CommandText.t("msg.spawnsHeaderWorldPage").param("count", spawns.size())
                    .param("world", worldName).param("page", page).param("pages", pages));
            for (int i = from; i < to; ++i) {
                SpawnRecord s = spawns.get(i);
                // The printed index is the absolute position in this world's list, which is the
                // number `/sv2 tp` expects.
                context.sendMessage(Message.raw("  [" + i + "] " + s.entryId() + " " + PrefabDisplayNames.plain(s.prefabKey())
                        + " @ " + s.worldName() + " " + s.x() + " " + s.y() + " " + s.z() + " (" + s.biomeName() + ")"));
            }
            if (page < pages) {
                context.sendMessage(CommandText.t("msg.listMore").param("next", page + 1).param("pages", pages));
            }
            // Pending and latent counts are only reported for worlds that have at least one
            // recorded spawn, since empty worlds were skipped above.
            int pending = services.placement().pending(worldName).size();
            int latent = services.placement().latent(worldName).size();
            if (pending > 0 || latent > 0) {
                context.sendMessage(CommandText.t("msg.pendingCount").param("world", worldName)
                        .param("pending", pending).param("latent", latent));
            }
        }
        if (!any) {
            // The world-specific message names the filter exactly as the user typed it, not the
            // resolved world name.
            if (worldFilter != null && !worldFilter.isBlank()) {
                context.sendMessage(CommandText.t("msg.noSpawnsWorld").param("world", worldFilter));
            } else {
                context.sendMessage(CommandText.t("msg.noSpawns"));
            }
        }
    }

    /** {@code /sv2 nearby [radius]} - recorded spawns within a horizontal distance of the player. */
    private static final class NearbyCommand extends AbstractPlayerCommand {
        private final AdminServices services;
        private final OptionalArg<Integer> radiusArg;

        NearbyCommand(@Nonnull AdminServices services) {
            super("nearby", CommandText.desc("command.nearby.desc"));
            requirePermission("structurev2.admin");
            this.services = services;
            this.radiusArg = withOptionalArg("radius", CommandText.desc("command.nearby.radius.desc"), ArgTypes.INTEGER);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Integer r = context.get(radiusArg);
            // A missing, zero or negative radius falls back to 256 blocks.
            int radius = r == null || r <= 0 ? NEARBY_DEFAULT_RADIUS : r;
            Vector3d pos = playerRef.getTransform().getPosition();
            int px = (int) Math.floor(pos.x);
            int pz = (int) Math.floor(pos.z);
            // Widened to long because a radius of 50,000 squares to 2,500,000,000, which is larger
            // than an int can hold.
            long radiusSq = (long) radius * radius;
            // Only x and z are compared, so height differences never exclude a record. The results
            // are copied into an ArrayList so they can be sorted in place.
            List<SpawnRecord> hits = new ArrayList<>(
                    services.plugin().worldData().spawns().find(world.getName(), spawn -> distSq(spawn, px, pz) <= radiusSq));
            if (hits.isEmpty()) {
                context.sendMessage(CommandText.t("msg.nearbyEmpty").param("radius", radius));
                return;
            }
            // Sorts nearest first; the distance is recomputed for each comparison.
            hits.sort(Comparator.comparingLong((SpawnRecord s) -> distSq(s, px, pz)));
            context.sendMessage(CommandText.t("msg.nearbyHeader").param("count", hits.size()).param("radius", radius));
            int shown = 0;
            for (SpawnRecord s : hits) {
                // The header counts every hit, but at most 20 rows are printed; the notice comes
                // only when a 21st hit exists, so exactly 20 hits give no notice.
                if (shown++ >= NEARBY_MAX_LINES) {
                    context.sendMessage(CommandText.t("msg.truncated"));
                    break;
                }
                // The int cast truncates the square root. For example, an offset of dx 3 and dz 4
                // prints as ~5m, and 3 and 3 prints as ~4m.
                context.sendMessage(Message.raw("  " + s.entryId() + " " + PrefabDisplayNames.plain(s.prefabKey())
                        + " @ " + s.x() + " " + s.y() + " " + s.z() + " (~" + (int) Math.sqrt(distSq(s, px, pz)) + "m)"));
            }
        }

        /** Squared horizontal distance from the record to the given column. */
        private static long distSq(@Nonnull SpawnRecord s, int px, int pz) {
            // Subtracting in long avoids int overflow for coordinates near the limits of the int
            // range.
            long dx = (long) s.x() - px;
            long dz = (long) s.z() - pz;
            return dx * dx + dz * dz;
        }
    }

    /** {@code /sv2 tp <index>} - teleport to a recorded spawn by its {@code /sv2 list} index. */
    private static final class TpCommand extends AbstractPlayerCommand {
        private final AdminServices services;
        private final RequiredArg<Integer> indexArg;

        TpCommand(@Nonnull AdminServices services) {
            super("tp", CommandText.desc("command.tp.desc"));
            requirePermission("structurev2.admin");
            this.services = services;
            this.indexArg = withRequiredArg("index", CommandText.desc("command.tp.index.desc"), ArgTypes.INTEGER);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Integer index = context.get(indexArg);
            if (index == null || index < 0) {
                context.sendMessage(CommandText.t("msg.invalidIndex"));
                return;
            }
            // The index refers to the current world's list, so it only matches a `/sv2 list` page
            // printed for this same world while that list is unchanged.
            List<SpawnRecord> spawns = services.spawns(world.getName());
            if (index >= spawns.size()) {
                // Reports the highest valid index, and shows 0 when the world has no records at
                // all.
                context.sendMessage(CommandText.t("msg.indexRange").param("max", Math.max(0, spawns.size() - 1)));
                return;
            }
            SpawnRecord target = spawns.get(index);
            var tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                context.sendMessage(CommandText.t("msg.noTransform"));
                return;
            }
            // Centre of the block, slightly above the recorded height.
            var dest = new Vector3d(target.x() + 0.5, target.y() + 1.05, target.z() + 0.5);
            // Keeps the player's current rotation, taken from the transform, while moving them.
            // The message that follows reports the recorded block coordinates rather than the
            // offset destination.
            store.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(dest, tc.getRotation()));
            context.sendMessage(CommandText.t("msg.teleported").param("id", target.entryId())
                    .param("x", target.x()).param("y", target.y()).param("z", target.z()));
        }
    }
}
