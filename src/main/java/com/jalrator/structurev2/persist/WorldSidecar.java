/*
 * Names the sidecar file for a world and joins AtomicJsonFile and SidecarCodec into a load path
 * and a save path. read parses and decodes the file; on a JsonParseException from either step it
 * quarantines the file first and only then decodes the .bak, marking the result as recovered.
 * write encodes and pretty-prints the data, then passes the text to the atomic write, which
 * refreshes .bak from the current file only when that file still parses.
 */
package com.jalrator.structurev2.persist;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Facade for StructureV2's per-world spawn sidecar ({@code structurev2-spawns.json} under the world's
 * save root).
 *
 * <p>This class is deliberately thin: it only names the file and wires the read/decode and
 * encode/write halves together. The parsing lives in {@link SidecarCodec} (pure, JSON &lt;&rarr; model)
 * and the disk mechanics in {@link AtomicJsonFile} (parse, quarantine, backup, atomic write).
 *
 * <p>A bare JSON array is the version-1 spawn-only format; an object without a {@code version} key is
 * read as version 2; files are written at {@link #SCHEMA_VERSION}.
 *
 * <p>Storage rules:
 * <ul>
 *   <li>An <b>unparsable</b> file is quarantined and the {@code .bak} copy is restored &mdash; only a
 *   corrupt file reaches the backup.</li>
 *   <li>A file that exists but <b>cannot be read</b> (permissions, IO error) propagates: treating it
 *   as "there were simply no spawns" would lose every recorded spawn in the world.</li>
 *   <li>A newer {@code version} is read best-effort; every key it does not understand is dropped on
 *   the next save.</li>
 * </ul>
 */
public final class WorldSidecar {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** File name under a world's save root. */
    public static final String FILE_NAME = "structurev2-spawns.json";

    /** Current on-disk schema version. */
    public static final int SCHEMA_VERSION = 3;

    /** Provider id of the section the legacy top-level boss keys belong to. */
    public static final String LEGACY_BOSS_PROVIDER_ID = "examplemods:DungeonBosses";

    private WorldSidecar() {
    }

    /** Path of {@code FILE_NAME} under the world's save root. */
    @Nonnull
    public static Path fileFor(@Nonnull World world) {
        // The world's save path is joined with the fixed file name, so each world has its own
        // sidecar.
        return world.getSavePath().resolve(FILE_NAME);
    }

    /**
     * Reads and decodes the world's sidecar file.
     *
     * @param file      path from {@link #fileFor(World)}
     * @param worldName the external world name this file belongs to (default for records that omit it)
     * @return the decoded data; {@link WorldSidecarData#EMPTY} when the file is absent, or the data
     *         recovered from the backup (with the recovery flag set) when it was corrupt.
     * @throws IOException when the file exists but cannot be read at all, or a corrupt file cannot be
     *     quarantined &mdash; NOT when its contents are malformed (that is quarantined and recovered
     *     from the backup).
     */
    @Nonnull
    public static WorldSidecarData read(@Nonnull Path file, @Nonnull String worldName) throws IOException {
        // The catch also covers decode, so a file that parses but whose root is neither an array
        // nor an object is quarantined just like malformed text.
        try {
            JsonElement root = AtomicJsonFile.read(file);
            if (root == null) {
                return WorldSidecarData.EMPTY;
            }
            return SidecarCodec.decode(root, worldName);
        } catch (JsonParseException corrupt) {
            // Quarantine runs before recovery, so the next write finds no file at the target and
            // cannot overwrite the bad bytes; if the move throws, the IOException leaves read and
            // no recovery is tried.
            Path moved = AtomicJsonFile.quarantine(file);
            LOGGER.atWarning().withCause(corrupt).log("[StructureV2] Spawn sidecar %s is corrupt; moved to %s",
                    file, moved);
            // With the corrupt file moved away, the next save's backup step has nothing to copy,
            // so the .bak used here stays in place until a readable file exists again.
            return recoverFromBackup(file, worldName);
        }
    }

    @Nonnull
    private static WorldSidecarData recoverFromBackup(@Nonnull Path file, @Nonnull String worldName) {
        // readBackup already logs and swallows a .bak that is unreadable or malformed, so only
        // decode failures remain for the catch below.
        JsonElement bak = AtomicJsonFile.readBackup(file);
        if (bak != null) {
            try {
                WorldSidecarData d = SidecarCodec.decode(bak, worldName);
                LOGGER.atWarning().log("[StructureV2] Restored world %s from %s (%s spawns)",
                        worldName, AtomicJsonFile.backupOf(file), d.spawns().size());
                // Rebuilt with every decoded field but with the recovery flag set to true, so
                // callers can tell restored data from a normal load.
                return new WorldSidecarData(d.spawns(), d.pending(), d.latent(), d.providers(), true, d.fileVersion());
            } catch (JsonParseException e) {
                LOGGER.atWarning().withCause(e).log("[StructureV2] Backup sidecar for world %s is unusable", worldName);
            }
        }
        // With no usable backup, the result carries null for every collection and version 0, still
        // flagged as recovered.
        return new WorldSidecarData(null, null, null, null, true, 0);
    }

    /**
     * Writes {@code data} to {@code file} at the current {@link #SCHEMA_VERSION}: the current copy is
     * kept as a {@code .bak}, then the new document replaces {@code file} atomically.
     *
     * @throws IOException when {@code file} cannot be written &mdash; the caller must not assume the
     *     save took place
     */
    public static void write(@Nonnull Path file, @Nonnull WorldSidecarData data) throws IOException {
        // The whole document is encoded and rendered in memory before any file is touched, so a
        // failure while encoding leaves the disk unchanged.
        AtomicJsonFile.write(file, AtomicJsonFile.toPrettyJson(SidecarCodec.encode(data)));
    }
}
