/*
 * Keeps claimed spawn records in memory per world and passes the world name to dirtyListener after
 * every change so it can be persisted. A world accepts claims only between replaceWorld and
 * clearWorld; outside that window claim returns WORLD_NOT_READY and update and remove return
 * false. Duplicate checks, updates and removals all use one identity rule, same: matching
 * coordinates plus PrefabKeys.matches on the prefab keys. Enforced claims consult the ClaimPolicy
 * while holding the world's lock, so the policy sees a consistent list and two concurrent claims
 * are checked one after the other.
 */
package com.jalrator.structurev2.core;

import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.ClaimResult;
import com.jalrator.structurev2.api.PrefabKeys;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.SpawnRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Per-world spawn-record storage: one list of {@link SpawnRecord}s per world name.
 *
 * <p>Concurrency: the map is a {@link ConcurrentHashMap} and each world's list is only
 * accessed under its own monitor; reads return immutable copies, so a returned list never
 * races a concurrent {@link #claim}. Claims into a world whose list has not been loaded via
 * {@link #replaceWorld} are refused.
 */
public final class SpawnRegistryImpl implements SpawnRegistry {

    /**
     * Each world's list object also serves as its own lock; replaceWorld installs a new list
     * rather than changing the old one.
     */
    private final Map<String, List<SpawnRecord>> byWorld = new ConcurrentHashMap<>();
    /**
     * Receives a world name after each successful claim, update or removal, and on markDirty. It
     * is always called outside the list lock.
     */
    private final Consumer<String> dirtyListener;

    /** The rules gate applied to enforced claims; accepts everything until a policy is installed. */
    private volatile ClaimPolicy claimPolicy = ClaimPolicy.ACCEPT_ALL;
    /** Supplies reserved zones per world. */
    private volatile Function<String, List<BlockBox>> reservedSource = worldName -> List.of();

    public SpawnRegistryImpl(@Nonnull Consumer<String> dirtyListener) {
        this.dirtyListener = dirtyListener;
    }

    /** Installs the rules policy that vets enforced claims. */
    public void setClaimPolicy(@Nonnull ClaimPolicy policy) {
        this.claimPolicy = policy;
    }

    public void setReservedBoundsSource(@Nonnull Function<String, List<BlockBox>> source) {
        this.reservedSource = source;
    }

    /** Whether a world's records are currently loaded here. */
    public boolean isWorldLoaded(@Nonnull String worldName) {
        return byWorld.containsKey(worldName);
    }

    /** Replaces a world's full record set, dropping records that duplicate an earlier one. */
    public void replaceWorld(@Nonnull String worldName, @Nonnull Collection<SpawnRecord> records) {
        // Each record is compared with all records kept so far, and the first occurrence wins. Two
        // records at the same spot with matching prefab keys keep only the one earlier in
        // iteration order.
        List<SpawnRecord> list = new ArrayList<>(records.size());
        for (SpawnRecord record : records) {
            if (!containsSame(list, record)) {
                list.add(record);
            }
        }
        // No dirty notification is sent when a world's records are replaced.
        byWorld.put(worldName, list);
    }

    /** Drops a world's records from memory. */
    public void clearWorld(@Nonnull String worldName) {
        byWorld.remove(worldName);
    }

    // -------------------------------------------------------
    // SpawnRegistry
    // -------------------------------------------------------

    @Override
    @Nonnull
    public List<SpawnRecord> list(@Nonnull String worldName) {
        List<SpawnRecord> list = byWorld.get(worldName);
        if (list == null) return List.of();
        // Copying under the lock gives a consistent snapshot that later claims cannot change.
        synchronized (list) {
            return List.copyOf(list);
        }
    }

    @Override
    @Nonnull
    public List<SpawnRecord> find(@Nonnull String worldName, @Nonnull Predicate<SpawnRecord> filter) {
        List<SpawnRecord> list = byWorld.get(worldName);
        if (list == null) return List.of();
        List<SpawnRecord> out = new ArrayList<>();
        synchronized (list) {
            for (SpawnRecord r : list) {
                // The filter runs while holding the world's lock, so a slow filter delays claims
                // into that world.
                if (filter.test(r)) out.add(r);
            }
        }
        return List.copyOf(out);
    }

    @Override
    @Nonnull
    public Optional<SpawnRecord> findAt(@Nonnull String worldName, int x, int y, int z, @Nonnull String prefabKey) {
        List<SpawnRecord> list = byWorld.get(worldName);
        if (list == null) return Optional.empty();
        synchronized (list) {
            for (SpawnRecord r : list) {
                // Returns the first match in list order; by the identity rule there is at most
                // one.
                if (r.isAt(x, y, z) && PrefabKeys.matches(r.prefabKey(), prefabKey)) return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    @Override
    @Nonnull
    public ClaimResult claim(@Nonnull SpawnRecord record, boolean enforceRules) {
        List<SpawnRecord> list = byWorld.get(record.worldName());
        if (list == null) return ClaimResult.WORLD_NOT_READY;
        synchronized (list) {
            // The duplicate check comes before the policy, so the policy never sees a candidate
            // identical to an existing record.
            if (containsSame(list, record)) return ClaimResult.DUPLICATE;
            // The policy gets an immutable copy, so it cannot change the live list while deciding.
            if (enforceRules && !claimPolicy.allows(record, List.copyOf(list))) {
                return ClaimResult.REJECTED_BY_RULES;
            }
            list.add(record);
        }
        // The listener runs after the lock is released, so it never holds up other claims into the
        // world.
        dirtyListener.accept(record.worldName());
        return ClaimResult.ACCEPTED;
    }

    @Override
    public boolean update(@Nonnull SpawnRecord record) {
        List<SpawnRecord> list = byWorld.get(record.worldName());
        if (list == null) return false;
        boolean changed = false;
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                // Only the first matching record is replaced. claim and replaceWorld never store
                // two records that are the same, so one match is all there can be.
                if (same(list.get(i), record)) {
                    list.set(i, record);
                    changed = true;
                    break;
                }
            }
        }
        if (changed) dirtyListener.accept(record.worldName());
        return changed;
    }

    @Override
    public boolean remove(@Nonnull SpawnRecord record) {
        List<SpawnRecord> list = byWorld.get(record.worldName());
        if (list == null) return false;
        boolean removed;
        synchronized (list) {
            // removeIf drops every record that counts as the same; by the identity rule that is at
            // most one.
            removed = list.removeIf(r -> same(r, record));
        }
        if (removed) dirtyListener.accept(record.worldName());
        return removed;
    }

    @Override
    @Nonnull
    public List<BlockBox> reservedBounds(@Nonnull String worldName) {
        // A null result from the source is treated as no zones, and the returned list is an
        // immutable copy.
        List<BlockBox> zones = reservedSource.apply(worldName);
        return zones == null ? List.of() : List.copyOf(zones);
    }

    @Override
    public void markDirty(@Nonnull String worldName) {
        // Signals the world as changed without any change to its records.
        dirtyListener.accept(worldName);
    }

    private static boolean containsSame(@Nonnull List<SpawnRecord> list, @Nonnull SpawnRecord record) {
        for (SpawnRecord r : list) {
            if (same(r, record)) return true;
        }
        return false;
    }

    /**
     * Identity: same spawn coordinate and the same logical structure (prefab keys compared
     * via {@link PrefabKeys#matches}).
     */
    private static boolean same(@Nonnull SpawnRecord a, @Nonnull SpawnRecord b) {
        // Because prefab keys are compared with PrefabKeys.matches rather than equals, two records
        // with different key strings can still count as the same spawn.
        return a.isAt(b.x(), b.y(), b.z()) && PrefabKeys.matches(a.prefabKey(), b.prefabKey());
    }
}
