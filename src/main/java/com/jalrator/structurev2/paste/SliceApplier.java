/*
 * Drives pending pastes forward one chunk at a time under a nanosecond deadline. applyChunk finds
 * the open pastes that overlap a loaded chunk. For each one, applyOne either starts a late buffer
 * load that re-enqueues the chunk once the buffer arrives, or reuses or builds a per-chunk
 * SlicePaster.Cursor and steps it. A finished slice with unwritten cells asks for its missing
 * sections and is retried a limited number of times before it is accepted. When every chunk of a
 * paste is complete, complete frees its occupation, reports to chat, schedules the entity pass
 * after a settle delay and notifies providers.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.api.blocks.ChunkLoads;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.core.ProviderRegistry;
import com.jalrator.structurev2.persist.PendingPasteRecord;
import com.jalrator.structurev2.place.ProviderGate;

import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SliceApplier {

	private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

	/**
	 * Multiplied into hash(specificSeed, chunkX, chunkZ) to seed a slice's Random, so every
	 * rebuild of one chunk's cursor starts from the same sequence; changing it changes the random
	 * choices made by slices.
	 */
	private static final long RNG_MIX = 1609272495L;

	/**
	 * A slice that finishes with failed writes is retried while recordFailedAttempt returns a
	 * count below this value. With 3, counts 1 and 2 re-request sections, and the third is logged
	 * and accepted.
	 */
	private static final int MAX_SLICE_ATTEMPTS = 3;

	/**
	 * Delay after a paste finishes before its prefab entities are placed.
	 */
	public static final long DEFERRED_ENTITY_SETTLE_MS = 1500L;

	/** Writes the in-chunk slice for one open paste. */
	private final SlicePaster paster;

	/** Places a finished paste's entities. */
	private final PrefabEntityPlacer entities;

	/** Providers notified on paste completion. */
	private final ProviderRegistry providers;

	/** Paste chat progress channel. */
	private final PasteProgressChat chat;

	/** Buffer store + loader, used to resolve a pending paste's prefab late. */
	private final PrefabBufferLoader loader;

	/** Blocks gated prefabs; null = no gating. */
	@Nullable
	private volatile ProviderGate providerGate;

	/**
	 * The field is volatile, so a gate set from another thread is seen by the next applyOne, which
	 * reads it once into a local.
	 */
	public void setProviderGate(@Nullable ProviderGate gate) {
		providerGate = gate;
	}

	/**
	 * @param loader  buffer store + loader for late prefab resolution
	 * @param paster  writes a single in-chunk slice
	 * @param entities places a finished paste's prefab entities
	 * @param providers notified when a paste finishes
	 * @param chat    paste chat progress channel
	 */
	public SliceApplier(@Nonnull PrefabBufferLoader loader, @Nonnull SlicePaster paster,
			@Nonnull PrefabEntityPlacer entities, @Nonnull ProviderRegistry providers,
			@Nonnull PasteProgressChat chat) {
		this.loader = loader;
		this.paster = paster;
		this.entities = entities;
		this.providers = providers;
		this.chat = chat;
	}

	/**
	 * Writes this chunk's slice for every open pending paste overlapping it, under
	 * {@code deadlineNanos}. A paste whose slice isn't finished by the deadline keeps
	 * its cursor to resume on the next call. Returns false when the deadline cut the
	 * work short; true when done or when the chunk isn't in memory.
	 */
	public boolean applyChunk(@Nonnull World world, @Nonnull PasteWorldState state, long chunkIndex,
			long deadlineNanos) {
		List<PendingPaste> open = state.pending().openFor(chunkIndex);
		if (open.isEmpty()) return true;
		// Only chunks already in memory are pasted into. Returning true means nothing was cut
		// short, and the open pastes stay pending for a later call.
		WorldChunk chunk = WorldBlocks.worldChunkIfInMemory(world, chunkIndex);
		if (chunk == null) return true;
		ChunkGenerator chunkGen = Worldgen.chunkGenerator(world);
		// A false from applyOne means its cursor stopped mid-slice; later pastes in the list wait
		// for the next call.
		for (int i = 0; i < open.size(); i++) {
			if (!applyOne(world, state, chunk.getX(), chunk.getZ(), chunkIndex, chunkGen, open.get(i),
					deadlineNanos)) return false;
			// The deadline is checked between pastes but not after the last one, so a chunk whose
			// final paste finishes late still reports true.
			if (i + 1 < open.size() && System.nanoTime() >= deadlineNanos) return false;
		}
		return true;
	}

	/** Steps (or fully pastes) one pending paste into this chunk. */
	private boolean applyOne(@Nonnull World world, @Nonnull PasteWorldState state, int chunkX, int chunkZ,
			long chunkIndex, ChunkGenerator chunkGen, @Nonnull PendingPaste paste, long deadlineNanos) {
		PendingPasteRecord base = paste.base();

		// Skip prefabs a provider has blocked.
		ProviderGate gate = providerGate;
		// A blocked prefab returns true without touching cursors or completion, so the paste stays
		// open and is skipped again on every call.
		if (gate != null && gate.isBlockedPrefab(base.claimName())) return true;
		PrefabResolver.ResolvedPrefab prefab = loader.peekPersisted(base.claimName(), base.prefabPath());
		// If the buffer is not cached and ready, an asynchronous load starts and the method
		// returns. Only a non-null load result re-enqueues this chunk; a null result just logs.
		if (prefab == null || !loader.ready(prefab)) {
			loader.loadPersisted(base.claimName(), base.prefabPath()).thenAccept(loaded -> {
				if (loaded != null) {
					state.enqueueSlice(chunkIndex);
				} else {
					LOGGER.atWarning().log("[StructureV2] Pending paste buffer missing (will retry): %s",
							base.claimName());
				}
			});
			return true;
		}

		// A missing cursor, or one built against a different buffer, is rebuilt.
		SlicePaster.Cursor cursor = paste.cursor(chunkIndex);
		// The buffer is compared by identity: a cursor whose counts index a different buffer
		// instance is replaced, and the slice starts over.
		if (cursor == null || cursor.request().buffer() != prefab.buffer()) {
			cursor = new SlicePaster.Cursor(new SlicePaster.Request(base.anchorX(), base.anchorY(), base.anchorZ(),
					prefab.buffer(), base.prefabRotation(),
					new Random(HashUtil.hash(base.specificSeed(), chunkX, chunkZ) * RNG_MIX),
					chunkGen, base.worldSeed(), base.specificSeed(), base.fitHeightmap(),
					base.structureGroupId(), base.claimName()));
			paste.putCursor(chunkIndex, cursor);
		}
		// isFresh turns false once any column or child is admitted, so a resumed cursor does not
		// announce the start again, and markAnnounced lets only the paste's first cursor do so.
		if (cursor.isFresh() && paste.completedCount() == 0 && paste.markAnnounced()) {
			chat.start(world, paste);
		}

		// Write under the deadline, then mark this slice done and route through the shared completion path.
		boolean finished;
		try {
			finished = paster.step(world, chunkX, chunkZ, state.occupation(), cursor, deadlineNanos);
		} catch (RuntimeException e) {
			// Drop the cursor so this slice restarts from scratch, and report the failure.
			paste.dropCursor(chunkIndex);
			LOGGER.atWarning().withCause(e).log("[StructureV2] Pending paste failed %s @ %s %s,%s chunk %s,%s",
					base.claimName(), base.worldName(), base.anchorX(), base.anchorZ(), chunkX, chunkZ);
			chat.fail(world, paste, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
			// Returning true keeps applyChunk moving on to the chunk's other pastes instead of
			// reporting a deadline overrun.
			return true;
		}
		// False means the deadline stopped the cursor. It stays stored so the next call resumes
		// after columnsDone and childrenDone.
		if (!finished) return false;
		// The cursor is dropped even for an incomplete result, so a retry builds a new one and
		// replays the slice from its first column.
		paste.dropCursor(chunkIndex);
		SlicePaster.Result result = cursor.result();
		if (!result.complete()) {
			int attempts = paste.recordFailedAttempt(chunkIndex);
			if (attempts < MAX_SLICE_ATTEMPTS) {
				requestSections(world, state, chunkX, chunkZ, chunkIndex, result.missingSections());
				return true;
			}
			LOGGER.atWarning().log("[StructureV2] Accepting slice %s,%s of %s with %d unwritten cell(s) "
					+ "after %d attempts (sections %s not loaded)", chunkX, chunkZ, base.claimName(),
					result.failedWrites(), attempts, result.missingSections());
		}
		// When markCompleted returns false, nothing is persisted, reported or finalised for this
		// slice.
		if (!paste.markCompleted(chunkIndex)) return true;
		state.markPendingDirty();
		chat.slice(world, paste, chunkX, chunkZ);
		// Finalisation runs only in the call that completes the paste's last chunk.
		if (paste.isFullyCompleted()) complete(world, state, paste, prefab);
		return true;
	}

	/**
	 * An empty set re-enqueues the chunk at once. Otherwise each listed section Y is loaded, and
	 * the chunk is enqueued once all loads have completed.
	 */
	private static void requestSections(@Nonnull World world, @Nonnull PasteWorldState state, int chunkX,
			int chunkZ, long chunkIndex, @Nonnull Set<Integer> sectionYs) {
		if (sectionYs.isEmpty()) {
			state.enqueueSlice(chunkIndex);
			return;
		}
		CompletableFuture<?>[] loads = new CompletableFuture[sectionYs.size()];
		int i = 0;
		for (int sectionY : sectionYs) {
			loads[i++] = ChunkLoads.section(world, chunkX, sectionY, chunkZ, 0, "paste section load");
		}
		CompletableFuture.allOf(loads).thenRun(() -> state.enqueueSlice(chunkIndex));
	}

	/** Finalises a fully-pasted entry: frees its chunks, reports completion, schedules entities, notifies providers. */
	private void complete(@Nonnull World world, @Nonnull PasteWorldState state, @Nonnull PendingPaste paste,
			@Nonnull PrefabResolver.ResolvedPrefab prefab) {
		// remove returns the chunk indexes the paste held, and occupation records for each are
		// cleared.
		for (Long freed : state.pending().remove(paste)) {
			state.occupation().clearChunk(freed);
		}
		state.markPendingDirty();

		PendingPasteRecord b = paste.base();
		LOGGER.atFine().log("[StructureV2] Pending paste complete: %s @ %s %s %s %s", b.claimName(),
				b.worldName(), b.anchorX(), b.anchorY(), b.anchorZ());
		chat.complete(world, paste);

		// Defer the entity pass.
		PrefabEntityPlacer.Pass pass = new PrefabEntityPlacer.Pass(b.claimName(), prefab.buffer(),
				b.prefabRotation(), b.anchorX(), b.anchorY(), b.anchorZ(), b.worldSeed(), b.specificSeed(),
				b.fitHeightmap(), b.bounds(), paste.ambientFaunaKept());
		// The entity pass is not run here; it is scheduled after DEFERRED_ENTITY_SETTLE_MS.
		scheduleEntities(world, state, pass);

		PasteInfo info = paste.info();
		// Only providers whose handles accepts the claim name receive onPasteComplete; the label
		// names the callback for forEach.
		providers.forEach("onPasteComplete", p -> {
			if (p.handles(b.claimName())) p.onPasteComplete(world, info);
		});
	}

	/**
	 * Schedules the paste's entity pass {@link #DEFERRED_ENTITY_SETTLE_MS} later via the
	 * plugin's task registry, tracked by the world state.
	 */
	public void scheduleEntities(@Nonnull World world, @Nonnull PasteWorldState state,
			@Nonnull PrefabEntityPlacer.Pass pass) {
		// The scheduled handle is passed to state.track, and the task is scheduled with the world
		// as its final argument.
		state.track(StructureV2Plugin.get().getTaskRegistry()
				.schedule(() -> placeEntities(world, pass), DEFERRED_ENTITY_SETTLE_MS,
						TimeUnit.MILLISECONDS, world));
	}

	/** Places a finished paste's entity pass now, logging (and isolating) failure. */
	public void placeEntities(@Nonnull World world, @Nonnull PrefabEntityPlacer.Pass pass) {
		// Catching RuntimeException stops a failing entity pass from escaping the scheduled task.
		try {
			entities.place(world, pass);
		} catch (RuntimeException e) {
			LOGGER.atWarning().withCause(e).log("[StructureV2] Deferred entity placement failed for %s @ %s %d %d %d",
					pass.claimName(), world.getName(), pass.anchorX(), pass.anchorY(), pass.anchorZ());
		}
	}
}
