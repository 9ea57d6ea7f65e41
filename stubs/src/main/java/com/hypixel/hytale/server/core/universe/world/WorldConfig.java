/*
 * Stand-in for the Hytale server's WorldConfig: the settings of a world the plugin reads: seed,
 * game mode and the spawn provider's spawn points.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.GameMode;

import javax.annotation.Nonnull;

/** A world's settings. */
public class WorldConfig {

    private final long seed;
    private volatile GameMode gameMode;
    private final SpawnProvider spawnProvider;

    public WorldConfig(long seed, @Nonnull GameMode gameMode, @Nonnull Transform... spawnPoints) {
        this.seed = seed;
        this.gameMode = gameMode;
        this.spawnProvider = new SpawnProvider(spawnPoints);
    }

    /** The world generation seed. */
    public long getSeed() {
        return seed;
    }

    /** The world's default game mode. */
    @Nonnull
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Host side: changes the world's default game mode. */
    public void setGameMode(@Nonnull GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Nonnull
    public SpawnProvider getSpawnProvider() {
        return spawnProvider;
    }

    /** Where players spawn. */
    public static final class SpawnProvider {
        private final Transform[] spawnPoints;

        private SpawnProvider(@Nonnull Transform[] spawnPoints) {
            this.spawnPoints = spawnPoints.clone();
        }

        /** The spawn points (a copy of the array). */
        @Nonnull
        public Transform[] getSpawnPoints() {
            return spawnPoints.clone();
        }
    }
}
