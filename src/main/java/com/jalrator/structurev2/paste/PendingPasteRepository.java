/*
 * Keeps every live paste in three indexes: by anchor key (position plus prefab stem), by chunk to
 * the pastes overlapping it, and a per-chunk count of covering pastes. register and remove update
 * all three under the instance lock. The count map is concurrent, so isCovered and coveredChunks
 * read it without the lock. openFor narrows a chunk's list to pastes that still owe that chunk,
 * while the count keeps a finished chunk covered until its paste is removed; remove reports chunks
 * whose count reached zero.
 */
package com.jalrator.structurev2.paste;

import com.jalrator.structurev2.api.PrefabKeys;
import com.jalrator.structurev2.persist.PendingPasteRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The plugin's index of live pastes, queryable by chunk and by anchor position.
 *
 * <p>All mutation is synchronized; reads return copies or immutable snapshots.</p>
 *
 * <p>This type does not persist; {@link #records} provides snapshots for persistence.</p>
 *
 * <p>The chunk index and the anchor index are kept in lock-step inside
 * {@link #register} and {@link #remove}.</p>
 */
public final class PendingPasteRepository {

    /** Anchor identity → paste. Insertion-ordered. */
    private final Map<String, PendingPaste> byAnchor = new LinkedHashMap<>();

    /** Packed chunk index → overlapping pastes. */
    private final Map<Long, List<PendingPaste>> byChunk = new LinkedHashMap<>();

    /**
     * Chunk → count of live pastes covering it, with work outstanding or not.
     *
     * <p>Read without the lock; written only inside {@link #register}/{@link #remove}.</p>
     */
    private final Map<Long, Integer> covered = new ConcurrentHashMap<>();

    /**
     * Only the stem of the prefab key enters the key, so two keys with the same stem at the same
     * anchor map to one paste; anchor (10, 64, -3) gives "10,64,-3|" followed by the stem.
     */
    @Nonnull
    private static String key(int x, int y, int z, @Nonnull String prefabKey) {
        return x + "," + y + "," + z + "|" + PrefabKeys.stem(prefabKey);
    }

    /**
     * Registers a paste, or returns the one already registered at the same anchor.
     *
     * <p>If one exists, the record's completed chunks are merged into it instead of
     * creating a duplicate.</p>
     */
    @Nonnull
    public synchronized PendingPaste register(@Nonnull PendingPasteRecord record) {
        // The record's claimName serves as the prefab key here and in remove, so both compute the
        // same key for a paste.
        String k = key(record.anchorX(), record.anchorY(), record.anchorZ(),
            record.claimName());
        PendingPaste existing = byAnchor.get(k);
        if (existing != null) {
            // A repeat registration only merges completed chunks; bounds and chunk indexes stay as
            // first registered, so the covered counts rise once per anchor.
            existing.addCompleted(record.completedChunks());
            return existing;
        }

        PendingPaste paste = new PendingPaste(record);
        byAnchor.put(k, paste);
        for (Long chunk : paste.coveredChunks()) {
            byChunk.computeIfAbsent(chunk, c -> new ArrayList<>()).add(paste);
            covered.merge(chunk, 1, Integer::sum);
        }
        return paste;
    }

    /**
     * Finds a registered paste by anchor position and prefab key.
     *
     * <p>Without a prefab key, the first paste anchored at the position is returned.</p>
     */
    @Nullable
    public synchronized PendingPaste find(int x, int y, int z,
                                          @Nullable String prefabKey) {
        if (prefabKey == null || prefabKey.isBlank()) {
            // No asset identity: fall back to positional identity alone.
            for (PendingPaste p : byAnchor.values()) {
                PendingPasteRecord b = p.base();
                if (b.anchorX() == x && b.anchorY() == y && b.anchorZ() == z) return p;
            }
            return null;
        }
        // With a key, lookup goes through the same stem handling as register.
        return byAnchor.get(key(x, y, z, prefabKey));
    }

    /** Is there an incomplete paste registered at this anchor, regardless of claim? */
    public synchronized boolean hasIncompleteAt(int x, int y, int z) {
        // Every paste at the anchor is looked at, as pastes of other stems may share it.
        for (PendingPaste p : byAnchor.values()) {
            PendingPasteRecord b = p.base();
            if (b.anchorX() == x && b.anchorY() == y && b.anchorZ() == z
                    && !p.isFullyCompleted()) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- chunk index

    /** Pastes that still owe work in this chunk. Copy — safe to iterate while mutating. */
    @Nonnull
    public synchronized List<PendingPaste> openFor(long chunkIndex) {
        List<PendingPaste> list = byChunk.get(chunkIndex);
        if (list == null) return List.of();
        List<PendingPaste> out = new ArrayList<>(list.size());
        for (PendingPaste p : list) {
            // isChunkCompleted takes the paste's lock while this repository's lock is held, so the
            // lock order here is repository first, then paste.
            if (!p.isChunkCompleted(chunkIndex)) out.add(p);
        }
        return out;
    }

    /**
     * Does any live paste still cover this chunk, outstanding work or not?
     *
     * <p>Unlike {@link #openFor}, a chunk whose slices have all landed still counts as
     * covered until the paste is removed.</p>
     */
    public boolean isCovered(long chunkIndex) {
        // Lock-free read, so it can briefly disagree with byChunk while register or remove is
        // running.
        return covered.containsKey(chunkIndex);
    }

    /**
     * Removes a paste and releases its chunk-index entries.
     *
     * @return the chunk indexes no longer covered by any live paste
     */
    @Nonnull
    public synchronized List<Long> remove(@Nonnull PendingPaste paste) {
        PendingPasteRecord b = paste.base();
        // When nothing is stored under the key, an empty list is returned and no counts change, so
        // removing the same paste twice does not decrement twice.
        if (byAnchor.remove(key(b.anchorX(), b.anchorY(), b.anchorZ(),
                  b.claimName())) == null) {
            return List.of();
        }
        List<Long> freed = new ArrayList<>();
        for (Long chunk : paste.coveredChunks()) {
            List<PendingPaste> list = byChunk.get(chunk);
            if (list != null) {
                list.remove(paste);
                if (list.isEmpty()) byChunk.remove(chunk);
            }
            // Each chunk's count drops by one; at zero the entry is removed and the chunk
            // reported. With two pastes covering chunk C, the first removal leaves 1 and the
            // second returns C.
            if (covered.merge(chunk, -1, Integer::sum) <= 0) {
                covered.remove(chunk);
                freed.add(chunk);
            }
        }
        return freed;
    }

    // ---------------------------------------------------------------- queries

    @Nonnull
    public synchronized List<PendingPaste> all() {
        return List.copyOf(byAnchor.values());
    }

    @Nonnull
    public synchronized List<PendingPaste> incomplete() {
        List<PendingPaste> out = new ArrayList<>();
        // Each check rebuilds a record per paste under both locks.
        for (PendingPaste p : byAnchor.values()) if (!p.isFullyCompleted()) out.add(p);
        return out;
    }

    public synchronized int size() {
        return byAnchor.size();
    }

    /** Snapshots for persistence. */
    @Nonnull
    public synchronized List<PendingPasteRecord> records() {
        List<PendingPasteRecord> out = new ArrayList<>(byAnchor.size());
        // Each toRecord takes that paste's lock in turn, so every record is consistent on its own;
        // markCompleted does not take the repository lock, so progress can advance between
        // records.
        for (PendingPaste p : byAnchor.values()) out.add(p.toRecord());
        return out;
    }

    /** Drops everything and returns how many pastes were registered. */
    public synchronized int clear() {
        int n = byAnchor.size();
        byAnchor.clear();
        byChunk.clear();
        // Unlike remove, clearing reports no freed chunks, only the number of pastes dropped.
        covered.clear();
        return n;
    }

    /** Every chunk currently covered by a live paste. Snapshot; safe to iterate. */
    @Nonnull
    public Set<Long> coveredChunks() {
        // The copy is taken from a concurrent key set without the lock, so it may miss a register
        // or remove that is in progress.
        return Set.copyOf(covered.keySet());
    }
}
