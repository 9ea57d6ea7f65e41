/*
 * Wraps a persisted paste record with mutable in-memory progress: a set of finished chunk indexes,
 * per-chunk failure counts and partial-slice cursors, all guarded by the instance lock. The
 * constructor moves the record's completed chunks into the set and keeps a copy of the record with
 * an empty set, so toRecord and isFullyCompleted rebuild a full record on demand. Callers in the
 * package advance a chunk by storing cursors and then calling markCompleted, which clears that
 * chunk's cursor and failure count in the same step. coveredChunks derives the chunk footprint
 * from the record's bounds, and the repository indexes pastes by it.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.persist.PendingPasteRecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * A tracked paste that still owes chunk-slice work.
 *
 * <p>Per-chunk paste is resumable: each completed chunk-slice is independent, so
 * progress is tracked as a set of completed chunk indexes.</p>
 *
 * <p>Built around {@link PendingPasteRecord}: the record describes what to paste,
 * and {@link #toRecord} folds the completed chunks back in for persistence.</p>
 */
public final class PendingPaste {

    /** The durable description of the paste. {@link #toRecord} folds completed chunks back in. */
    private final PendingPasteRecord base;

    /** Packed chunk indexes already pasted. */
    private final Set<Long> completed = new HashSet<>();

    /** Failed attempts to paste a chunk. Reset on {@link #markCompleted}. */
    private final Map<Long, Integer> attempts = new HashMap<>();

    /** Partial-slice progress, keyed by packed chunk index. Removed on {@link #markCompleted}. */
    private final Map<Long, SlicePaster.Cursor> cursors = new HashMap<>();

    /** Count of ambient fauna kept during this paste. */
    private final AtomicInteger ambientFaunaKept = new AtomicInteger();

    /** Set once the paste's start has been announced. */
    private final AtomicBoolean announced = new AtomicBoolean();

    PendingPaste(@Nonnull PendingPasteRecord base) {
        // Keep progress in the completed set rather than the base record; seed it
        // from whatever the record carried.
        this.base = base.withCompletedChunks(java.util.Set.of());
        // Here base is the constructor parameter, not the field, so the chunks carried by the
        // incoming record are seeded; the field's copy holds none.
        this.completed.addAll(base.completedChunks());
    }

    @Nonnull
    public PendingPasteRecord base() {
        return base;
    }

    @Nonnull
    public String claimName() {
        return base.claimName();
    }

    @Nonnull
    public BlockBox bounds() {
        return base.bounds();
    }

    @Nonnull
    public PrefabRotation rotation() {
        return base.prefabRotation();
    }

    @Nonnull
    public AtomicInteger ambientFaunaKept() {
        return ambientFaunaKept;
    }

    // ---------------------------------------------------------------- chunk progress

    /** Has this packed chunk index already been pasted? */
    public synchronized boolean isChunkCompleted(long chunkIndex) {
        return completed.contains(chunkIndex);
    }

    // ---------------------------------------------------------------- slice progress

    /** The in-progress cursor for an incrementally-pasted chunk, or {@code null} if not started. */
    synchronized SlicePaster.Cursor cursor(long chunkIndex) {
        return cursors.get(chunkIndex);
    }

    /** Records partial progress for a chunk that needs more than one slice. */
    synchronized void putCursor(long chunkIndex, @Nonnull SlicePaster.Cursor cursor) {
        cursors.put(chunkIndex, cursor);
    }

    /** Drops any cursor for a chunk. */
    synchronized void dropCursor(long chunkIndex) {
        cursors.remove(chunkIndex);
    }

    /**
     * Marks a chunk pasted. Returns {@code true} if this is newly recorded.
     * Clears the chunk's failure count and cursor.
     */
    synchronized boolean markCompleted(long chunkIndex) {
        attempts.remove(chunkIndex);
        cursors.remove(chunkIndex);
        // Set.add returns false when the chunk was already present, so a repeated completion
        // reports false but still clears the attempts and cursor.
        return completed.add(chunkIndex);
    }

    /** Bulk variant for importing already-recorded progress. */
    synchronized void addCompleted(@Nonnull java.util.Set<Long> chunks) {
        completed.addAll(chunks);
    }

    /** True only for the first call, so a paste announces its start once. */
    boolean markAnnounced() {
        return announced.compareAndSet(false, true);
    }

    /** Notes one more failed attempt and returns the new total. */
    synchronized int recordFailedAttempt(long chunkIndex) {
        // merge stores 1 on the first failure and adds 1 after that, so three failures return 1,
        // 2, 3; markCompleted drops the entry, so a later failure counts from 1 again.
        return attempts.merge(chunkIndex, 1, Integer::sum);
    }

    public synchronized int completedCount() {
        return completed.size();
    }

    public int expectedChunkCount() {
        return base.expectedChunkCount();
    }

    public synchronized boolean isFullyCompleted() {
        // Completion is judged by a record rebuilt from the current set, so the rule lives in
        // PendingPasteRecord and each call builds a fresh copy.
        return base.withCompletedChunks(completed).isFullyCompleted();
    }

    /** Snapshot for persistence. */
    @Nonnull
    public synchronized PendingPasteRecord toRecord() {
        return base.withCompletedChunks(completed);
    }

    /** Handle for the public API. */
    @Nonnull
    public PasteInfo info() {
        return new PasteInfo(base.worldName(), base.claimName(),
            base.anchorX(), base.anchorY(), base.anchorZ(),
            base.rotation(), base.bounds());
    }

    /** All packed chunk indexes the prefab bounds overlap. */
    @Nonnull
    public Set<Long> coveredChunks() {
        Set<Long> out = new HashSet<>();
        BlockBox b = base.bounds();
        // An invalid box yields an empty set, so such a paste is indexed under no chunk.
        if (!b.isValid()) return out;
        // Bounds are walked inclusively in chunk coordinates, and Y is ignored: if minX and maxX
        // fall in chunk columns 2 and 4, cx takes 2, 3 and 4. The set is rebuilt on every call.
        for (int cx = ChunkUtil.chunkCoordinate(b.minX());
             cx <= ChunkUtil.chunkCoordinate(b.maxX()); cx++) {
            for (int cz = ChunkUtil.chunkCoordinate(b.minZ());
                 cz <= ChunkUtil.chunkCoordinate(b.maxZ()); cz++) {
                out.add(ChunkUtil.indexChunk(cx, cz));
            }
        }
        return out;
    }
}
