/*
 * Tests a block rectangle, padded by a margin, against the claims of two optional claim mods
 * reached only through reflection. resolve looks up their entry points once under a lock. If
 * anything is missing, it leaves that mod's presence handle (qlcClaimAtChunk or scChunks) null.
 * installed and overlaps both call resolve first. overlaps checks every chunk in the padded area
 * against both sources and then tests the QLC region lists by block bounds. Any error reads as no
 * claim.
 */
package com.jalrator.structurev2.compat;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Checks areas against the land claims of supported claim mods. */
public final class LandClaims {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private static final String QLC_PLUGIN = "net.evilcraft.questlinesclaims.QuestLinesClaimsPlugin";
    private static final String QLC_REGION = "net.evilcraft.questlinesclaims.data.AdminRegion";
    private static final String SC_MANAGER = "com.buuz135.simpleclaims.claim.ClaimManager";
    private static final String SC_CHUNK_INFO = "com.buuz135.simpleclaims.claim.chunk.ChunkInfo";

    /**
     * resolve writes this last, after every Method field, so a thread that reads it as true
     * through the volatile read also sees those fields.
     */
    private static volatile boolean resolved;

    // QLC: QuestLinesClaimsPlugin.getInstance().getApi().getClaimAtChunk / getAllRegions()
    @Nullable private static Method qlcInstance, qlcApi, qlcClaimAtChunk, qlcAllRegions;
    // QLC guild hall regions, optional
    @Nullable private static Method qlcGuildHalls;
    // QLC AdminRegion geometry, read off each registered region
    @Nullable private static Method rWorld, rMinX, rMaxX, rMinZ, rMaxZ;

    // SC: ClaimManager.getInstance().getChunks(): Map<world, Map<chunkKey, ChunkInfo>>
    @Nullable private static Method scInstance, scChunks, scKey;

    private LandClaims() {}

    /** Names of the installed supported claim mods, e.g. {@code "Questlines Claims, SimpleClaims"}, or empty if none. */
    @Nonnull
    public static String installed() {
        resolve();
        List<String> names = new ArrayList<>(2);
        // Presence is judged by the handle that resolve nulls on failure, so a mod that resolved
        // only partly is not listed.
        if (qlcClaimAtChunk != null) names.add("Questlines Claims");
        if (scChunks != null) names.add("SimpleClaims");
        return String.join(", ", names);
    }

    /** Whether the area, grown by {@code margin} blocks, touches claimed land in {@code world}. */
    public static boolean overlaps(@Nonnull String world, int minX, int minZ, int maxX, int maxZ, int margin) {
        resolve();
        if (qlcClaimAtChunk == null && scChunks == null) return false;

        // The margin is applied in blocks; claims are then checked per chunk.
        int x0 = minX - margin, z0 = minZ - margin, x1 = maxX + margin, z1 = maxZ + margin;

        try {
            // Each handle is invoked only when its mod resolved. A null plugin instance or API
            // drops that source from the check.
            Object qlcPlugin = qlcClaimAtChunk != null ? qlcInstance.invoke(null) : null;
            Object qlc = qlcPlugin != null ? qlcApi.invoke(qlcPlugin) : null;
            Object scManager = scChunks != null ? scInstance.invoke(null) : null;
            // SimpleClaims keeps the claimed chunks of each world, keyed by formatted chunk coordinates.
            Map<?, ?> sc = scManager != null && scChunks.invoke(scManager) instanceof Map<?, ?> all
                    && all.get(world) instanceof Map<?, ?> inWorld ? inWorld : null;
            // A world absent from the SC map has no claims there, so if QLC is also unavailable
            // the area is free.
            if (qlc == null && sc == null) return false;

            // Both block bounds are converted to chunk coordinates and the loops include both
            // ends, so a claim on any chunk the padded area touches counts, even if the area only
            // grazes it.
            int cx1 = ChunkUtil.chunkCoordinate(x1), cz1 = ChunkUtil.chunkCoordinate(z1);
            for (int cx = ChunkUtil.chunkCoordinate(x0); cx <= cx1; cx++) {
                for (int cz = ChunkUtil.chunkCoordinate(z0); cz <= cz1; cz++) {
                    if (qlc != null && qlcClaimAtChunk.invoke(qlc, world, cx, cz) != null) return true;
                    // The SC key is built by the mod's own static formatCoordinates, so lookups
                    // always use its key format.
                    if (sc != null && sc.get(scKey.invoke(null, cx, cz)) != null) return true;
                }
            }
            // Also check the QLC admin and guild hall regions by their block bounds.
            return qlc != null && (regionHit(qlcAllRegions.invoke(qlc), world, x0, z0, x1, z1)
                    || qlcGuildHalls != null && regionHit(qlcGuildHalls.invoke(qlc), world, x0, z0, x1, z1));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A claim mod API failed or changed: treat the area as free.
            LOGGER.atFine().withCause(e).log(
                    "[StructureV2] Land claim check failed, treating the area as free");
            // Returning false lets placement go ahead when a claim mod throws. The cause is logged
            // only at fine level.
            return false;
        }
    }

    /**
     * Reports whether any region in the given world has block bounds that meet x0..x1 by z0..z1,
     * all inclusive. A non-list argument and null entries are ignored.
     */
    private static boolean regionHit(@Nullable Object list, @Nonnull String world, int x0, int z0, int x1, int z1)
            throws ReflectiveOperationException {
        if (!(list instanceof List<?> regions)) return false;
        for (Object r : regions) {
            if (r == null || !world.equals(rWorld.invoke(r))) continue;
            // This is an interval overlap test on both axes. A region 100..120 meets an area
            // 115..130 because 100 <= 130 and 120 >= 115, and shared edges count.
            if ((int) rMinX.invoke(r) <= x1 && (int) rMaxX.invoke(r) >= x0
                    && (int) rMinZ.invoke(r) <= z1 && (int) rMaxZ.invoke(r) >= z0) return true;
        }
        return false;
    }

    /** Looks up the claim mod APIs once by reflection; a missing or incompatible mod stays off. */
    private static void resolve() {
        // The unsynchronized read keeps later calls lock-free. The second read inside the lock
        // stops two threads from resolving at once.
        if (resolved) return;
        synchronized (LandClaims.class) {
            if (resolved) return;
            try {
                Class<?> plugin = Class.forName(QLC_PLUGIN);
                Method api = plugin.getMethod("getApi");
                Class<?> apiClass = api.getReturnType();
                Class<?> region = Class.forName(QLC_REGION);
                rWorld = region.getMethod("getWorldName");
                rMinX = region.getMethod("getBoundsMinX");
                rMaxX = region.getMethod("getBoundsMaxX");
                rMinZ = region.getMethod("getBoundsMinZ");
                rMaxZ = region.getMethod("getBoundsMaxZ");
                qlcAllRegions = apiClass.getMethod("getAllRegions");
                // The guild hall method is optional, so its absence alone does not turn QLC off.
                try {
                    qlcGuildHalls = apiClass.getMethod("getAllGuildHallRegions");
                } catch (NoSuchMethodException ignored) {
                    qlcGuildHalls = null; // QLC without guild hall regions
                }
                qlcInstance = plugin.getMethod("getInstance");
                qlcApi = api;
                // Assigned last because a non-null qlcClaimAtChunk marks QLC as usable. A failure
                // before this line leaves it unset, and the catch clears it anyway.
                qlcClaimAtChunk = apiClass.getMethod("getClaimAtChunk", String.class, int.class, int.class);
                LOGGER.atInfo().log("[StructureV2] Questlines Claims found: structures stay off claimed land");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                qlcClaimAtChunk = null; // QLC missing or incompatible
            }
            try {
                Class<?> manager = Class.forName(SC_MANAGER);
                scInstance = manager.getMethod("getInstance");
                scKey = Class.forName(SC_CHUNK_INFO).getMethod("formatCoordinates", int.class, int.class);
                // The same rule applies to SC: scChunks is set last and is the presence flag.
                // scInstance and scKey may stay set after a failure, but overlaps only uses them
                // when scChunks is non-null.
                scChunks = manager.getMethod("getChunks");
                LOGGER.atInfo().log("[StructureV2] SimpleClaims found: structures stay off claimed land");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                scChunks = null;
            }
            // This is set even when both lookups fail, so a missing mod is looked up only once per
            // run.
            resolved = true;
        }
    }
}
