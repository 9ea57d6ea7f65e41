/*
 * Host-side part of the stand-in (not a class the plugin sees): the running stand-in server, in
 * reusable pieces so tests can run it inside their own JVM: boot(mods, dir) loads the packs and
 * plugins, sets the plugins up, fires LoadAssetEvent, creates world "default" (saved under
 * DIR/universe/worlds/default), fires AddWorldEvent, starts the world thread, fires
 * StartWorldEvent; handleLine(line) runs one console line (also `reload`: reads the asset maps and
 * language files again and fires LoadAssetEvent); shutdown() fires RemoveWorldEvent (on the world
 * thread), stops the world, shuts the plugins down and stops the task scheduler.
 */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.asset.type.HostAssets;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.event.EventBus;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.PlayerSessions;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.StartWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** The running stand-in server. */
public final class HytaleServer {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /** The seed of world "default". */
    public static final long DEFAULT_SEED = 12345L;

    @Nullable
    private static volatile HytaleServer current;

    private final Path dir;
    private final Universe universe;
    private final PluginManager plugins;

    private HytaleServer(@Nonnull Path dir, @Nonnull Universe universe, @Nonnull PluginManager plugins) {
        this.dir = dir;
        this.universe = universe;
        this.plugins = plugins;
    }

    /** The running server, or null. */
    @Nullable
    public static HytaleServer get() {
        return current;
    }

    /**
     * Starts the server: loads the packs and plugins of {@code mods} (plugin jars, plugin or pack
     * folders, or folders of those), sets the plugins up and starts world "default".
     *
     * @param dir the server folder (plugin data under dir/mods, worlds under dir/universe/worlds)
     */
    @Nonnull
    public static synchronized HytaleServer boot(@Nonnull List<Path> mods, @Nonnull Path dir) throws IOException {
        if (current != null) {
            throw new IllegalStateException("The server is already running");
        }
        dir = dir.toAbsolutePath().normalize();
        TaskRegistry.startScheduler();
        PermissionsModule.get().clear();
        Universe universe = new Universe();
        Universe.set(universe);
        PluginManager plugins;
        try {
            plugins = PluginManager.load(mods, dir);
        } catch (IOException | RuntimeException e) {
            Universe.set(null);
            TaskRegistry.stopScheduler();
            throw e;
        }
        AssetModule.install(plugins.getLoadedAssetPacks());
        HytaleServer server = new HytaleServer(dir, universe, plugins);
        current = server;
        plugins.setupAll();
        // The host's asset load at boot ends after every plugin is set up.
        EventBus.dispatch(new LoadAssetEvent());

        WorldConfig config = new WorldConfig(DEFAULT_SEED, GameMode.Adventure,
                new Transform(new Vector3d(0.5, 64, 0.5), new Rotation3f(0f, 0f, 0f)));
        World world = new World("default", dir.resolve("universe").resolve("worlds").resolve("default"), config);
        universe.addWorld(world);
        EventBus.dispatch(new AddWorldEvent(world));
        world.start();
        EventBus.dispatch(new StartWorldEvent(world));
        LOGGER.atInfo().log("Server started in %s with %d plugin(s) and %d asset pack(s)", dir,
                plugins.getPlugins().size(), AssetModule.get().getAssetPacks().size());
        return server;
    }

    /** The server folder. */
    @Nonnull
    public Path getDir() {
        return dir;
    }

    /**
     * Runs one console line: {@code stop} (returns false), {@code wait MS}, or a console command.
     *
     * @return false when the line asks the server to stop
     */
    public boolean handleLine(@Nonnull String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return true;
        }
        int space = text.indexOf(' ');
        String verb = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : text.substring(space + 1).strip();
        try {
            switch (verb) {
                case "stop" -> {
                    return false;
                }
                case "wait" -> Thread.sleep(Long.parseLong(rest));
                case "click" -> {
                    // The selector is every word starting with '#' ("#List[1] #Tp"); the rest is the value.
                    Matcher m = Pattern.compile("(\\S+)\\s+(#[A-Za-z]\\S*(?:\\s+#[A-Za-z]\\S*)*)(?:\\s+(.*))?").matcher(rest);
                    if (!m.matches()) {
                        throw new IllegalArgumentException("usage: click NAME #Selector [VALUE]");
                    }
                    PageManager.click(m.group(1), m.group(2), m.group(3));
                }
                case "screen" -> PageManager.screen(rest);
                case "reload" -> {
                    HostAssets.reload();
                    Message.clearTranslationCache();
                    EventBus.dispatch(new LoadAssetEvent());
                    System.out.println("[host] assets reloaded");
                }
                case "use" -> {
                    PlayerRef player = PlayerSessions.online(rest);
                    System.out.println("[host] " + (player == null ? "no player " + rest + " is online" : Interaction.CODEC.use(player)));
                }
                case "block" -> {
                    String[] xyz = rest.split("\\s+");
                    System.out.println(ChunkStore.describeBlock(universe.getWorld("default"),
                            Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])));
                }
                case "gamemode" -> {
                    universe.getWorld("default").getWorldConfig().setGameMode(GameMode.valueOf(rest));
                    System.out.println("[host] world default is in game mode " + rest);
                }
                case "entities" -> System.out.println(EntityStore.describeEntities(universe.getWorld("default")));
                default -> {
                    if (!PlayerSessions.handleVerb(verb, rest)) {
                        CommandManager.get().runConsole(text);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            System.out.println("[error] " + verb + ": " + e);
            LOGGER.atFine().withCause(e).log("Console line failed: %s", text);
        }
        return true;
    }

    /** Stops the server: removes the worlds, shuts the plugins down, stops the task scheduler. */
    public synchronized void shutdown() {
        if (current != this) {
            return;
        }
        for (World world : new ArrayList<>(universe.getWorlds().values())) {
            RemoveWorldEvent event = new RemoveWorldEvent(world);
            try {
                CompletableFuture.runAsync(() -> EventBus.dispatch(event), world).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOGGER.atWarning().withCause(e).log("RemoveWorldEvent of %s not run on its thread", world.getName());
                EventBus.dispatch(event);
            }
            try {
                CompletableFuture.runAsync(() -> world.getChunkStore().saveAll(false), world).get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOGGER.atWarning().withCause(e).log("Chunks of %s not saved", world.getName());
            }
            world.stop();
            universe.removeWorld(world);
        }
        plugins.shutdownAll();
        TaskRegistry.stopScheduler();
        AssetModule.install(null);
        Universe.set(null);
        current = null;
        LOGGER.atInfo().log("Server stopped");
    }
}
