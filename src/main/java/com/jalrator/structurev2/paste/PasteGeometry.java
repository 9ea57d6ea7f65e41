/*
 * Turns prefab buffers into world boxes. There are three kinds: rotated plain bounds, bounds
 * widened by child prefabs and the children PrefabSpawner blocks place, and a fixed cube around
 * the anchor.
 * indexDependencies scans a buffer once in ROTATION_0 and caches the result per buffer. That
 * result holds each spawner's and child prefab's local offset with its candidate paths, plus a
 * deduplicated load order. boundsExpandedIfReady and childrenReady read only that
 * cache and the resolver's peek and failure state, so they never load anything. Callers are
 * expected to index or warm a buffer first and query afterwards. boundsExpanded and
 * maximumExtentIncludingSpawners instead resolve children on the spot through the resolver.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.server.core.modules.prefabspawner.PrefabSpawnerBlock;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.PrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.jalrator.structurev2.api.BlockBox;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Prefab buffer to world geometry: plain and spawner-expanded bounds, the cheap approximate
 * reservation, and PrefabSpawner dependency indexing. Dependencies are cached per buffer in a
 * weak map.
 */
public final class PasteGeometry {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * One PrefabSpawner or child prefab in a buffer: its block-local position plus every prefab it
     * may become; {@code turn} is a child's own rotation (null: the buffer's).
     */
    public record SpawnerRef(int lx, int ly, int lz, @Nonnull List<Path> candidates, @Nullable PrefabRotation turn) {
    }

    /** @param spawners scan order; @param warmOrder unique load order (first candidates first, then the rest). */
    public record Dependencies(@Nonnull List<SpawnerRef> spawners, @Nonnull List<Path> warmOrder) {
    }

    /**
     * Minimum half-width of the approximate cube.
     */
    private static final int MIN_APPROX_PAD = 16;
    private final PrefabResolver resolver;
    /**
     * Entries are held weakly against the buffer, so a cached index can disappear once nothing
     * else references that buffer. The map is wrapped in synchronizedMap so that concurrent gets
     * and puts are serialized.
     */
    private final Map<IPrefabBuffer, Dependencies> dependencies = Collections.synchronizedMap(new WeakHashMap<>());

    public PasteGeometry(@Nonnull PrefabResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * World bounds of the buffer placed at the anchor with the given rotation.
     */
    @Nonnull
    public static BlockBox bounds(@Nonnull IPrefabBuffer buffer, @Nonnull PrefabRotation rotation, int x, int y, int z) {
        // X and Z extents depend on the rotation and Y does not. For example, an anchor x of 100
        // with a rotated min X of -3 gives minX 97.
        return BlockBox.of(
                x + buffer.getMinX(rotation),
                y + buffer.getMinY(),
                z + buffer.getMinZ(rotation),
                x + buffer.getMaxX(rotation),
                y + buffer.getMaxY(),
                z + buffer.getMaxZ(rotation));
    }

    /** Approximate reservation: a cube padded by the extent, at least {@link #MIN_APPROX_PAD}, around the anchor. */
    @Nonnull
    public static BlockBox approximate(int extent, int x, int y, int z) {
        // For example, an extent of 5 pads to 16, giving a cube 33 blocks wide. An extent of 40
        // gives 81 blocks.
        int pad = Math.max(MIN_APPROX_PAD, extent);
        return BlockBox.of(x - pad, y - pad, z - pad, x + pad, y + pad, z + pad);
    }

    /**
     * Bounds of the buffer expanded by the child each PrefabSpawner resolves to, rolled with
     * {@code random} (a fresh one when null), and by its child prefabs, each rolled as the paste
     * rolls it from {@code specificSeed} and its local position.
     */
    @Nonnull
    public BlockBox boundsExpanded(@Nonnull IPrefabBuffer buffer, @Nonnull PrefabRotation rotation, int x, int y, int z, @Nullable Random random,
                                   int specificSeed) {
        BlockBox root = bounds(buffer, rotation, x, y, z);
        // The array lets the visitor lambda widen the box in place.
        int[] box = {root.minX(), root.minY(), root.minZ(), root.maxX(), root.maxY(), root.maxZ()};
        // One call, and so one Random, is shared by all spawners. Each roll advances the same
        // generator, so a seeded Random reproduces the same children and bounds.
        PrefabBufferCall call = new PrefabBufferCall(random != null ? random : new Random(), rotation);
        forEachSpawner(buffer, call, (lx, ly, lz, spawner) -> {
            IPrefabBuffer child = resolver.buffer(spawner.getPrefabPath(), spawner.getPrefabWeights(), call.random);
            // A spawner whose child cannot be resolved leaves the box unchanged.
            if (child == null) {
                return;
            }
            // Each child is anchored at the root anchor plus the offset the scan reports under
            // this call's rotation.
            BlockBox c = bounds(child, rotation, x + lx, y + ly, z + lz);
            box[0] = Math.min(box[0], c.minX());
            box[1] = Math.min(box[1], c.minY());
            box[2] = Math.min(box[2], c.minZ());
            box[3] = Math.max(box[3], c.maxX());
            box[4] = Math.max(box[4], c.maxY());
            box[5] = Math.max(box[5], c.maxZ());
        });
        // Child prefabs widen the box too, so every chunk a child reaches gets its slice.
        buffer.forEach((cx, cz, blocks, c) -> false, null, null,
                (lx, ly, lz, path, fit, inheritSeed, inheritHeight, weights, childRot, c) -> {
                    IPrefabBuffer child = path == null || path.isBlank() ? null : resolver.buffer(path, weights,
                            new Random(HashUtil.hash(specificSeed, lx, ly, lz)));
                    if (child != null) {
                        BlockBox b = bounds(child, childRot == null ? rotation : rotation.add(childRot), x + lx, y + ly, z + lz);
                        box[0] = Math.min(box[0], b.minX());
                        box[1] = Math.min(box[1], b.minY());
                        box[2] = Math.min(box[2], b.minZ());
                        box[3] = Math.max(box[3], b.maxX());
                        box[4] = Math.max(box[4], b.maxY());
                        box[5] = Math.max(box[5], b.maxZ());
                    }
                }, call);
        return new BlockBox(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /**
     * Bounds expanded by every cached spawner and child prefab candidate. Returns null when the
     * buffer is not indexed yet, or when a spawner has no cached candidate while some are still
     * loading.
     */
    @Nullable
    public BlockBox boundsExpandedIfReady(@Nonnull IPrefabBuffer buffer, @Nonnull PrefabRotation rotation, int x, int y, int z) {
        Dependencies deps = dependencies.get(buffer);
        // Uses only the cache. A buffer never passed to indexDependencies always yields null here.
        if (deps == null) {
            return null;
        }
        BlockBox root = bounds(buffer, rotation, x, y, z);
        int minX = root.minX();
        int minY = root.minY();
        int minZ = root.minZ();
        int maxX = root.maxX();
        int maxY = root.maxY();
        int maxZ = root.maxZ();
        for (SpawnerRef ref : deps.spawners()) {
            // Recorded ROTATION_0 offsets are rotated into the requested orientation.
            int wx = x + rotation.getX(ref.lx(), ref.lz());
            int wy = y + ref.ly();
            int wz = z + rotation.getZ(ref.lx(), ref.lz());
            boolean any = false;
            boolean pending = false;
            // Takes the union over every cached candidate rather than one rolled choice, so the
            // box covers whichever child the spawner becomes.
            for (Path candidate : ref.candidates()) {
                PrefabResolver.ResolvedPrefab child = resolver.peekAt(candidate);
                if (child == null) {
                    // A candidate that is neither cached nor failed is treated as still loading.
                    pending |= !resolver.isFailed(candidate);
                    continue;
                }
                any = true;
                BlockBox c = bounds(child.buffer(), ref.turn() == null ? rotation : rotation.add(ref.turn()), wx, wy, wz);
                minX = Math.min(minX, c.minX());
                minY = Math.min(minY, c.minY());
                minZ = Math.min(minZ, c.minZ());
                maxX = Math.max(maxX, c.maxX());
                maxY = Math.max(maxY, c.maxY());
                maxZ = Math.max(maxZ, c.maxZ());
            }
            // Returns null only when nothing is cached and something is still loading. If every
            // candidate failed, or there were none, the spawner adds nothing and the scan goes on.
            if (!any && pending) {
                return null;
            }
        }
        return new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** True when the first {@code maxChildren} warm-order paths are all settled (cached or failed). */
    public boolean childrenReady(@Nonnull IPrefabBuffer buffer, int maxChildren) {
        Dependencies deps = dependencies.get(buffer);
        if (deps == null) {
            return false;
        }
        List<Path> order = deps.warmOrder();
        // For example, with maxChildren 3 only the first three paths must be settled. A
        // maxChildren of 0 is always true once the buffer is indexed.
        for (int i = 0; i < order.size() && i < maxChildren; i++) {
            Path p = order.get(i);
            if (resolver.peekAt(p) == null && !resolver.isFailed(p)) {
                return false;
            }
        }
        return true;
    }

    /** Indexes the buffer's spawners and child prefabs, cached per buffer. */
    @Nonnull
    public Dependencies indexDependencies(@Nonnull IPrefabBuffer buffer) {
        Dependencies known = dependencies.get(buffer);
        if (known != null) {
            return known;
        }
        List<SpawnerRef> spawners = new ArrayList<>();
        LinkedHashSet<Path> firsts = new LinkedHashSet<>();
        LinkedHashSet<Path> rest = new LinkedHashSet<>();
        // A fixed seed and rotation make the index independent of where and how the buffer is
        // later placed.
        PrefabBufferCall call = new PrefabBufferCall(new Random(0), PrefabRotation.ROTATION_0); // scan in ROTATION_0
        forEachSpawner(buffer, call, (lx, ly, lz, spawner) -> {
            List<Path> candidates = candidates(spawner.getPrefabPath(), spawner.getPrefabWeights());
            spawners.add(new SpawnerRef(lx, ly, lz, candidates, null));
            addOrder(candidates, firsts, rest);
        });
        // Child prefabs join the load order and the spawner list, so they widen the expanded
        // bounds too.
        PrefabBuffer.ChildPrefab[] children = buffer.getChildPrefabs();
        if (children != null) {
            for (PrefabBuffer.ChildPrefab child : children) {
                if (child != null && child.getPath() != null && !child.getPath().isBlank()) {
                    List<Path> candidates = candidates(child.getPath(), child.getWeights());
                    spawners.add(new SpawnerRef(child.getX(), child.getY(), child.getZ(), candidates, child.getRotation()));
                    addOrder(candidates, firsts, rest);
                }
            }
        }
        // For example, spawner A with [p1, p2] and spawner B with [p2, p3] give firsts {p1, p2}
        // and rest {p2, p3}. The order is then p1, p2, p3.
        List<Path> order = new ArrayList<>(firsts);
        for (Path p : rest) {
            if (!firsts.contains(p)) {
                order.add(p);
            }
        }
        Dependencies deps = new Dependencies(List.copyOf(spawners), List.copyOf(order));
        dependencies.put(buffer, deps);
        return deps;
    }

    private static void addOrder(@Nonnull List<Path> candidates, @Nonnull Set<Path> firsts, @Nonnull Set<Path> rest) {
        for (int i = 0; i < candidates.size(); i++) {
            (i == 0 ? firsts : rest).add(candidates.get(i));
        }
    }

    @Nonnull
    private List<Path> candidates(@Nonnull String key, @Nullable PrefabWeights weights) {
        // A wildcard key expands to every path it resolves to.
        if (PrefabResolver.isWildcard(key)) {
            return List.copyOf(resolver.resolveWildcardPaths(key));
        }
        Path direct = resolver.resolvePath(key);
        if (direct != null) {
            return List.of(direct);
        }
        // This fallback resolves the weight keys in iteration order, dropping unresolvable ones
        // and duplicates, and it may come back empty.
        List<Path> out = new ArrayList<>();
        if (weights != null && weights.size() > 0) {
            weights.entrySet().forEach(e -> {
                Path p = resolver.resolvePath(e.getKey());
                if (p != null && !out.contains(p)) {
                    out.add(p);
                }
            });
        }
        return List.copyOf(out);
    }

    /**
     * Widens the buffer's own maximum extent by each resolved child's extent plus the larger of
     * the spawner's horizontal offsets. For example, a child extent of 8 at lx 12, lz -4 gives 20,
     * which beats a root extent of 10. The Random(0) seed fixes which child each spawner counts.
     */
    public int
    maximumExtentIncludingSpawners
                        (@Nonnull IPrefabBuffer buffer) {
        int[] max = {buffer.getMaximumExtend()};
        PrefabBufferCall call = new PrefabBufferCall(new Random(0), PrefabRotation.ROTATION_0);
        forEachSpawner
                (buffer, call, (lx, ly, lz, spawner) -> {
                    IPrefabBuffer child = resolver.buffer(spawner.getPrefabPath(), spawner.getPrefabWeights(), call.random);
                    if (child
                            != null) {
                        max[0] = Math.max(max[0], child.getMaximumExtend() + Math.max(Math.abs(lx), Math.abs(lz)));
                    }
                }
                );
        return max[0];
    }

    /**
     * Loads up to {@code maxChildren} warm-order children, indexes each loaded one, and links
     * them to the root. Returns the number loaded.
     */
    public int warmSpawnerChildren(@Nonnull Path rootPath, @Nonnull IPrefabBuffer buffer, int maxChildren) {
        Dependencies deps = indexDependencies(buffer);
        List<Path> linked = new ArrayList<>();
        int loaded = 0;
        for (Path p : deps.warmOrder()) {
            // Only successful loads count toward the limit, so failed paths use no slot and more
            // than maxChildren paths may be tried.
            if (loaded >= maxChildren) {
                break;
            }
            PrefabResolver.ResolvedPrefab child = resolver.loadAt(p);
            if (child != null) {
                loaded++;
                linked.add(p);
                // Each loaded child is indexed as well, so later queries know its own spawners,
                // but its children are not loaded here.
                indexDependencies(child.buffer());
            }
        }
        // Runs even with an empty list.
        resolver.linkChildren(rootPath, linked);
        return loaded;
    }

    @FunctionalInterface
    private interface SpawnerVisitor {
        void visit(int lx, int ly, int lz, @Nonnull PrefabSpawnerBlock spawner);
    }

    private static void forEachSpawner(@Nonnull IPrefabBuffer buffer, @Nonnull PrefabBufferCall call, @Nonnull SpawnerVisitor visitor) {
        try {
            // Visits every block column. Only blocks that carry a holder with a PrefabSpawner
            // component and a non-blank path reach the visitor.
            buffer.forEach(IPrefabBuffer.iterateAllColumns(),
                    (lx, ly, lz, blockId, holder, support, rot, filler, ctx, fluidId, fluidLevel) -> visitHolder(holder, spawner -> visitor.visit(lx, ly, lz, spawner)),
                    null, null, call);
        } catch (RuntimeException e) {
            // A failure is logged and swallowed. Spawners visited before it still reach the
            // caller, so an index built from a failed scan can be partial and is cached as such.
            LOGGER.atWarning().withCause(e).log("[StructureV2] PrefabSpawner scan failed");
        }
    }

    private static void visitHolder(@Nullable Holder<ChunkStore> holder, @Nonnull Consumer<PrefabSpawnerBlock> action) {
        if (holder == null) {
            return;
        }
        PrefabSpawnerBlock spawner = SpawnerHolders.peekPrefabSpawner(holder);
        if (spawner != null && spawner.getPrefabPath() != null && !spawner.getPrefabPath().isBlank()) {
            action.accept(spawner);
        }
    }

}
