/*
 * Stand-in for the Hytale server's Universe: the running server's worlds and online players.
 * get() is null until the host boots and again after it stops.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Worlds and players of the server. */
public class Universe {

    @Nullable
    private static volatile Universe instance;

    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    /** The running universe, or null when the server is not running. */
    @Nullable
    public static Universe get() {
        return instance;
    }

    /** Host side: installs (or, with null, removes) the running universe. */
    public static void set(@Nullable Universe universe) {
        instance = universe;
    }

    /** The world named {@code name}, or null. */
    @Nullable
    public World getWorld(@Nonnull String name) {
        return worlds.get(name);
    }

    /** The worlds by name (a read-only snapshot, in the order they were added). */
    @Nonnull
    public Map<String, World> getWorlds() {
        synchronized (worlds) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(worlds));
        }
    }

    /** Host side: adds a world. */
    public void addWorld(@Nonnull World world) {
        worlds.put(world.getName(), world);
    }

    /** Host side: removes a world. */
    public void removeWorld(@Nonnull World world) {
        worlds.remove(world.getName(), world);
    }

    /** The online player with {@code uuid}, or null. */
    @Nullable
    public PlayerRef getPlayer(@Nonnull UUID uuid) {
        for (PlayerRef p : players) {
            if (p.getUuid().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    /** The online players (a live read-only view). */
    @Nonnull
    public List<PlayerRef> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    /** Host side: a player came online. */
    public void addPlayer(@Nonnull PlayerRef player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    /** Host side: a player went offline. */
    public void removePlayer(@Nonnull PlayerRef player) {
        players.remove(player);
    }
}
