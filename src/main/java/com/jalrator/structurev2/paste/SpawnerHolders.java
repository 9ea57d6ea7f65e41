/*
 * Recognises and unpacks spawner payloads on block-entity holders, and sorts placed blocks into
 * spawner markers and already-filled containers. isSpawnerHolder only inspects the holder.
 * extractPrefabSpawner and extractBlockSpawner move a raw unknown-component payload into a typed
 * component on the same holder, so a second call finds the typed component directly.
 * peekPrefabSpawner runs that extraction on a clone instead. isAlreadyResolvedContainer relies on
 * isSpawnerMarkerBlock, so a marker block is never taken for a container; all methods are static
 * and share only the logger and key constants.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.builtin.blockspawner.state.BlockSpawner;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.data.unknown.UnknownComponents;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.prefabspawner.PrefabSpawnerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.place.BlockClassifier;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Spawner entity-holder helpers shared between placement (which scans pasted blocks for embedded
 * spawner components) and {@link SpawnerResolver} (which turns those markers into real content).
 */
public final class SpawnerHolders {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Keys a {@code PrefabSpawnerBlock} may be stored under as an unknown component; both cases are probed. */
    private static final String[] PREFAB_SPAWNER_KEYS = {"PrefabSpawner", "prefabspawner"};

    /** Keys a {@code BlockSpawner} may be stored under as an unknown component; both cases are probed. */
    private static final String[] BLOCK_SPAWNER_KEYS = {"BlockSpawner", "blockspawner"};

    private SpawnerHolders() {}

    /**
     * Whether {@code holder} carries a block-spawner payload : a typed {@link PrefabSpawnerBlock}/
     * {@link BlockSpawner} component, or an unknown component stored under one of the spawner keys.
     */
    public static boolean isSpawnerHolder(@Nullable final Holder<ChunkStore> holder) {
        if (holder == null) return false;
        // Typed components are checked first; the raw unknown-component map is only consulted when
        // neither typed spawner is present.
        if (holder.getComponent(PrefabSpawnerBlock.getComponentType()) != null
            || holder.getComponent(BlockSpawner.getComponentType()) != null) return true;
        final UnknownComponents<ChunkStore> unknown =
            holder.getComponent(ChunkStore.REGISTRY.getUnknownComponentType());
        // Keys are matched exactly, and a holder with no unknown-component map at all is reported
        // as not a spawner.
        return unknown != null
            && (unknown.contains("BlockSpawner") || unknown.contains("blockspawner")
                || unknown.contains("PrefabSpawner") || unknown.contains("prefabspawner"));
    }

    /**
     * Pull an embedded {@code PrefabSpawnerBlock} out of {@code holder} and bind it as a typed
     * component. When it is only present as an unknown component, it is removed from
     * {@link UnknownComponents}, decoded via its codec and put on the holder as a typed component,
     * so the call mutates {@code holder}.
     */
    @Nullable
    public static PrefabSpawnerBlock extractPrefabSpawner(@Nonnull final Holder<ChunkStore> holder) {
        final PrefabSpawnerBlock direct = holder.getComponent(PrefabSpawnerBlock.getComponentType());
        // A typed component wins outright and the holder is left unchanged.
        if (direct != null) return direct;
        final var unknown = holder.getComponent(ChunkStore.REGISTRY.getUnknownComponentType());
        if (unknown == null) return null;
        // Keys are tried in array order, PrefabSpawner before prefabspawner, and the first that
        // decodes to non-null is returned; if both are present, the second stays in the unknown
        // map.
        for (final String key : PREFAB_SPAWNER_KEYS) {
            if (!unknown.contains(key)) continue;
            try {
                final PrefabSpawnerBlock removed =
                    (PrefabSpawnerBlock) unknown.removeComponent(key, PrefabSpawnerBlock.CODEC);
                // A null decode moves on to the next key instead of returning.
                if (removed == null) continue;
                holder.putComponent(PrefabSpawnerBlock.getComponentType(), removed);
                return removed;
            } catch (final RuntimeException e) {
                // Decode failures are logged at fine level only, then the next key is tried; when
                // no key is left the method returns null.
                LOGGER.atFine().withCause(e).log("[StructureV2] Cannot decode %s component", key);
            }
        }
        return null;
    }

    /**
     * A spawner's prefab, read WITHOUT consuming it : the destructive {@link #extractPrefabSpawner}
     * runs on a clone of the holder when no typed component is present.
     *
     * @return the spawner component, or {@code null} when the block carries no prefab spawner
     */
    @Nullable
    public static PrefabSpawnerBlock peekPrefabSpawner(@Nonnull final Holder<ChunkStore> holder) {
        final PrefabSpawnerBlock direct = holder.getComponent(PrefabSpawnerBlock.getComponentType());
        // The extraction runs on holder.clone(), so its removal and typed put land on the clone
        // rather than on the caller's holder object, and a repeated peek decodes again each time.
        return direct != null ? direct : extractPrefabSpawner(holder.clone());
    }

    /** See {@link #extractPrefabSpawner} for the UnknownComponents → typed-component dance. */
    @Nullable
    public static BlockSpawner extractBlockSpawner(@Nonnull final Holder<ChunkStore> holder) {
        final BlockSpawner direct = holder.getComponent(BlockSpawner.getComponentType());
        if (direct != null) return direct;
        final var unknown = holder.getComponent(ChunkStore.REGISTRY.getUnknownComponentType());
        // A missing map or missing key returns null without touching the holder.
        if (unknown == null) return null;
        final String key = unknown.contains(BLOCK_SPAWNER_KEYS[0]) ? BLOCK_SPAWNER_KEYS[0] : BLOCK_SPAWNER_KEYS[1];
        if (!unknown.contains(key)) return null;
        try {
            final BlockSpawner removed =
                (BlockSpawner) unknown.removeComponent(key, BlockSpawner.CODEC);
            // Binding the decoded value as typed means a later extract or isSpawnerHolder call
            // finds it through the typed lookup.
            if (removed != null) holder.putComponent(BlockSpawner.getComponentType(), removed);
            return removed;
        } catch (final RuntimeException e) {
            LOGGER.atFine().withCause(e).log("[StructureV2] Cannot decode %s component", key);
            // A failed decode is swallowed and reported as no spawner.
            return null;
        }
    }

    /**
     * Whether a placed block is a spawner marker (its id names a spawner block) that must be
     * resolved, not an already-filled container to skip.
     */
    public static boolean isSpawnerMarkerBlock(@Nullable final BlockType type) {
        // EMPTY and id-less types are never markers.
        if (type == null || type == BlockType.EMPTY || type.getId() == null) return false;
        // Case-insensitive substring test, so text around the keyword still matches, e.g.
        // Test:Prefab_Spawner_Chest lowercases to test:prefab_spawner_chest, which contains
        // prefab_spawner.
        final String id = type.getId().toLowerCase(Locale.ROOT);
        return id.contains("block_spawner")
            || id.contains("prefab_spawner")
            || id.contains("spawner_block");
    }

    /**
     * Whether the position already holds a filled container : a non-marker, non-empty block that
     * either carries an {@link ItemContainerBlock} entity or whose id names a container.
     */
    public static boolean isAlreadyResolvedContainer(@Nonnull final World world, final int x, final int y, final int z) {
        final BlockType type = WorldBlocks.blockType(world, x, y, z);
        // Markers are rejected up front, so a spawner block is always left to be resolved even
        // when its id also contains a container word.
        if (type == null || type == BlockType.EMPTY || isSpawnerMarkerBlock(type)) return false;
        // Editor scaffolding (Empty and the like) is never a resolved container.
        final String id = type.getId();
        if (id != null) {
            final String name = id.toLowerCase(Locale.ROOT);
            // Anything before the first colon is dropped, e.g. mymod:Empty becomes empty, so a
            // namespaced Empty block is rejected like a bare one.
            final int colon = name.indexOf(':');
            final String bare = colon >= 0 ? name.substring(colon + 1) : name;
            if ("empty".equals(bare) || BlockClassifier.isEditorEmpty(type)) return false;
        }
        final Holder<ChunkStore> entity = WorldBlocks.blockEntityHolderAt(world, x, y, z);
        // A block entity carrying an ItemContainerBlock counts as filled whatever the block id
        // says.
        if (entity != null && entity.getComponent(ItemContainerBlock.getComponentType()) != null) return true;
        // No container entity found: fall back to container keywords in the block id.
        if (id != null) {
            final String name = id.toLowerCase(Locale.ROOT);
            // Keyword fallback: an id containing chest, crate, container, barrel or urn counts as
            // filled unless it also contains spawner, e.g. chest_spawner returns false.
            return (name.contains("chest") || name.contains("crate") || name.contains("container")
                || name.contains("barrel") || name.contains("urn"))
                && !name.contains("spawner");
        }
        // A block with no id and no container entity is never treated as filled.
        return false;
    }

}
