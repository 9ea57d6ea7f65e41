/*
 * Writes the part of a prefab buffer that falls inside one chunk's columns, and can resume across
 * time-limited calls. step builds a root Context over a new BlockSink and DeferredWork, then
 * pasteRecursive walks the buffer. acceptColumn filters columns to the chunk and sets a height
 * offset, writeBlock places blocks and fluids and queues states, spawners and loot, and writeChild
 * resolves nested prefabs and recurses. A Cursor keeps the counts of committed root columns and
 * children between calls, and admit skips what is done and stops at the deadline. After each step,
 * deferred work is flushed and the sink's counters are added into the Cursor.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.jalrator.structurev2.compat.LootrSupport;
import com.jalrator.structurev2.place.BlockClassifier;
import com.jalrator.structurev2.place.BlockOccupation;

import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SlicePaster {

	/**
	 * The root has depth 0 and writeChild refuses at depth 9 or more, so a depth-8 context can
	 * create depth 9 and nesting stops there.
	 */
	private static final int MAX_DEPTH = 10;

	private final PrefabResolver resolver;

	private final SpawnerResolver spawners;

	private final LootrSupport lootr;

	public SlicePaster(@Nonnull PrefabResolver resolver, @Nonnull SpawnerResolver spawners,
			@Nonnull LootrSupport lootr) {
		this.resolver = resolver;
		this.spawners = spawners;
		this.lootr = lootr;
	}

	@Nonnull
	public Result paste(@Nonnull World world, int chunkX, int chunkZ, @Nonnull BlockOccupation occupation,
			@Nonnull Request request) {
		SlicePaster.Cursor cursor = new SlicePaster.Cursor(request);
		// A Long.MAX_VALUE deadline is never reached by nanoTime, so the whole slice is written in
		// one call with a throwaway cursor.
		step(world, chunkX, chunkZ, occupation, cursor, Long.MAX_VALUE);
		return cursor.result();
	}

	public boolean step(@Nonnull World world, int chunkX, int chunkZ, @Nonnull BlockOccupation occupation,
			@Nonnull SlicePaster.Cursor cursor, long deadlineNanos) {
		SlicePaster.Request request = cursor.request;
		// A new sink and deferred queue are made for every step and flushed at its end, even when
		// stopped, so no buffered writes carry over between calls.
		BlockSink sink = new BlockSink(world, chunkX, chunkZ, occupation);
		DeferredWork deferred = new DeferredWork(lootr.session(request.claimName()));
		SlicePaster.Context root = new SlicePaster.Context(request.random(), request.rotation(), sink, deferred,
				request.buffer(), request.anchorX(), request.anchorY(), request.anchorZ(), request.chunkGen(),
				request.worldSeed(), request.specificSeed(), 0, request.fitHeightmap(), request.groupId());
		root.cursor = cursor;
		// The buffer is walked from the start on every step. These counters are reset so admit can
		// compare each unit's ordinal against columnsDone and childrenDone.
		cursor.seenColumns = 0;
		cursor.seenChildren = 0;
		cursor.stepUnits = 0;
		cursor.stopped = false;
		cursor.deadlineNanos = deadlineNanos;
		// Once stopped, the walk still runs to the end, but admit rejects every later unit.
		pasteRecursive(root);
		deferred.flush(sink, spawners);
		cursor.failedWrites += sink.failedWrites();
		cursor.writtenBlocks += sink.writtenBlocks();
		// Missing sections collect across steps in a TreeSet, so repeated section Ys merge.
		cursor.missingSections.addAll(sink.missingSections());
		return !cursor.stopped;
	}

	/**
	 * Gives each root column or child an ordinal in walk order. Ordinals below the done count were
	 * committed earlier and are skipped, so the walk order must stay the same between steps. The
	 * deadline is checked only after one unit this step, so each step makes progress. Example:
	 * columnsDone is 40, ordinals 0 to 39 return false, and 40 is admitted without a deadline
	 * check, making columnsDone 41.
	 */
	private static boolean admit(@Nonnull Cursor cursor, boolean child) {
		if (cursor.stopped) return false;
		int ordinal = child ? cursor.seenChildren++ : cursor.seenColumns++;
		if (ordinal < (child ? cursor.childrenDone : cursor.columnsDone)) return false;
		if (cursor.stepUnits > 0 && System.nanoTime() >= cursor.deadlineNanos) {
			cursor.stopped = true;
			return false;
		}
		cursor.stepUnits++;
		if (child) cursor.childrenDone++;
		else cursor.columnsDone++;
		return true;
	}

	private void pasteRecursive(@Nonnull SlicePaster.Context ctx) {
		if (ctx.depth >= MAX_DEPTH) return;
		ctx.buffer.forEach(SlicePaster::acceptColumn,
				(lx, ly, lz, blockId, holder, support, rot, filler,
						call, fluidId, fluidLevel) -> writeBlock(call, lx, ly, lz, blockId, holder, rot, filler,
						fluidId, fluidLevel),
				null,
				(lx, ly, lz, path, fitHeightmap, inheritSeed,
						inheritHeight, weights, childRot, call) -> writeChild(call, lx, ly, lz, path, fitHeightmap,
						inheritSeed, weights, childRot),
				ctx);
	}

	/**
	 * Returning false skips the whole column. yOffset is a shared field on the Context that
	 * writeBlock and writeChild read for blocks in the current column.
	 */
	private static boolean acceptColumn(int lx, int lz, int blocks, @Nonnull SlicePaster.Context ctx) {
		int wx = ctx.anchorX + lx;
		int wz = ctx.anchorZ + lz;
		if (!ctx.sink.containsColumn(wx, wz)) return false;
		// Only the root Context has a cursor, so a child prefab's columns and grandchildren are
		// written in full within the step that admits the child.
		if (ctx.cursor != null && !admit(ctx.cursor, false)) return false;
		// The offset is reset to 0 so a previous column's value never carries over.
		if (!ctx.fitHeightmap || ctx.chunkGen == null) {
			ctx.yOffset = 0;
			return true;
		}
		// This aligns the column's lowest prefab block with the terrain. Example: terrain 70,
		// anchorY 64 and minY 2 give bottom 66 and yOffset 4, so ly 2 lands at y 70.
		int terrainY = ctx.chunkGen.getHeight(ctx.worldSeed, wx, wz);
		int prefabBottomY = ctx.anchorY + ctx.buffer.getMinYAt(ctx.rotation, lx, lz);
		ctx.yOffset = terrainY - prefabBottomY;
		return true;
	}

	private static void writeBlock(@Nonnull SlicePaster.Context ctx, int lx, int ly, int lz, int blockId,
			@Nullable Holder<ChunkStore> holder, int rot, int filler, int fluidId, int fluidLevel) {
		int wx = ctx.anchorX + lx;
		int wy = ctx.anchorY + ly + ctx.yOffset;
		int wz = ctx.anchorZ + lz;
		BlockSink sink = ctx.sink;
		if (!BlockSink.isPasteableY(wy) || !sink.containsColumn(wx, wz)) return;
		// A cell that tryAcquire refuses for this group and block is left untouched, including its
		// fluid.
		if (!sink.tryAcquire(wx, wy, wz, ctx.groupId, blockId)) return;
		BlockType type = BlockType.getAssetMap().getAsset(blockId);
		// Unwritable or editor-empty types clear the cell instead of placing a block; the fluid is
		// still written.
		if (BlockSink.isUnwritable(type, blockId) || BlockSink.isEditorEmpty(type)) {
			sink.setEmpty(wx, wy, wz);
			sink.setFluid(wx, wy, wz, fluidId, fluidLevel);
			return;
		}
		boolean spawnerHolder = SpawnerHolders.isSpawnerHolder(holder);
		// Editor or helper blocks leave the existing block in place and write only the fluid,
		// unless their holder is a spawner.
		if (!spawnerHolder && BlockClassifier.isEditorOrHelper(type)) {
			sink.setFluid(wx, wy, wz, fluidId, fluidLevel);
			return;
		}
		if (spawnerHolder) {
			// For a spawner holder, no block is placed; a clone goes to the deferred spawner queue
			// with this context's rotation.
			ctx.deferred.spawner(wx, wy, wz, holder.clone(), ctx.groupId, ctx.rotation);
			sink.setFluid(wx, wy, wz, fluidId, fluidLevel);
			return;
		}
		// Per-player loot: a prefab container the loot session converts is placed as the loot block instead.
		LootrSupport.Session loot = ctx.deferred.lootr();
		// Only cells with filler 0 and a holder are converted under a per-player session. If
		// conversion or the loot block is null, the cell falls through to normal placement.
		if (holder != null && filler == 0 && loot != null && loot.perPlayer()) {
			Holder<ChunkStore> converted = loot.convertPrefabContainer(type, holder);
			BlockType lootType = loot.lootBlock();
			if (converted != null && lootType != null) {
				sink.setBlock(wx, wy, wz, loot.lootBlockId(), lootType, rot, 0, BlockSink.SET_BLOCK_FLAGS);
				sink.setFluid(wx, wy, wz, fluidId, fluidLevel);
				ctx.deferred.state(wx, wy, wz, lootType, rot, converted);
				return;
			}
		}
		sink.setBlock(wx, wy, wz, blockId, type, rot, filler, BlockSink.SET_BLOCK_FLAGS);
		sink.setFluid(wx, wy, wz, fluidId, fluidLevel);
		// Blocks placed without a holder whose type has a block entity or state get an automatic
		// state queued.
		if (holder == null && filler == 0 && blockId != 0 && type != BlockType.EMPTY && (type.getBlockEntity() != null || type.getState() != null)) {
			ctx.deferred.autoState(wx, wy, wz, blockId, type, rot, filler);
		}
		if (holder != null) {
			// One clone is shared by both the state queue and the spawner queue.
			Holder<ChunkStore> cloned = holder.clone();
			ctx.deferred.state(wx, wy, wz, type, rot, cloned);
			ctx.deferred.spawner(wx, wy, wz, cloned, ctx.groupId, ctx.rotation);
		}
	}

	private void writeChild(@Nonnull SlicePaster.Context ctx, int lx, int ly, int lz, @Nullable String path,
			boolean fitHeightmap, boolean inheritSeed, @Nullable PrefabWeights weights,
			@Nullable PrefabRotation childRot) {
		if (ctx.depth >= MAX_DEPTH - 1 || path == null || path.isBlank()) return;
		int wx = ctx.anchorX + lx;
		int wz = ctx.anchorZ + lz;
		// A child anchored in another chunk is still walked: its columns inside this chunk are
		// written here, so a child crossing a chunk border is pasted whole.
		if (ctx.cursor != null && !admit(ctx.cursor, true)) return;
		// The child draws from a Random seeded by the specific seed and its local position, as the
		// entity pass and the bounds do, so every chunk it reaches pastes the same variant.
		IPrefabBuffer child = resolver.buffer(path, weights, new Random(HashUtil.hash(ctx.specificSeed, lx, ly, lz)));
		if (child == null) return;
		// The child's anchor is either the terrain height, or the parent's y including the offset
		// of the column last accepted.
		int wy = fitHeightmap && ctx.chunkGen != null ? ctx.chunkGen.getHeight(ctx.worldSeed, wx, wz)
				: ctx.anchorY + ly + ctx.yOffset;
		int seed = ctx.specificSeed;
		if (inheritSeed) {
			int hashed = (int) HashUtil.hash(ctx.specificSeed, lx, ly, lz);
			// The child seed never equals the parent's: if the hash returns the parent seed 5, the
			// child gets 6.
			seed = hashed == ctx.specificSeed ? hashed + 1 : hashed;
		}
		// A child rotation is composed onto the parent's rotation; a null one inherits the
		// parent's.
		PrefabRotation rotation = childRot == null ? ctx.rotation : ctx.rotation.add(childRot);
		pasteRecursive(new SlicePaster.Context(ctx.random, rotation, ctx.sink, ctx.deferred, child, wx, wy, wz, ctx.chunkGen,
				ctx.worldSeed, seed, ctx.depth + 1, fitHeightmap, ctx.groupId));
	}

	/**
	 * Immutable inputs for one chunk slice, but the Random inside is mutable and shared by every
	 * step and nested prefab.
	 */
	public record Request(int anchorX, int anchorY, int anchorZ, @Nonnull IPrefabBuffer buffer, @Nonnull PrefabRotation rotation,
			@Nonnull Random random, @Nullable ChunkGenerator chunkGen, int worldSeed, int specificSeed,
			boolean fitHeightmap, int groupId, @Nonnull String claimName) {
	}

	public record Result(int failedWrites, @Nonnull Set<Integer> missingSections, int writtenBlocks) {
		/**
		 * Only failed writes decide completeness; missingSections lists the section Ys that the
		 * sink reported.
		 */
		public boolean complete() {
			return failedWrites == 0;
		}
	}

	/** Mutable resume state, kept across time-budgeted slices of one chunk. */
	public static final class Cursor {
		final SlicePaster.Request request;
		/**
		 * Counts of root columns and children committed across all steps, never reset by step.
		 */
		int columnsDone;
		int childrenDone;
		/**
		 * These totals accumulate across every step of the cursor.
		 */
		int failedWrites;
		int writtenBlocks;
		final Set<Integer> missingSections = new TreeSet<>();
		// per-slice admission state (reset by step())
		int seenColumns;
		int seenChildren;
		int stepUnits;
		boolean stopped;
		long deadlineNanos;

		public Cursor(@Nonnull SlicePaster.Request request) {
			this.request = request;
		}

		@Nonnull
		public SlicePaster.Request request() {
			return request;
		}

		/** True before any column/child has been committed — the first slice of a chunk. */
		public boolean isFresh() {
			return columnsDone == 0 && childrenDone == 0;
		}

		@Nonnull
		public SlicePaster.Result result() {
			// The section set is copied in order, so a Result is a snapshot that later steps do not change.
			return new Result(failedWrites, Collections.unmodifiableSet(new TreeSet<>(missingSections)), writtenBlocks);
		}
	}

	/**
	 * Per-prefab walk state passed as the call argument to the buffer callbacks; the superclass
	 * holds the Random and rotation.
	 */
	private static final class Context extends PrefabBufferCall {
		final BlockSink sink;
		final DeferredWork deferred;
		final IPrefabBuffer buffer;
		final int anchorX;
		final int anchorY;
		final int anchorZ;
		@Nullable
		final ChunkGenerator chunkGen;
		final int worldSeed;
		final int specificSeed;
		final int depth;
		final boolean fitHeightmap;
		final int groupId;
		/**
		 * Rewritten by acceptColumn for each column before that column's blocks are written.
		 */
		int yOffset;
		@Nullable
		SlicePaster.Cursor cursor;

		Context(Random random, PrefabRotation rotation, BlockSink sink, DeferredWork deferred, IPrefabBuffer buffer,
				int anchorX, int anchorY, int anchorZ, @Nullable ChunkGenerator chunkGen, int worldSeed,
				int specificSeed, int depth, boolean fitHeightmap, int groupId) {
			super(random, rotation);
			this.sink = sink;
			this.deferred = deferred;
			this.buffer = buffer;
			this.anchorX = anchorX;
			this.anchorY = anchorY;
			this.anchorZ = anchorZ;
			this.chunkGen = chunkGen;
			this.worldSeed = worldSeed;
			this.specificSeed = specificSeed;
			this.depth = depth;
			this.fitHeightmap = fitHeightmap;
			this.groupId = groupId;
		}

	}
}
