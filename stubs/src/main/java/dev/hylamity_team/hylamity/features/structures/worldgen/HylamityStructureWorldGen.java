/*
 * Stand-in for Hylamity's world generator: the flat terrain of the generator it wraps, plus
 * Hylamity structures laid out from its definitions; its placement service answers which of them
 * reserve ground in an area. Kept in the private fields placementService and definitionsSupplier.
 */
package dev.hylamity_team.hylamity.features.structures.worldgen;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/** A world generator that also lays out Hylamity structures. */
public final class HylamityStructureWorldGen extends ChunkGenerator {

    /** A Hylamity structure and the block area (inclusive, x and z) it reserves. */
    public record Definition(@Nonnull String name, int minX, int minZ, int maxX, int maxZ) {
    }

    /** Answers which structures reserve ground in an area. */
    public static final class PlacementService {
        /** The bounds {minX, minZ, maxX, maxZ} of every definition meeting the area (inclusive). */
        @Nonnull
        public List<int[]> collectReservedBoundsInArea(@Nonnull List<?> definitions, @Nonnull World world,
                                                       @Nonnull ChunkGenerator generator,
                                                       int minX, int minZ, int maxX, int maxZ) {
            List<int[]> out = new ArrayList<>();
            for (Object o : definitions) {
                if (o instanceof Definition d && d.minX() <= maxX && d.maxX() >= minX
                        && d.minZ() <= maxZ && d.maxZ() >= minZ) {
                    out.add(new int[]{d.minX(), d.minZ(), d.maxX(), d.maxZ()});
                }
            }
            return out;
        }
    }

    private final PlacementService placementService = new PlacementService();
    private final Supplier<List<Definition>> definitionsSupplier;

    /** Wraps {@code base}: same terrain, zone and biome. */
    public HylamityStructureWorldGen(@Nonnull ChunkGenerator base, @Nonnull Supplier<List<Definition>> definitions) {
        super(base.getHeight(0, 0, 0), base.getZoneBiomeResultAt(0, 0, 0).getZoneResult().getZone().name(),
                base.getZoneBiomeResultAt(0, 0, 0).getBiome());
        this.definitionsSupplier = definitions;
    }
}
