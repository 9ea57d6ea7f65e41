/*
 * Answers whether a block rectangle, padded by MARGIN, meets a structure already laid out by the
 * generator named in WORLDGEN_CLASS. overlaps finds that generator by walking the wrapper chain in
 * hylamityGen. It then reads the generator's private placement service and definitions supplier
 * through handles cached per class in ACCESS, and asks the service for reserved bounds in the
 * padded area. Any reflective or runtime failure sets failedOnce, after which every call returns
 * false at once.
 */
package com.jalrator.structurev2.compat;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.jalrator.structurev2.paste.Worldgen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Checks whether an area overlaps a Hylamity structure, even if Hylamity sits behind generator wrappers. */
public final class HylamityCompat {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private static final String WORLDGEN_CLASS =
            "dev.hylamity_team.hylamity.features.structures.worldgen.HylamityStructureWorldGen";

    /** Extra blocks kept clear around every Hylamity footprint. */
    public static final int MARGIN = 4;

    /** How many wrapper generators are unwrapped while looking for Hylamity. */
    private static final int MAX_WRAP_DEPTH = 4;

    /** Layout queries taking at least this many milliseconds are logged. */
    private static final long SLOW_MS = 10L;

    /**
     * Holds the two private fields and the query method found for the generator class, so later
     * calls skip the lookups.
     */
    private record Access(Field placementService, Field definitions, Method collectInArea) {
    }

    /** Reflective access to Hylamity internals, empty if they cannot be read. */
    private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
        @Override
        protected Optional<Access> computeValue(Class<?> type) {
            // ClassValue caches per class, so any other generator class caches an empty result and
            // is never inspected again.
            if (!WORLDGEN_CLASS.equals(type.getName())) return Optional.empty();
            try {
                Field service = type.getDeclaredField("placementService");
                Field defs = type.getDeclaredField("definitionsSupplier");
                service.setAccessible(true);
                defs.setAccessible(true);
                // The query is looked up on the field's declared type, and its seven parameter
                // types must match exactly. Otherwise getMethod throws and the cached access stays
                // empty.
                Method collect = service.getType().getMethod("collectReservedBoundsInArea",
                        List.class, World.class, ChunkGenerator.class,
                        int.class, int.class, int.class, int.class);
                LOGGER.atInfo().log(
                        "[StructureV2] Hylamity detected - StructureV2 structures keep clear of Hylamity structures");
                return Optional.of(new Access(service, defs, collect));
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.atWarning().log(
                        "[StructureV2] Hylamity found but its structure layout cannot be read (%s) - overlap check off", e);
                return Optional.empty();
            }
        }
    };

    /** Set after a failed check; turns the check off until restart. */
    private static volatile boolean failedOnce;

    private HylamityCompat() {
    }

    /**
     * Whether a Hylamity structure stands in the area or within {@link #MARGIN} blocks of it.
     */
    public static boolean overlaps(@Nonnull World world, int minX, int minZ, int maxX, int maxZ) {
        // After one failure this skips all work, so a failing reflective call and its warning are
        // not repeated on every placement.
        if (failedOnce) return false;

        Object hylamity = hylamityGen(world.getChunkStore().getGenerator());
        if (hylamity == null) return false;

        Access access = ACCESS.get(hylamity.getClass()).orElse(null);
        ChunkGenerator chunkGen = Worldgen.chunkGenerator(world);
        if (access == null || chunkGen == null) return false;

        try {
            Object service = access.placementService().get(hylamity);
            Supplier<?> defs = (Supplier<?>) access.definitions().get(hylamity);
            Object definitions = defs.get();
            // A null service, definitions that are not a list, or an empty list leave nothing to
            // reserve, so the area counts as free.
            if (service == null || !(definitions instanceof List<?> rawDefs) || rawDefs.isEmpty()) return false;

            long t0 = System.nanoTime();
            // The bounds grow by MARGIN on every side: an x range of 10..20 is queried as 6..24.
            Object found = access.collectInArea().invoke(service, rawDefs, world, chunkGen,
                    minX - MARGIN, minZ - MARGIN, maxX + MARGIN, maxZ + MARGIN);
            // Integer division truncates, so a 9.9 ms query gives 9 and is not logged.
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            if (ms >= SLOW_MS) {
                LOGGER.atFine().log("[StructureV2] Hylamity layout query took %d ms in %s", ms, world.getName());
            }
            // Only a non-empty returned list counts as an overlap; null or any other type reads as
            // free.
            return found instanceof List<?> hits && !hits.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException e) {
            failedOnce = true;
            LOGGER.atWarning().log(
                    "[StructureV2] Hylamity overlap check failed (%s) - turned off until restart", e);
            return false;
        }
    }

    /**
     * Finds the Hylamity generator in the wrapper chain, or {@code null} if there is none.
     */
    @Nullable
    private static Object hylamityGen(@Nullable IWorldGen gen) {
        int depth = 0;
        // At most MAX_WRAP_DEPTH + 1 generators are examined, the outer one included, which bounds
        // the walk even if unwrapping never returns null.
        for (IWorldGen g = gen; g != null && depth <= MAX_WRAP_DEPTH; g = Worldgen.wrapped(g), depth++) {
            if (WORLDGEN_CLASS.equals(g.getClass().getName())) return g;
            // The plain chunk generator ends the wrapper chain.
            if (g instanceof ChunkGenerator) return null;
        }
        return null;
    }
}
