/*
 * Keeps deferred structure records in one list and guards every read and write with the store's
 * monitor. Records are rejected as duplicates when they share an anchor and their claim names
 * match through PrefabKeys. Lookups by position, by contrast, compare only the anchor. The
 * proximity methods first snapshot player XZ positions from the world's entity store without the
 * lock, then test records against that snapshot while holding it. takeNearPlayers tests and
 * removes in one locked pass, so two callers can never both take the same record. Nearness counts
 * a player within the radius of either the anchor's block centre or the footprint rectangle.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.api.PrefabKeys;
import com.jalrator.structurev2.persist.LatentRecord;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Registry of placed structures deferred ("latent") until a player comes near them.
 */
public final class LatentStructureStore {
    // Guarded by this store's own monitor.
    private final List<LatentRecord> latent = new ArrayList<>();

    /** Adds a deferred structure; false if one with the same anchor + prefab already exists. */
    public synchronized boolean add(@Nonnull LatentRecord record) {
        // A linear scan, so each add costs one pass over all records.
        for (LatentRecord r : latent) {
            if (same(r, record)) {
                return false;
            }
        }
        latent.add(record);
        return true;
    }

    /**
     * Ignores the prefab, so any record at this anchor counts.
     */
    public synchronized boolean isLatent(int x, int y, int z) {
        for (LatentRecord r : latent) {
            if (r.anchorX() == x && r.anchorY() == y && r.anchorZ() == z) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isEmpty() {
        return latent.isEmpty();
    }

    @Nonnull
    public synchronized List<LatentRecord> records() {
        // An immutable snapshot that later adds or removals do not change.
        return List.copyOf(latent);
    }

    @Nonnull
    public synchronized List<PasteInfo> infos() {
        List<PasteInfo> out = new ArrayList<>(latent.size());
        for (LatentRecord r : latent) {
            out.add(new PasteInfo(r.worldName(), r.claimName(), r.anchorX(), r.anchorY(),
                    r.anchorZ(), r.rotation(), r.bounds()));
        }
        return out;
    }

    /**
     * Returns how many records were dropped.
     */
    public synchronized int clear() {
        int n = latent.size();
        latent.clear();
        return n;
    }

    /**
     * True if any live player in {@code world} is within {@code radius} blocks (XZ, at least 16)
     * of any latent structure.
     */
    public boolean anyPlayerNear(@Nonnull World world, double radius) {
        // Positions are read before taking the monitor, so entity-store access never happens while
        // the store is locked.
        List<double[]> players = playerPositions(world);
        // The radius is floored at 16. For example, a radius of 10 gives rSq 256, and a radius of
        // 40 gives 1600.
        double r = Math.max(16.0, radius);
        double rSq = r * r;
        synchronized (this) {
            for (LatentRecord rec : latent) {
                if (anyNear(rec, players, rSq)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes and returns every latent structure with at least one player within {@code radius}
     * blocks (XZ, at least 16) of it.
     */
    @Nonnull
    public List<LatentRecord> takeNearPlayers(@Nonnull World world, double radius) {
        List<double[]> players = playerPositions(world);
        // With no players there is nothing to match, so the lock and the scan are skipped.
        if (players.isEmpty()) {
            return List.of();
        }
        double r = Math.max(16.0, radius);
        double rSq = r * r;
        List<LatentRecord> out = new ArrayList<>();
        synchronized (this) {
            // The test and the removal happen under one lock, so a record goes to exactly one
            // caller.
            latent.removeIf(rec -> {
                if (anyNear(rec, players, rSq)) {
                    out.add(rec);
                    return true;
                }
                return false;
            });
        }
        return out;
    }

    private static boolean anyNear(@Nonnull LatentRecord rec, @Nonnull List<double[]> players,
                                   double rSq) {
        // Measures from the block centre. For example, with anchor x 10, z 20 and a player at
        // (20.5, 20.5), dx is 10 and dz is 0, giving 100, which is within the minimum rSq of 256.
        double ax = rec.anchorX() + 0.5;
        double az = rec.anchorZ() + 0.5;
        BlockBox b = rec.bounds();
        for (double[] p : players) {
            double dx = p[0] - ax;
            double dz = p[1] - az;
            if (dx * dx + dz * dz <= rSq) {
                return true;
            }
            // With valid bounds: XZ distance to the nearest point of the footprint rectangle
            // (0 when the player stands inside it).
            if (b.isValid()) {
                // Clamps the player's X into [minX, maxX]. For example, with bounds X 0..31 and a
                // player at x 40 the clamp gives 31, so nx is 9.
                double nx = p[0] - Math.min(Math.max(p[0], b.minX()), b.maxX());
                double nz = p[1] - Math.min(Math.max(p[1], b.minZ()), b.maxZ());
                if (nx * nx + nz * nz <= rSq) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nonnull
    private static List<double[]> playerPositions(@Nonnull World world) {
        List<double[]> out = new ArrayList<>();
        Store<EntityStore> store = world.getEntityStore().getStore();
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            Ref<EntityStore> ref = playerRef.getReference();
            // Players without a live entity reference are left out of the snapshot.
            if (ref == null || !ref.isValid()) {
                continue;
            }
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                continue;
            }
            Vector3d pos = transform.getPosition();
            // Only X and Z are kept, so height never affects nearness.
            out.add(new double[]{pos.x, pos.z});
        }
        return out;
    }

    /**
     * Anchors must match exactly, while claim names are compared through PrefabKeys.matches
     * instead of plain equality.
     */
    private static boolean same(@Nonnull LatentRecord a, @Nonnull LatentRecord b) {
        return a.anchorX() == b.anchorX() && a.anchorY() == b.anchorY() && a.anchorZ() == b.anchorZ()
                && PrefabKeys.matches(a.claimName(), b.claimName());
    }
}
