/*
 * Stand-in for the Hytale server's World: one world with its own thread. The thread ticks 30 times
 * a second: each tick it ticks every registered entity-store TickingSystem with the world's entity
 * store and loads the chunks around each player (ChunkStore.loadAround); between ticks it runs the
 * tasks handed to execute() as they arrive. execute() throws SkipSentryException once the world
 * has stopped. The save path is a real folder.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.plugin.registry.SystemRegistry;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/** A world: its thread, stores, players and settings. */
public class World implements Executor {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /** Ticks per second. */
    public static final int TPS = 30;
    /** Chunks loaded around each player: a square of this radius (in chunks). */
    public static final int VIEW_RADIUS = 4;

    private final String name;
    private final Path savePath;
    private final WorldConfig config;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean accepting = true;
    private volatile boolean running;

    /** Host side: a world saving under {@code savePath} (created); its thread starts with {@link #start()}. */
    public World(@Nonnull String name, @Nonnull Path savePath, @Nonnull WorldConfig config) {
        this.name = name;
        this.savePath = savePath;
        this.config = config;
        try {
            Files.createDirectories(savePath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
        this.thread = new Thread(this::loop, "WorldThread - " + name);
        this.thread.setDaemon(true);
    }

    @Nonnull
    public String getName() {
        return name;
    }

    /** The world's own folder. */
    @Nonnull
    public Path getSavePath() {
        return savePath;
    }

    @Nonnull
    public WorldConfig getWorldConfig() {
        return config;
    }

    @Nonnull
    public EntityStore getEntityStore() {
        return entityStore;
    }

    @Nonnull
    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    /** The players in this world (a live read-only view). */
    @Nonnull
    public List<PlayerRef> getPlayerRefs() {
        return Collections.unmodifiableList(players);
    }

    /** Host side: a player entered this world. */
    public void addPlayerRef(@Nonnull PlayerRef player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    /** Host side: a player left this world. */
    public void removePlayerRef(@Nonnull PlayerRef player) {
        players.remove(player);
    }

    /** Ticks per second. */
    public int getTps() {
        return TPS;
    }

    /** Whether the world still runs (accepts tasks). */
    public boolean isAlive() {
        return accepting;
    }

    /** Whether the calling thread is this world's thread. */
    public boolean isInThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * Runs {@code task} on the world thread (queued, also when called from that thread).
     *
     * @throws SkipSentryException when the world has stopped
     */
    @Override
    public void execute(@Nonnull Runnable task) {
        if (task == null) {
            throw new NullPointerException("task");
        }
        if (!accepting) {
            throw new SkipSentryException("World " + name + " is not accepting tasks");
        }
        tasks.add(task);
    }

    /** Host side: starts the world thread. */
    public void start() {
        running = true;
        thread.start();
    }

    /**
     * Host side: stops the world: no new tasks are accepted, the tasks already queued still run,
     * then the thread ends (waited for up to 10 seconds; not when called on the world thread).
     */
    public void stop() {
        accepting = false;
        running = false;
        if (!isInThread() && thread.isAlive()) {
            try {
                thread.join(TimeUnit.SECONDS.toMillis(10));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        final long tickNanos = TimeUnit.SECONDS.toNanos(1) / TPS;
        long last = System.nanoTime();
        long next = last;
        while (running) {
            long now = System.nanoTime();
            tick((now - last) / 1e9f);
            last = now;
            next += tickNanos;
            if (next < System.nanoTime() - tickNanos) {
                next = System.nanoTime(); // far behind: do not try to catch up
            }
            runTasksUntil(next);
        }
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
    }

    private void runTasksUntil(long deadline) {
        while (running) {
            long wait = deadline - System.nanoTime();
            if (wait <= 0) {
                return;
            }
            Runnable task;
            try {
                task = tasks.poll(wait, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (task != null) {
                runTask(task);
            }
        }
    }

    private void runTask(@Nonnull Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError | AssertionError e) {
            LOGGER.atSevere().withCause(e).log("Task failed in world %s", name);
        }
    }

    private void tick(float dt) {
        List<TickingSystem<EntityStore>> systems = SystemRegistry.getSystems();
        for (int i = 0; i < systems.size(); i++) {
            try {
                systems.get(i).tick(dt, i, entityStore.getStore());
            } catch (RuntimeException | LinkageError e) {
                LOGGER.atSevere().withCause(e).log("System %s failed in world %s",
                        systems.get(i).getClass().getName(), name);
            }
        }
        for (PlayerRef player : players) {
            Transform t = player.getTransform();
            if (t != null) {
                try {
                    chunkStore.loadAround(t.getPosition().x, t.getPosition().z, VIEW_RADIUS);
                } catch (RuntimeException e) {
                    LOGGER.atSevere().withCause(e).log("Chunk loading failed in world %s", name);
                }
            }
        }
    }
}
