/*
 * Gives commands a way to place structures by hand and to inspect or reset paste state in running
 * worlds. forcePlace resolves a rule id or prefab token through one shared StructureSpawnResolver.
 * It then runs checks in a fixed order: provider, buffer load, missing blocks, loaded chunk. After
 * that it probes a surface height and queues a manual paste, reporting the outcome as an int code
 * in PlaceResult. The read methods look up per-world state with peek and return null or empty when
 * none exists. clearPending uses get and empties the in-memory queues, then the persisted lists.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.core.WorldDataService;
import com.jalrator.structurev2.paste.LoadGuard;
import com.jalrator.structurev2.paste.PasteProgressChat;
import com.jalrator.structurev2.paste.PasteServiceImpl;
import com.jalrator.structurev2.paste.PasteWorldState;
import com.jalrator.structurev2.paste.PasteWorlds;
import com.jalrator.structurev2.paste.PendingPaste;
import com.jalrator.structurev2.paste.PrefabResolver;
import com.jalrator.structurev2.rules.StructureRuleRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The command-facing placement surface for running worlds:
 *
 * <ul>
 *   <li>the {@link PlaceResult} result contract (callers branch on the {@code code} int);
 *   <li>{@link #forcePlace}/{@link #forcePlaceNear}: manual placement honouring the provider gates;
 *   <li>{@link #clearPending}: drops a world's pending and latent paste entries and writes the
 *       empty lists through to world data;
 *   <li>{@link #reloadRules}: re-reads the rules and refreshes the rule caches;
 *   <li>the pending/latent lists and progress telemetry.
 * </ul>
 */
public final class PlacementAdmin {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** The paste was queued. */
    public static final int PLACED = 0;

    /**
     * The token named neither a rule nor a prefab; it is the only code whose result carries
     * suggestions, with an empty prefab key and y of 0.
     */
    public static final int UNKNOWN_PREFAB = 1;

    /** No installed provider handles the prefab, or it has missing blocks. */
    public static final int PROVIDER_REQUIRED = 2;

    /** The prefab's buffer couldn't be loaded. */
    public static final int LOAD_FAILED = 3;

    /** The base chunk isn't in memory, so the placement height can't be probed. */
    public static final int CHUNK_UNLOADED = 4;

    /**
     * The checks all passed but queuePaste returned an empty Optional.
     */
    public static final int PASTE_FAILED = 5;

    private final PlacementModule module;
    private final StructureRuleRegistry rules;
    private final WorldDataService worldData;
    private final PasteWorlds worlds;
    private final PasteServiceImpl pastes;
    private final PrefabResolver resolver;
    private final ProviderGate gate;
    private final StructureSpawnResolver spawnResolver;
    private final PasteProgressChat progressChat;

    /** @param code one of the result-code constants. */
    public record PlaceResult(
            int code,
            @Nonnull String prefabKey,
            @Nonnull String label,
            int x,
            int y,
            int z,
            @Nonnull List<String> suggestions) {
        public boolean placed() {
            return code == PLACED;
        }
    }

    /** The world's {@link LoadGuard}, or null if its state hasn't been created yet. */
    @Nullable
    public LoadGuard guard(@Nonnull String worldName) {
        // peek reports a missing world state as null, so this method can return null.
        PasteWorldState state = worlds.peek(worldName);
        return state == null ? null : state.guard();
    }

    PlacementAdmin(
            @Nonnull PlacementModule module,
            @Nonnull StructureRuleRegistry rules,
            @Nonnull WorldDataService worldData,
            @Nonnull PasteWorlds worlds,
            @Nonnull PasteServiceImpl pastes,
            @Nonnull PrefabResolver resolver,
            @Nonnull ProviderGate gate,
            @Nonnull PasteProgressChat progressChat) {
        this.module = module;
        this.rules = rules;
        this.worldData = worldData;
        this.worlds = worlds;
        this.pastes = pastes;
        this.resolver = resolver;
        this.gate = gate;
        // Built here from the same rules and resolver so that forcePlace, resolve and suggest all
        // match tokens identically.
        this.spawnResolver = new StructureSpawnResolver(rules, resolver);
        this.progressChat = progressChat;
    }

    /** Command-friendly wrapper over {@link #forcePlace}: the result code (0 when placed). */
    public int forcePlaceNear(@Nonnull World world, double x, double z, @Nonnull String entryIdOrPrefab) {
        // Drops the key, label, coordinates and suggestions, keeping only the code.
        return forcePlace(world, x, z, entryIdOrPrefab).code();
    }

    /**
     * Force-places one prefab at {@code (x, z)}, snapped to the column's surface: the water surface
     * if there is one, otherwise the first air block above the highest non-empty block, falling back
     * to the column height + 1. An unresolved token returns suggestions; the provider gates apply.
     */
    @Nonnull
    public PlaceResult forcePlace(@Nonnull World world, double x, double z, @Nonnull String entryIdOrPrefab) {
        // floor rather than an int cast so negative positions map to the containing block: x =
        // -0.5 gives -1, where a cast would give 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        StructureSpawnResolver.Result resolved = spawnResolver.resolve(entryIdOrPrefab);
        if (resolved == null) {
            // names neither a rule nor a prefab: hand back near-misses
            return new PlaceResult(
                    UNKNOWN_PREFAB,
                    "",
                    entryIdOrPrefab,
                    bx,
                    0,
                    bz,
                    spawnResolver.suggest(entryIdOrPrefab, 5));
        }

        String key = resolved.prefabKey();
        // Checked against both the entry id and the prefab key before any buffer work.
        if (gate.missingProviderFor(resolved.entryId(), key)) {
            return result(PROVIDER_REQUIRED, resolved, bx, 0, bz);
        }
        // A null buffer ends with LOAD_FAILED before the missing-blocks resolve below is
        // attempted.
        if (resolver.buffer(key, true) == null) {
            return result(LOAD_FAILED, resolved, bx, 0, bz);
        }
        // a prefab with missing blocks is held back like a missing provider
        PrefabResolver.ResolvedPrefab prefab = resolver.resolve(key, null, null, false);
        // A null resolve result skips this check and continues to the chunk test.
        if (prefab != null && gate.hasMissingBlocks(prefab)) {
            return result(PROVIDER_REQUIRED, resolved, bx, 0, bz);
        }
        // the base chunk must be in memory: the placement altitude below probes blocks
        if (WorldBlocks.worldChunkIfInMemory(world, bx, bz) == null) {
            return result(CHUNK_UNLOADED, resolved, bx, 0, bz);
        }
        int y = surfaceY(world, bx, bz);
        // surfaceY returns -1 when it finds nothing, so a column height of 64 would place at y 65.
        if (y < 1) {
            // no surface found by probing: fall back to the column height + 1
            y = WorldBlocks.columnHeightIfLoaded(world, bx, bz) + 1;
        }
        Optional<PasteInfo> queued = pastes.queuePaste(world, "manual", key, bx, y, bz, null, false);
        return result(queued.isPresent() ? PLACED : PASTE_FAILED, resolved, bx, y, bz);
    }

    /** Resolves a rule id or prefab token through the same resolver {@link #forcePlace} uses. */
    @Nullable
    public StructureSpawnResolver.Result resolve(@Nullable String entryIdOrPrefab) {
        return spawnResolver.resolve(entryIdOrPrefab);
    }

    /** Near-misses for an unresolved token, for a "did you mean" list. */
    @Nonnull
    public List<String> suggest(@Nullable String input, int limit) {
        return spawnResolver.suggest(input, limit);
    }

    /**
     * Drops a world's pending and latent paste entries, drains its slice queue, clears its
     * occupation and writes the empty lists through to world data.
     *
     * @return the number of pending and latent entries removed
     */
    public int clearPending(@Nonnull String worldName) {
        PasteWorldState state = worlds.get(worldName);
        // Sum of both clear counts: 3 pending plus 2 latent reports 5.
        int removed = state.pending().clear() + state.latent().clear();

        // release the slice queue and the occupancy ledger too
        while (state.pollSlice() != null) {
            // drain
        }
        state.occupation().clear();

        // Empty lists are written through so the persisted world data matches the cleared
        // in-memory state.
        worldData.setPending(worldName, List.of());
        worldData.setLatent(worldName, List.of());
        LOGGER.atInfo().log("[StructureV2] Cleared %d pending/latent paste(s) in %s", removed, worldName);
        return removed;
    }

    // ------------------------------------------------------------------ //
    // Read-only telemetry                                                //
    // ------------------------------------------------------------------ //

    /** Pending pastes in a world. */
    @Nonnull
    public List<PasteInfo> pending(@Nonnull String world) {
        return pastes.pending(world);
    }

    /**
     * One paste's live progress: how many of its chunks have completed.
     *
     * @param completed chunks completed so far
     * @param expected the expected chunk count
     */
    public record PasteProgress(@Nonnull PasteInfo info, int completed, int expected) {
        /** {@code completed / expected} capped at 1, or 0 when {@code expected} isn't positive. */
        public double ratio() {
            // Example: 3 of 4 gives 0.75; 5 of 4 is capped at 1.0; an expected count of 0 gives 0
            // instead of dividing by zero.
            return expected <= 0 ? 0.0 : Math.min(1.0, completed / (double) expected);
        }
    }

    /** Progress of every incomplete pending paste in a world; empty if the world has no state. */
    @Nonnull
    public List<PasteProgress> pendingProgress(@Nonnull String world) {
        PasteWorldState state = worlds.peek(world);
        if (state == null) {
            return List.of();
        }
        List<PasteProgress> out = new ArrayList<>();
        // Only incomplete entries are reported; finished pastes do not appear.
        for (PendingPaste p : state.pending().incomplete()) {
            out.add(
                    new PasteProgress(
                            p.info(),
                            p.completedCount(),
                            p.expectedChunkCount()));
        }
        // Copied so callers get an unmodifiable list.
        return List.copyOf(out);
    }

    /** Latent (reserved, not yet pasted) entries in a world. */
    @Nonnull
    public List<PasteInfo> latent(@Nonnull String world) {
        return pastes.latent(world);
    }

    // ------------------------------------------------------------------ //
    // Rules hot-reload                                                   //
    // ------------------------------------------------------------------ //

    /** Re-reads the structure rules and refreshes the module's rule caches. */
    public void reloadRules() {
        // Rules are reloaded before the caches are refreshed, so the caches rebuild from the new
        // rule set.
        int count = rules.reload();
        module.refreshRuleCachesAfterReload();
        LOGGER.atInfo().log("[StructureV2] Reloaded %d structure rule(s)", count);
    }

    /** Whether the per-paste progress chat line is on. */
    public boolean isProgressChatEnabled() {
        return progressChat.isEnabled();
    }

    /** Toggles the per-paste progress chat line at runtime. */
    public void setProgressChatEnabled(boolean enabled) {
        progressChat.setEnabled(enabled);
    }

    /**
     * Column surface at {@code (x, z)}: the fluid surface if there is one, otherwise the block above
     * the highest non-empty block between y 319 and 1; -1 when neither is found.
     */
    public static int surfaceY(@Nonnull World world, int x, int z) {
        int water = WaterSurfaceHeight.fluidSurfaceFromWorld(world, x, z);
        // A fluid surface at 1 or above wins, even if solid blocks lie elsewhere in the column.
        if (water >= 1) return water;
        // Scans downward and treats block id 0 as empty; y 0 is never probed. Example: highest
        // non-empty block at 70 returns 71.
        for (int y = WaterSurfaceHeight.TOP_Y; y >= 1; y--) {
            if (WorldBlocks.blockId(world, x, y, z) != 0) {
                return y + 1;
            }
        }
        return -1;
    }

    @Nonnull
    private static PlaceResult result(int code, @Nonnull StructureSpawnResolver.Result r, int x, int y, int z) {
        // Non-unknown results always carry an empty suggestion list.
        return new PlaceResult(code, r.prefabKey(), r.label(), x, y, z, List.of());
    }
}
