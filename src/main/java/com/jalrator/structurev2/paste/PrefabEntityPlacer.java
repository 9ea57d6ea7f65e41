/*
 * Spawns the entities of a prefab claim. place walks the prefab buffer and its nested children
 * through collect, which clones each entity holder, rotates it into world space, trims it to the
 * claim bounds and the fauna policy, and tags it as world-generated. The owning provider may then
 * reject holders by NPC role, and the rest are grouped by chunk index. promoteSome hands those
 * groups to promote under a time budget and requeues itself on the world thread when the budget
 * runs out. promote parks holders in sections that are not live, and promoteLive adds the live
 * ones in one batch and tells providers about spawned NPCs.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.modules.entity.component.FromPrefab;
import com.hypixel.hytale.server.core.modules.entity.component.FromWorldGen;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.event.PrefabPlaceEntityEvent;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.core.ProviderRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Spawns the entities stored in a prefab buffer, together with the entities of any child prefabs it pastes.
 *
 * <p>The nested prefab tree is walked with each level's rotation and offset folded in. Each holder is cloned before it is moved, so the
 * template held by the resolver stays unchanged. Collected holders are grouped by chunk and added to the chunks that are in memory.
 */
public final class PrefabEntityPlacer {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Bound on prefab nesting depth. */
    private static final int MAX_DEPTH = 10;

    /**
     * How long one run of {@code promoteSome} may spend before handing the remaining chunks back to the world thread via
     * {@code world.execute}.
     */
    private static final long PROMOTE_BUDGET_NANOS = 6_000_000L;

    /**
     * Supplies child prefab buffers by path; its choice depends on the weights and on a Random
     * seeded from the specific seed and the child's local position.
     */
    private final PrefabResolver resolver;
    /**
     * Consulted only when the claim name qualifies for ambient-fauna limiting.
     */
    private final AmbientFaunaPolicy fauna;
    private final ProviderRegistry providers;

    public PrefabEntityPlacer(@Nonnull PrefabResolver resolver, @Nonnull AmbientFaunaPolicy fauna, @Nonnull ProviderRegistry providers) {
        this.resolver = resolver;
        this.fauna = fauna;
        this.providers = providers;
    }

    /**
     * One prefab claim's placement.
     */
    public record Pass(@Nonnull String claimName, @Nonnull IPrefabBuffer buffer, @Nonnull PrefabRotation rotation, int anchorX, int anchorY,
                       int anchorZ, int worldSeed, int specificSeed, boolean fitHeightmap, @Nonnull BlockBox bounds,
                       @Nullable AtomicInteger ambientKept) {
    }

    /**
     * Collects the claim's entities, including those of nested child prefabs, lets the owning provider filter them, groups them by chunk
     * and adds them to the chunks that are in memory.
     *
     * @return the number of entities left after the provider's filter
     */
    public int place(@Nonnull World world, @Nonnull Pass pass) {
        // Whether fauna limiting runs is decided from the claim name alone, before anything is
        // collected.
        boolean limitFauna = AmbientFaunaPolicy.appliesTo(pass.claimName());
        // A counter supplied by the caller lets several passes share one running total with the
        // fauna policy; without one, each pass starts from zero.
        AtomicInteger kept = pass.ambientKept() != null ? pass.ambientKept() : new AtomicInteger();
        List<Holder<EntityStore>> entities = new ArrayList<>();
        // Child Randoms are seeded from specificSeed, so a given pass resolves the same weighted
        // child prefabs every time; worldSeed is used only for heightmap lookups. The walk starts at
        // depth 0.
        collect(pass.buffer(), pass.rotation(), pass.anchorX(), pass.anchorY(), pass.anchorZ(), pass.worldSeed(), pass.specificSeed(), pass.fitHeightmap(),
            Worldgen.chunkGenerator(world), limitFauna, kept, 0, new Random(pass.specificSeed()), pass.bounds(), entities);

        // With nothing collected, the provider is never consulted and no chunk work is queued.
        if (entities.isEmpty()) {
            LOGGER.atFine()
                .log("[StructureV2] Deferred entity spawn - 0 holders in prefab %s @ %s %d %d %d",
                    pass.claimName(), world.getName(), pass.anchorX(), pass.anchorY(), pass.anchorZ());
            return 0;
        }

        // When no provider owns the claim, every collected holder is kept.
        StructureContentProvider owner = providers.owner(pass.claimName());
        if (owner != null) {
            int filtered = 0;
            Iterator<Holder<EntityStore>> it = entities.iterator();
            while (it.hasNext()) {
                NPCComponent npc = it.next().getComponent(NPCComponent.getComponentType());
                // A holder without an NPCComponent is still offered to the provider, with a null
                // role.
                String role = npc != null ? npc.getRoleName() : null;
                boolean accept = true;
                // If the provider throws, accept keeps its initial true value and the holder
                // stays.
                try {
                    accept = owner.acceptPrefabEntity(pass.claimName(), role);
                } catch (RuntimeException ignored) {
                }
                if (!accept) {
                    // Removing through the iterator lets the list shrink while it is being walked.
                    it.remove();
                    filtered++;
                }
            }
            if (filtered > 0) {
                LOGGER.atFine().log("[StructureV2] %d prefab entity(ies) of %s left to provider %s", filtered, pass.claimName(), owner.id());
            }
        }

        Map<Long, List<Holder<EntityStore>>> byChunk = new HashMap<>();
        for (Holder<EntityStore> holder : entities) {
            TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
            // A holder without a transform joins no chunk group and never spawns, although it
            // still counts in the returned total.
            if (transform == null) {
                continue;
            }
            Vector3d pos = transform.getPosition();
            // Math.floor comes before the int cast so that a position such as x = -0.3 maps to
            // block -1, not 0, and lands in the chunk that actually holds it.
            long index = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)), ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)));
            byChunk.computeIfAbsent(index, k -> new ArrayList<>()).add(holder);
        }

        LOGGER.atFine()
            .log("[StructureV2] Deferred prefab entities for %s @ %s %d %d %d: %d in %d chunk(s)",
                pass.claimName(), world.getName(), pass.anchorX(), pass.anchorY(), pass.anchorZ(), entities.size(), byChunk.size());

        // Some chunks may be handled later on the world thread, after place has already returned.
        promoteSome(world, new ArrayDeque<>(byChunk.entrySet()));
        // The total also counts holders that are later dropped because their chunk is not in
        // memory, they fall outside any section, or an event cancels them.
        return entities.size();
    }


    private void promoteSome(@Nonnull World world, @Nonnull ArrayDeque<Map.Entry<Long, List<Holder<EntityStore>>>> left) {
        // The deadline is checked only after a chunk has been handled, so each run places at least
        // one chunk, even if that chunk alone takes longer than the budget.
        long deadline = System.nanoTime() + PROMOTE_BUDGET_NANOS;
        while (!left.isEmpty()) {
            Map.Entry<Long, List<Holder<EntityStore>>> e = left.poll();
            // A chunk that is not in memory loses its holders for good: its entry has already been
            // polled and is never requeued.
            WorldChunk chunk = WorldBlocks.worldChunkIfInMemory(world, e.getKey());
            if (chunk != null) { // chunks not in memory are skipped
                promote(world, chunk, e.getValue());
            }
            // Testing for remaining entries first keeps an empty follow-up task from being
            // scheduled.
            if (!left.isEmpty() && System.nanoTime() >= deadline) {
                // If world.execute throws, the remaining entries are abandoned and only a
                // fine-level message is logged.
                try {
                    // The same deque goes to the follow-up task, so the next run resumes at the
                    // first unhandled chunk instead of starting over.
                    world.execute(() -> {
                        try {
                            // Failures inside the follow-up run are caught and logged, so they are
                            // not thrown out of the task.
                            promoteSome(world, left);
                        } catch (RuntimeException ex) {
                            LOGGER.atWarning().withCause(ex).log("[StructureV2] Deferred entity placement failed in %s", world.getName());
                        }
                    });
                } catch (RuntimeException ex) {
                    LOGGER.atFine().withCause(ex).log("[StructureV2] World %s stopped before all prefab entities were placed", world.getName());
                }
                // Returning right after scheduling means this run and the queued task never work
                // on the deque at the same time.
                return;
            }
        }
    }

    /**
     * Depth-first walk over a buffer's entity columns and its child prefabs, appending every placed holder to {@code out}.
     */
    private void collect(@Nonnull IPrefabBuffer buffer, @Nonnull PrefabRotation rotation, int anchorX, int anchorY, int anchorZ,
                         int worldSeed, int specificSeed, boolean fitHeightmap, @Nullable ChunkGenerator chunkGen, boolean limitFauna,
                         @Nonnull AtomicInteger kept, int depth, @Nonnull Random random, @Nonnull BlockBox bounds,
                         @Nonnull List<Holder<EntityStore>> out) {
        // Together with the check in the child callback, this limits the walk to depths 0 through
        // 9, which is ten nested levels.
        if (depth >= MAX_DEPTH) {
            return;
        }
        // A one-element array lets the lambdas write the offset. The child callback reads whatever
        // value the most recent entity column left there.
        int[] yOffset = {0};
        // A single FromWorldGen instance carrying this level's seed is shared by every holder this
        // level adds; child levels build their own.
        FromWorldGen fromWorldGen = new FromWorldGen(specificSeed);
        // The block callback does nothing, because only entity columns and child prefabs matter
        // here.
        buffer.forEach(IPrefabBuffer.iterateAllColumns(),
            (lx, ly, lz, blockId, holder, support, rot, filler, ctx, fluidId, fluidLevel) -> { },
            (lx, lz, holders, ctx) -> {
                if (holders == null || holders.length == 0) {
                    return;
                }
                int colX = anchorX + lx;
                int colZ = anchorZ + lz;
                // This column test uses whole-block coordinates with inclusive bounds; transformed
                // repeats the test on each entity's fractional position.
                if (colX < bounds.minX() || colX > bounds.maxX() || colZ < bounds.minZ() || colZ > bounds.maxZ()) {
                    return; // column outside the bounds
                }
                if (fitHeightmap && chunkGen != null) {
                    // Example: with terrain height 70, anchorY 64 and the prefab's lowest block in
                    // this column at 2, the offset is 70 - 66 = 4, so entities move up four
                    // blocks.
                    yOffset[0] = chunkGen.getHeight(worldSeed, colX, colZ) - (anchorY + buffer.getMinYAt(rotation, lx, lz));
                } else {
                    // Resetting the offset keeps a value fitted for an earlier column from
                    // carrying over.
                    yOffset[0] = 0;
                }
                for (Holder<EntityStore> holder : holders) {
                    Holder<EntityStore> placed = holder == null ? null
                        : transformed(holder, rotation, anchorX, anchorY + yOffset[0], anchorZ, bounds);
                    if (placed == null) {
                        continue;
                    }
                    // The fauna policy sees the holder after it has been moved into world space; a
                    // skipped holder is neither tagged nor added.
                    if (limitFauna && fauna.shouldSkip(placed, kept)) {
                        continue;
                    }
                    // putComponent replaces any FromWorldGen the template carried, while
                    // ensureComponent adds FromPrefab only when it is missing.
                    placed.putComponent(FromWorldGen.getComponentType(), fromWorldGen);
                    placed.ensureComponent(FromPrefab.getComponentType());
                    out.add(placed);
                }
            },
            (lx, ly, lz, path, fitHeight, inheritSeed, inheritHeight, weights, childRot, ctx) -> {
                // A child would be collected at depth + 1, which collect rejects at MAX_DEPTH, so
                // returning here avoids resolving a buffer that would only be discarded.
                if (depth >= MAX_DEPTH - 1 || path == null || path.isBlank()) {
                    return;
                }
                // The child draws from a Random seeded by the specific seed and its local position,
                // so it is the variant the blocks were pasted with.
                IPrefabBuffer child = resolver.buffer(path, weights, new Random(HashUtil.hash(specificSeed, lx, ly, lz)));
                if (child == null) {
                    return;
                }
                int wx = anchorX + lx;
                int wz = anchorZ + lz;
                // When fitHeight is set, the child sits at terrain height for its own world column
                // and ly is ignored; otherwise it follows the parent anchor, its local y and the
                // current offset.
                int wy = fitHeight && chunkGen != null ? chunkGen.getHeight(worldSeed, wx, wz)
                    : anchorY + ly + yOffset[0];
                // With inheritSeed, each child gets a seed hashed from the parent seed and its
                // local position, so copies at different spots differ; otherwise it shares the
                // parent's seed.
                int seed = inheritSeed ? (int) HashUtil.hash(specificSeed, lx, ly, lz) : specificSeed;
                // The child's own rotation is stacked onto the parent's, so nested prefabs turn
                // with their parent.
                PrefabRotation childRotation = childRot != null ? rotation.add(childRot) : rotation;
                // Children are called with fitHeightmap false, so per-column height fitting
                // happens only at the top level; bounds, the counter and the output list are
                // shared.
                collect(child, childRotation, wx, wy, wz, worldSeed, seed, false, chunkGen, limitFauna, kept, depth + 1, random, bounds, out);
            },
            new PrefabBufferCall(random, rotation));
    }

    /**
     * Clones a holder, rotates its position about the block centre and its facing by the prefab rotation, and offsets it into world
     * space. Returns {@code null} when the holder has no transform or ends up outside {@code bounds}.
     */
    @Nullable
    private static Holder<EntityStore> transformed(@Nonnull Holder<EntityStore> holder, @Nonnull PrefabRotation rotation, int offsetX, int offsetY,
                                                  int offsetZ, @Nonnull BlockBox bounds) {
        // Every later change, including position, yaw and the components collect adds, applies
        // only to this copy.
        final Holder<EntityStore> cloned = holder.clone();
        TransformComponent transform = cloned.getComponent(TransformComponent.getComponentType());
        if (transform == null) {
            return null;
        }
        // pivot about the block centre at +0.5
        Vector3d position = transform.getPosition();
        // Example: an entity at local (2.5, y, 3.5) becomes (2, 3); a half turn that maps (1,0) to
        // (-1,0) and (0,1) to (0,-1) gives (-2, -3), and adding 0.5 back gives (-1.5, -2.5), still
        // a block centre.
        position.sub(0.5, 0.0, 0.5);
        rotateXZ(rotation, position);
        position.add(0.5, 0.0, 0.5);

        // subtract the prefab's yaw so the facing turns with the prefab
        HeadRotation head = cloned.getComponent(HeadRotation.getComponentType());
        if (head != null) {
            head.getRotation().addYaw(-rotation.getYaw());
        }
        // Body yaw is always turned; head yaw only when the holder has a HeadRotation, and by the
        // same amount.
        transform.getRotation().addYaw(-rotation.getYaw());
        // The anchor is added after rotating, so the entity pivots about the prefab's origin, not
        // the world's. offsetY already includes any height-fit offset.
        transform.getPosition().add(offsetX, offsetY, offsetZ);

        double wx = transform.getPosition().x;
        double wz = transform.getPosition().z;
        // Example: with maxX 100, an entity in column 100 at x = 100.5 is inside; x = 101 is not.
        if (wx < bounds.minX() || wx >= bounds.maxX() + 1 || wz < bounds.minZ() || wz >= bounds.maxZ() + 1) {
            return null;
        }
        return cloned;
    }

    /**
     * Rotates the horizontal components of {@code v} by the prefab rotation.
     */
    private static void rotateXZ(@Nonnull PrefabRotation rotation, @Nonnull Vector3d v) {
        // Both components are copied first because v.x is overwritten before the new z is
        // computed.
        double x = v.x;
        double z = v.z;
        // getX and getZ of the unit vectors (1,0) and (0,1) give the images of the two axes;
        // because the rotation is linear, combining them with x and z rotates any horizontal
        // vector.
        v.x = x * rotation.getX(1, 0) + z * rotation.getX(0, 1);
        v.z = x * rotation.getZ(1, 0) + z * rotation.getZ(0, 1);
    }

    /**
     * Adds a chunk's holders to its sections. Holders whose section is non-ticking or not yet in the store are parked in that section's
     * entity holders; holders of live sections are batched per section and loaded through {@link #promoteLive}.
     */
    private void promote(@Nonnull World world, @Nonnull WorldChunk chunk, @Nonnull List<Holder<EntityStore>> entities) {
        // The chunk's store reference may be gone by now; the whole group is then dropped.
        Ref<ChunkStore> chunkRef = world.getChunkStore().getChunkReference(chunk.getIndex());
        if (chunkRef == null || !chunkRef.isValid()) {
            return;
        }
        Store<ChunkStore> store = chunkRef.getStore();
        ChunkColumn column = store.getComponent(chunkRef, ChunkColumn.getComponentType());
        if (column == null) {
            return;
        }

        // Keyed by section index, so each live section gets exactly one addEntities call.
        Map<Integer, LiveBatch> live = new HashMap<>();
        for (Holder<EntityStore> holder : entities) {
            // Attachments are stripped from every holder, including those later parked rather than
            // spawned.
            stripBrokenRandomAttachments(holder);
            TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
            if (transform == null) {
                continue;
            }
            // Example: a y below 0 gives a negative index, which both the live branch and the
            // parking branch reject, so that holder is dropped.
            int sectionIdx = ChunkUtil.chunkCoordinate(transform.getPosition().y);
            Ref<ChunkStore>[] sectionRefs = column.getSections();
            Ref<ChunkStore> sectionRef = (sectionIdx >= 0 && sectionIdx < sectionRefs.length) ? sectionRefs[sectionIdx] : null;
            // For a section without a valid reference, the holder is parked in the column's
            // section holder when one exists for that index; otherwise it is silently dropped.
            if (sectionRef == null || !sectionRef.isValid()) {
                Holder<ChunkStore>[] holders = column.getSectionHolders();
                if (holders != null && sectionIdx >= 0 && sectionIdx < holders.length && holders[sectionIdx] != null) {
                    holders[sectionIdx].ensureAndGetComponent(EntitySection.getComponentType()).addEntityHolder(holder);
                }
                continue;
            }
            EntitySection section = store.ensureAndGetComponent(sectionRef, EntitySection.getComponentType());
            if (section == null) {
                continue;
            }
            // Holders in a non-ticking section are stored as holders on the section instead of
            // being spawned.
            if (store.getComponent(sectionRef, ChunkStore.REGISTRY.getNonTickingComponentType()) != null) {
                section.addEntityHolder(holder);
                continue;
            }
            // The batch keeps the section and reference from the first holder at that index.
            live.computeIfAbsent(sectionIdx, k -> new LiveBatch(section, sectionRef)).holders.add(holder);
        }
        if (live.isEmpty()) {
            return;
        }

        Store<EntityStore> entityStore = world.getEntityStore().getStore();
        for (LiveBatch batch : live.values()) {
            promoteLive(world, entityStore, batch);
        }
    }

    /**
     * Loads one live section's holders with a single {@code addEntities} call. Each holder first gets its section location and a
     * {@code PrefabPlaceEntityEvent}; cancelled ones are dropped. If the add fails, the holders are parked in the section instead.
     * Providers are told about every NPC that was spawned.
     */
    private void promoteLive(@Nonnull World world, @Nonnull Store<EntityStore> entityStore, @Nonnull LiveBatch batch) {
        List<Holder<EntityStore>> accepted = new ArrayList<>(batch.holders.size());
        for (Holder<EntityStore> holder : batch.holders) {
            TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
            if (transform != null) {
                // The section location is set before the event fires and before the entity is
                // added.
                transform.setSectionLocation(batch.sectionRef);
            }
            holder.ensureComponent(FromPrefab.getComponentType());
            PrefabPlaceEntityEvent event = new PrefabPlaceEntityEvent(0, holder);
            // Listeners may cancel the event; a cancelled holder is neither spawned nor parked.
            entityStore.invoke(event);
            if (!event.isCancelled()) {
                accepted.add(holder);
            }
        }
        if (accepted.isEmpty()) {
            return;
        }
        //noinspection unchecked,rawtypes
        Holder<EntityStore>[] array = accepted.toArray(Holder[]::new);
        Ref<EntityStore>[] refs;
        try {
            // One call adds the whole batch with reason LOAD.
            refs = entityStore.addEntities(array, 0, array.length, AddReason.LOAD);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Batched entity LOAD failed - parking %s holder(s)", accepted.size());
            // On these two exception types the holders are parked on the section instead of lost;
            // other exceptions propagate to whoever called promoteSome.
            accepted.forEach(batch.section::addEntityHolder);
            return;
        }
        // A null result is handled like a failure: every accepted holder is parked.
        if (refs == null) {
            accepted.forEach(batch.section::addEntityHolder);
            return;
        }
        // Null or invalid refs are skipped, and their holders are not parked.
        for (Ref<EntityStore> ref : refs) {
            if (ref == null || !ref.isValid()) {
                continue;
            }
            batch.section.loadEntityReference(ref); // register the loaded entity with its section
            NPCComponent npc = entityStore.getComponent(ref, NPCComponent.getComponentType());
            if (npc != null) {
                // Every provider is notified, but only for added entities that carry an
                // NPCComponent.
                providers.forEach("onPrefabNpcSpawned", p -> p.onPrefabNpcSpawned(world, ref, entityStore, npc));
            }
        }
    }

    /**
     * Replaces a model that carries random attachment ids with a model built from its asset at the same scale, without random
     * attachments. Leaves the holder untouched when the model asset can't be found.
     */
    private static void stripBrokenRandomAttachments(@Nonnull Holder<EntityStore> holder) {
        ModelComponent modelComponent = holder.getComponent(ModelComponent.getComponentType());
        // Holders without a model are left as they are.
        if (modelComponent == null || modelComponent.getModel() == null) {
            return;
        }
        Model model = modelComponent.getModel();
        Map<String, String> attachments = model.getRandomAttachmentIds();
        // A model with no random attachments is kept unchanged.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        ModelAsset asset = ModelAsset.getAssetMap().getAsset(model.getModelAssetId());
        if (asset == null) {
            return;
        }
        // The replacement model is rebuilt from the asset at the old scale with an empty
        // attachment map.
        Model cleaned = Model.createScaledModel(asset, model.getScale(), Collections.emptyMap());
        // The new component replaces the old one on the holder before the holder is added or
        // parked.
        holder.putComponent(ModelComponent.getComponentType(), new ModelComponent(cleaned));
    }

    /**
     * One live section's holders, batched into a single {@code addEntities} call, together with the section and its reference.
     */
    private static final class LiveBatch {
        final EntitySection section;
        final Ref<ChunkStore> sectionRef;
        /**
         * Filled by promote and read once by promoteLive.
         */
        final List<Holder<EntityStore>> holders = new ArrayList<>();

        LiveBatch(@Nonnull EntitySection section, @Nonnull Ref<ChunkStore> sectionRef) {
            this.section = section;
            this.sectionRef = sectionRef;
        }
    }
}
