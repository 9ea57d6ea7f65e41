/*
 * Holds one world's paste state: the pending repository, latent store, block occupation, load
 * guard, a deduplicated chunk slice queue with one parked slice, the immediate-job deque, dirty
 * flags and a tick counter. Chunks enter through enqueueSlice and leave through pollSlice, which
 * hands back a slice parked by resumeFirst before reading the queue. Mutators set the dirty flags,
 * and the take methods read and reset them. dispose cancels tracked futures and empties the queues
 * and occupation, but leaves the pending and latent stores as they are.
 */
package com.jalrator.structurev2.paste;

import com.jalrator.structurev2.place.BlockOccupation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mutable paste state for a single world, held by {@link PasteWorlds}.
 */
public final class PasteWorldState {

    private final String worldName;
    private final PendingPasteRepository pending = new PendingPasteRepository();
    private final LatentStructureStore latent = new LatentStructureStore();
    private final BlockOccupation occupation = new BlockOccupation();
    private final LoadGuard guard = new LoadGuard();

    /**
     * Chunk indices waiting to be sliced, processed in FIFO order.
     */
    private final ConcurrentLinkedQueue<Long> sliceQueue = new ConcurrentLinkedQueue<>();
    // Mirrors queue membership so enqueueSlice is idempotent.
    private final Set<Long> queued = ConcurrentHashMap.newKeySet();
    /** Scheduled work for this world, cancelled on dispose. */
    private final List<Future<?>> scheduled = new ArrayList<>();
    /**
     * Exposed as a raw AtomicBoolean so callers can flip it atomically.
     */
    private final AtomicBoolean tickQueued = new AtomicBoolean();

    // A partially processed slice parked for the next poll.
    @Nullable
    private Long activeSlice;
    /** Long-running immediate pastes, advanced under the shared slice budget (world thread). */
    private final java.util.ArrayDeque<ImmediatePasteJob> immediateJobs =
            new java.util.ArrayDeque<>();

    private volatile boolean restored;
    private volatile boolean pendingDirty;
    private volatile boolean latentDirty;
    private long ticks;

    PasteWorldState(@Nonnull String worldName) {
        this.worldName = worldName;
    }

    @Nonnull
    public String worldName() {
        return worldName;
    }

    @Nonnull
    public PendingPasteRepository pending() {
        return pending;
    }

    @Nonnull
    public LatentStructureStore latent() {
        return latent;
    }

    @Nonnull
    public BlockOccupation occupation() {
        return occupation;
    }

    @Nonnull
    public LoadGuard guard() {
        return guard;
    }

    // ---------------------------------------------------------------- slice queue

    /** Add a chunk to the slice queue unless it is already queued (idempotent). */
    public void enqueueSlice(long chunkIndex) {
        // Set.add returns false for a chunk already present, so the chunk is offered to the queue
        // at most once.
        if (queued.add(chunkIndex)) {
            sliceQueue.offer(chunkIndex);
        }
    }

    /**
     * Take the next chunk to process: a parked (partially processed) slice first, then the
     * queue.
     */
    @Nullable
    public Long pollSlice() {
        Long active = activeSlice;
        // A parked slice takes priority and is cleared, so it is returned only once.
        if (active != null) {
            activeSlice = null;
            return active;
        }
        Long next = sliceQueue.poll();
        if (next != null) {
            // Removing the chunk after polling allows a later enqueueSlice call to queue it again.
            queued.remove(next);
        }
        return next;
    }

    public void resumeFirst(long chunkIndex) {
        // Overwrites any slice already parked, and does not touch the queue or the queued set.
        activeSlice = chunkIndex;
    }

    /** Immediate (synchronous) pastes advanced under the slice budget. */
    @Nonnull
    java.util.ArrayDeque<ImmediatePasteJob> immediateJobs() {
        return immediateJobs;
    }

    public int queuedSlices() {
        // Counts only queued chunks, not the parked slice.
        return sliceQueue.size();
    }

    @Nonnull
    public AtomicBoolean tickQueued() {
        return tickQueued;
    }

    // ---------------------------------------------------------------- lifecycle flags

    public boolean isRestored() {
        return restored;
    }

    public void markRestored() {
        this.restored = true;
    }

    public void markPendingDirty() {
        this.pendingDirty = true;
    }

    public void markLatentDirty() {
        this.latentDirty = true;
    }

    public boolean takePendingDirty() {
        // Returns whether the flag was set and clears it, so each marking is reported once.
        boolean dirty = pendingDirty;
        pendingDirty = false;
        return dirty;
    }

    public boolean takeLatentDirty() {
        boolean dirty = latentDirty;
        latentDirty = false;
        return dirty;
    }

    /** @return the new tick counter (1-based) */
    public long nextTick() {
        // Pre-increment, so the first call returns 1.
        return ++ticks;
    }

    // ---------------------------------------------------------------- teardown

    /** Track scheduled work, dropping futures that have already finished. */
    public synchronized void track(@Nonnull Future<?> future) {
        // Finished futures are pruned on every add so the list does not grow without bound.
        scheduled.removeIf(Future::isDone);
        scheduled.add(future);
    }

    /** Cancel scheduled work, release occupation and clear queues (call when a world tears down). */
    public synchronized void dispose() {
        for (Future<?> future : scheduled) {
            // cancel(false) does not interrupt tasks already running; it only prevents those not
            // yet started.
            future.cancel(false);
        }
        scheduled.clear();
        sliceQueue.clear();
        queued.clear();
        activeSlice = null;
        immediateJobs.clear();
        // Releases the world's block occupation so it no longer holds entries for this state.
        occupation.clear();
    }

}
