/*
 * Contract for the per-world store of structure spawns: listing and filtering, claiming new
 * records, updating, removing and flagging a world as dirty. Default methods build spatial queries
 * on list() and find(). footprint() turns a record into a box, and horizontalDistanceSq() measures
 * the X/Z distance to that box. spawnsNear() and overlapsAny() build on these two.
 */
package com.jalrator.structurev2.api;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

public interface SpawnRegistry {

    @Nonnull List<SpawnRecord> list(@Nonnull String worldName);

    @Nonnull List<SpawnRecord> find(@Nonnull String worldName, @Nonnull Predicate<SpawnRecord> filter);

    @Nonnull Optional<SpawnRecord> findAt(
            @Nonnull String worldName, int x, int y, int z, @Nonnull String prefabKey);

    @Nonnull ClaimResult claim(@Nonnull SpawnRecord record, boolean enforceRules);

    boolean update(@Nonnull SpawnRecord record);

    boolean remove(@Nonnull SpawnRecord record);

    void markDirty(@Nonnull String worldName);

    // Alias for list().
    default @Nonnull List<SpawnRecord> spawnsIn(@Nonnull String worldName) {
        return list(worldName);
    }

    default @Nonnull List<SpawnRecord> spawnsNear(
            @Nonnull String worldName, int x, int z, int radius) {
        // Spawns whose X/Z footprint lies within radius of (x, z); Y is ignored.
        long r = Math.max(0, radius);
        // The radius is squared as a long so large radii cannot overflow int, and a negative
        // radius becomes 0. For example, radius 10 gives rSq 100.
        long rSq = r * r;
        return find(worldName, rec -> horizontalDistanceSq(rec, x, z) <= rSq);
    }

    // Footprints reserved outside the registry. Default: none.
    default @Nonnull List<BlockBox> reservedBounds(@Nonnull String worldName) {
        return List.of();
    }

    // True when `box`, expanded by `margin`, touches any registered structure footprint
    // or any box reported by reservedBounds().
    default boolean overlapsAny(@Nonnull String worldName, @Nonnull BlockBox box, int margin) {
        // An invalid box never counts as overlapping anything.
        if (!box.isValid()) {
            return false;
        }
        // A negative margin is treated as 0.
        int m = Math.max(0, margin);
        BlockBox probe = box.expand(m, m);
        for (SpawnRecord rec : list(worldName)) {
            if (probe.intersects(footprint(rec))) {
                return true;
            }
        }
        for (BlockBox reserved : reservedBounds(worldName)) {
            if (probe.intersects(reserved)) {
                return true;
            }
        }
        return false;
    }

    // A record's effective footprint: its valid bounds, or a 1x1x1 box at the anchor
    // when bounds are missing.
    static @Nonnull BlockBox footprint(@Nonnull SpawnRecord rec) {
        BlockBox b = rec.bounds();
        // Records without valid bounds still occupy their anchor block, so overlap and distance
        // checks treat them as a single block.
        return b.isValid() ? b : new BlockBox(rec.x(), rec.y(), rec.z(), rec.x(), rec.y(), rec.z());
    }

    // Squared X/Z-plane distance from (x, z) to the nearest edge of the spawn's XZ
    // footprint; 0 when (x, z) lies inside it.
    static long horizontalDistanceSq(@Nonnull SpawnRecord rec, int x, int z) {
        BlockBox b = footprint(rec);
        // Each axis distance is how far the point lies outside the box range, computed in long.
        // For example, X and Z ranges 0..9 with point (12, 4) give dx 3, dz 0 and a result of 9.
        long dx = x < b.minX() ? (long) b.minX() - x : x > b.maxX() ? (long) x - b.maxX() : 0L;
        long dz = z < b.minZ() ? (long) b.minZ() - z : z > b.maxZ() ? (long) z - b.maxZ() : 0L;
        return dx * dx + dz * dz;
    }
}
