/*
 * Stand-in for the Hytale server's IWorldGen: a world's terrain generator. The stand-in's only
 * generator is builtin.worldgen.chunk.ChunkGenerator; ChunkStore asks it for the terrain height of
 * each column when it generates a new chunk.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** A world generator. */
public interface IWorldGen {
}
