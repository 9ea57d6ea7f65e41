/*
 * Finds the vanilla ChunkGenerator behind a world's generator, looking through generators that
 * hold another generator in an instance field. The field is located by reflection once per runtime
 * class and cached in a ClassValue. wrapped reads that field on one instance, and chunkGenerator
 * follows the chain down to a fixed depth. seed gives the world seed truncated to int.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access to the server's worldgen. A world whose generator isn't a vanilla {@code ChunkGenerator}
 * may wrap one in a field, and the wrapper class varies, so the discovery is class-agnostic (once
 * per generator class): find the {@link IWorldGen}-typed instance field.
 */
public final class Worldgen {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Unwrap depth cap. */
    private static final int MAX_WRAP_DEPTH = 4;

    /** Per class: the instance field holding a wrapped {@link IWorldGen} (empty = not a wrapper). */
    private static final ClassValue<Optional<Field>> DELEGATE = new ClassValue<>() {
        // Walks the class and its superclasses, stopping before Object, and takes the first
        // non-static field whose declared type is an IWorldGen. If setAccessible fails, empty is
        // cached for that class, so it counts as not a wrapper from then on.
        @Override protected Optional<Field> computeValue(final Class<?> type) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & Modifier.STATIC) != 0) continue;
                    if (!IWorldGen.class.isAssignableFrom(f.getType())) continue;
                    try {
                        f.setAccessible(true);
                        LOGGER.atInfo().log("[StructureV2] World generator %s wraps another generator "
                            + "(field %s) - using the wrapped one", type.getName(), f.getName());
                        return Optional.of(f);
                    } catch (final RuntimeException e) {
                        LOGGER.atWarning().log("[StructureV2] World generator %s: cannot read its wrapped "
                            + "generator (%s)", type.getName(), e);
                        return Optional.empty();
                    }
                }
            }
            return Optional.empty();
        }
    };

    private Worldgen() {}

    /**
     * The vanilla generator backing {@code world}, unwrapping any wrapped one. Null when the world has
     * no vanilla generator within the wrapper chain.
     */
    @SuppressWarnings("deprecation")
    @Nullable
    public static ChunkGenerator chunkGenerator(@Nonnull final World world) {
        IWorldGen gen = world.getChunkStore().getGenerator();
        // Depth 0 is the world's own generator, so up to five generators are checked; the loop
        // also ends as soon as wrapped returns null.
        for (int i = 0; i <= MAX_WRAP_DEPTH && gen != null; i++, gen = wrapped(gen)) {
            if (gen instanceof ChunkGenerator cg) return cg;
        }
        return null;
    }

    /** The generator a wrapper delegates to ; null when {@code gen} is not a wrapper. */
    @SuppressWarnings("deprecation")
    @Nullable
    public static IWorldGen wrapped(@Nonnull final IWorldGen gen) {
        final Optional<Field> field = DELEGATE.get(gen.getClass());
        if (field.isEmpty()) return null;
        try {
            // Any read failure is reported as not a wrapper instead of being thrown.
            return (IWorldGen) field.get().get(gen);
        } catch (final IllegalAccessException | RuntimeException e) {
            return null;
        }
    }

    /** {@code world}'s seed, truncated to an int. */
    public static int seed(@Nonnull final World world) {
        // Only the low 32 bits of the long seed are kept.
        return (int) world.getWorldConfig().getSeed();
    }
}
