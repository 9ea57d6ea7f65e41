/*
 * Bridges structure placement to an optional Lootr plugin through reflection, so that containers
 * carrying a droplist can become per-player loot chests, or be turned back into plain containers
 * for boss structures and shared spawners. A static, lazily resolved Handles bundle holds the
 * reflected methods and component type. session() reads that bundle once per claim, decides
 * whether per-player mode applies, and snapshots the plugin config and the loot block asset. The
 * resulting Session then converts prefab containers and spawner entries. A failed lookup is
 * retried at most every 30 seconds, and reflection failures are logged as a warning once and at
 * fine level after that.
 */
package com.jalrator.structurev2.compat;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.jalrator.structurev2.api.PrefabKeys;
import com.jalrator.structurev2.core.ProviderRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class LootrSupport {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final PluginIdentifier LOOTR_ID = new PluginIdentifier("Lootr", "Lootr");

    public static final String LOOT_CHEST_ID = "Noobanidus_Lootr_LootChest";
    private static final String LOOT_BLOCK_CLASS = "noobanidus.mods.lootr.block.ItemLootContainerBlock";
    private static final String FALLBACK_CHEST = "Furniture_Crude_Chest_Small";

    /**
     * 30 seconds times 1_000_000_000 gives 30_000_000_000 ns, the least gap between two reflective
     * lookups while Lootr is absent or still initialising.
     */
    private static final long ABSENT_RECHECK_SECONDS = 30L;
    private static final long ABSENT_RECHECK_NANOS = ABSENT_RECHECK_SECONDS * 1_000_000_000L;

    /**
     * All handles belong to one plugin instance. originalBlock is null when the loot block class
     * has no such field, and unwrap then falls back to block names.
     */
    private record Handles(@Nonnull JavaPlugin plugin,
                           @Nonnull ComponentType<ChunkStore, Component<ChunkStore>> lootType,
                           @Nonnull Method getConfig,
                           @Nonnull Method canBeConverted,
                           @Nonnull Method fromContainer,
                           @Nullable Field originalBlock) {
    }

    /**
     * This cache is dropped by handles() as soon as its plugin reports disabled, so a reload gets
     * resolved again.
     */
    @Nullable private static volatile Handles handles;
    private static volatile long nextLookupNanos;
    /**
     * lookedUp keeps the very first call from being throttled by the zero default of
     * nextLookupNanos.
     */
    private static volatile boolean lookedUp;

    private final BooleanSupplier enabled;
    private final ProviderRegistry providers;

    public LootrSupport(@Nonnull BooleanSupplier enabled, @Nonnull ProviderRegistry providers) {
        this.enabled = enabled;
        this.providers = providers;
    }

    /**
     * Checks only that the plugin is present and enabled, not that the reflective lookup succeeds.
     */
    public static boolean isInstalled() {
        return lootrPlugin() != null;
    }

    @Nullable
    public Session session(@Nonnull String claimName) {
        Handles found = handles();
        if (found == null) {
            return null;
        }

        boolean perPlayer = enabled.getAsBoolean() && !keepsSharedContainers(claimName);
        try {
            Object config = perPlayer ? found.getConfig().invoke(found.plugin()) : null;
            // Integer.MIN_VALUE marks "asset not registered". lootBlock then stays null, the
            // session falls back to shared, and lootBlockId() reports MIN_VALUE.
            int lootId = BlockType.getAssetMap().getIndexOrDefault(LOOT_CHEST_ID, Integer.MIN_VALUE);
            BlockType lootBlock = lootId == Integer.MIN_VALUE
                    ? null
                    : BlockType.getAssetMap().getAsset(lootId);
            return new Session(found, perPlayer && config != null && lootBlock != null, config, lootId, lootBlock);
        } catch (IllegalAccessException | InvocationTargetException e) {
            broken(e, "getConfig");
            return null;
        }
    }

    /**
     * Boss structures always keep shared containers; any other claim is kept shared if at least
     * one registered provider asks for it.
     */
    public boolean keepsSharedContainers(@Nonnull String claimName) {
        if (isBossStructureName(claimName)) {
            return true;
        }
        return providers.anyMatch(provider -> provider.keepsSharedContainers(claimName));
    }

    /**
     * "boss_island" matches anywhere and in any case, so "Big_Boss_Island_2" matches, while
     * "ice_boss" and "cinder_tower" must equal the whole stem. Null or blank keys never match.
     */
    public static boolean isBossStructureName(@Nullable String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        if (key.toLowerCase(Locale.ROOT).contains("boss_island")) {
            return true;
        }
        String stem = PrefabKeys.stem(key);
        return "ice_boss".equals(stem) || "cinder_tower".equals(stem);
    }

    private static final Set<String> SHARED_SPAWNERS = Set.of(
            "sv2_ice_boss_reward_chest",
            "sv2_bandit_boss_reward_chest",
            "sv2_boss_island_reward_chest",
            "sv2_cinder_boss_reward_chest",
            "sv2_boss_reward_chest"
    );

    /**
     * The id is lowercased before both tests, so "SV2_Bandit_Boss_Reward_Chest" matches the set.
     * The pattern also admits ids outside the set, such as "sv2_fire_boss_reward". Null never
     * matches.
     */
    public static boolean isSharedSpawner(@Nullable String spawnerId) {
        if (spawnerId == null) {
            return false;
        }
        String lower = spawnerId.toLowerCase(Locale.ROOT);
        return SHARED_SPAWNERS.contains(lower)
                || (lower.startsWith("sv2_") && lower.contains("boss") && lower.contains("reward"));
    }

    /**
     * An immutable per-claim snapshot; when perPlayer is false, every method leaves the caller's
     * data as it was.
     */
    public static final class Session {
        private final Handles hooks;
        private final boolean perPlayer;
        @Nullable private final Object config;
        private final int lootId;
        @Nullable private final BlockType lootBlock;

        private Session(@Nonnull Handles hooks, boolean perPlayer, @Nullable Object config,
                        int lootId, @Nullable BlockType lootBlock) {
            this.hooks = hooks;
            this.perPlayer = perPlayer;
            this.config = config;
            this.lootId = lootId;
            this.lootBlock = lootBlock;
        }

        public boolean perPlayer() {
            return perPlayer;
        }

        public int lootBlockId() {
            return lootId;
        }

        @Nullable
        public Holder<ChunkStore> convertPrefabContainer(@Nonnull BlockType original,
                                                         @Nonnull Holder<ChunkStore> holder) {
            if (!perPlayer) {
                return null;
            }
            ItemContainerBlock container = holder.getComponent(ItemContainerBlock.getComponentType());
            if (container == null || container.getDroplist() == null) {
                return null;
            }

            if (isMultiCell(original)) {
                return null;
            }

            // Working on a clone means the caller's holder is never modified, even when the
            // conversion succeeds.
            Holder<ChunkStore> copy = holder.clone();
            return convert(original, original.getId(), copy) ? copy : null;
        }

        @Nullable
        public BlockType lootBlock() {
            return lootBlock;
        }

        @Nonnull
        public Entry spawnerEntry(@Nonnull String spawnerId, @Nonnull String blockName,
                                  @Nullable Holder<ChunkStore> components) {
            if (components == null) {
                return new Entry(blockName, null);
            }
            // Tells whether the holder already carries Lootr's loot component, for example from a
            // chest that was converted earlier.
            boolean wrapped = components.getComponent(hooks.lootType) != null;
            boolean convert = perPlayer && !isSharedSpawner(spawnerId);
            if (convert) {
                if (wrapped) {
                    return new Entry(blockName, components);
                }
                ItemContainerBlock container = components.getComponent(ItemContainerBlock.getComponentType());
                BlockType original = BlockType.getAssetMap().getAsset(blockName);
                if (container != null && container.getDroplist() != null
                        && original != null && lootBlock != null
                        && convert(original, blockName, components)) {
                    return new Entry(LOOT_CHEST_ID, components);
                }
                return new Entry(blockName, components);
            }
            // Shared container requested: turn an existing Lootr chest back into a plain container
            return wrapped ? unwrap(blockName, components) : new Entry(blockName, components);
        }

        /**
         * Asks the config whether this block and container may convert, then builds the loot
         * component through a static factory (hence the null receiver) and swaps the components. A
         * non-Boolean or false answer, or a result that is not a Component, returns false with the
         * holder untouched.
         */
        private boolean convert(@Nonnull BlockType original, @Nonnull String originalName,
                                @Nonnull Holder<ChunkStore> holder) {
            ItemContainerBlock container = holder.getComponent(ItemContainerBlock.getComponentType());
            if (container == null || config == null) {
                return false;
            }
            try {
                Object allowed = hooks.canBeConverted.invoke(config, original, container);
                if (!(allowed instanceof Boolean granted) || !granted) {
                    return false;
                }
                Object loot = hooks.fromContainer.invoke(null, originalName, container);
                if (!(loot instanceof Component)) {
                    return false;
                }
                // The old component is removed only after both reflective calls have succeeded, so
                // an earlier failure never leaves the holder without a container.
                holder.removeComponent(ItemContainerBlock.getComponentType());
                holder.addComponent(hooks.lootType, castComponent(loot));
                return true;
            } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
                broken(e, "convert " + originalName);
                return false;
            }
        }

        @Nonnull
        private Entry unwrap(@Nonnull String blockName, @Nonnull Holder<ChunkStore> components) {
            Component<ChunkStore> loot = components.getComponent(hooks.lootType);
            if (loot instanceof ItemContainerBlock lootContainer) {
                components.removeComponent(hooks.lootType);
                components.addComponent(ItemContainerBlock.getComponentType(), new ItemContainerBlock(lootContainer));
                String original = originalBlock(loot);
                if (original == null || BlockType.getAssetMap().getAsset(original) == null) {
                    original = LOOT_CHEST_ID.equals(blockName) ? FALLBACK_CHEST : blockName;
                }
                return new Entry(original, components);
            }
            return new Entry(blockName, components);
        }

        @Nullable
        private String originalBlock(@Nonnull Component<ChunkStore> loot) {
            Field field = hooks.originalBlock;
            if (field == null) {
                return null;
            }
            try {
                Object value = field.get(loot);
                return value instanceof String s && !s.isBlank() ? s : null;
            } catch (IllegalAccessException e) {
                LOGGER.atFine().withCause(e).log("[StructureV2] Lootr originalBlock not readable");
                return null;
            }
        }
    }

    private static boolean isMultiCell(@Nonnull BlockType type) {
        // A block whose hitbox asset is missing counts as single-cell.
        BlockBoundingBoxes boxes = BlockBoundingBoxes.getAssetMap().getAsset(type.getHitboxTypeIndex());
        return boxes != null && boxes.protrudesUnitBox();
    }

    public record Entry(@Nonnull String blockName, @Nullable Holder<ChunkStore> components) {
    }

    @Nullable
    private static JavaPlugin lootrPlugin() {
        PluginManager manager = PluginManager.get();
        if (manager == null) {
            return null;
        }
        PluginBase base = manager.getPlugin(LOOTR_ID);
        return base instanceof JavaPlugin jarPlugin && base.isEnabled() ? jarPlugin : null;
    }

    @Nullable
    private static Handles handles() {
        Handles cached = handles;
        if (cached != null) {
            if (cached.plugin().isEnabled()) {
                return cached;
            }
            handles = null;
        }
        // Throttle repeated lookups while Lootr is absent or not ready
        long now = System.nanoTime();
        // Comparing the difference rather than the raw values keeps the check correct even if
        // nanoTime wraps.
        if (lookedUp && (now - nextLookupNanos) < 0) {
            return null;
        }
        lookedUp = true;
        nextLookupNanos = now + ABSENT_RECHECK_NANOS;

        JavaPlugin lootr = lootrPlugin();
        if (lootr == null) {
            return null;
        }
        try {
            // An exception thrown inside getLootContainerType is read as "not initialised yet" and
            // retried later. Missing methods or classes go to broken() instead.
            Object type = lootr.getClass().getMethod("getLootContainerType").invoke(lootr);
            if (!(type instanceof ComponentType)) {
                return null;
            }
            Method getConfig = lootr.getClass().getMethod("getConfig");
            Class<?> configClass = getConfig.getReturnType();
            Method canBeConverted = configClass.getMethod("canBeConverted", BlockType.class, ItemContainerBlock.class);
            // Resolved and initialised through Lootr's own class loader, so the class is the same
            // one the plugin uses.
            Class<?> lootClass = Class.forName(LOOT_BLOCK_CLASS, true, lootr.getClass().getClassLoader());
            Method fromContainer = lootClass.getMethod("fromItemContainerBlock", String.class, ItemContainerBlock.class);

            Field original = null;
            try {
                // This field is optional: without it, unwrap cannot recover the original block
                // name.
                original = lootClass.getDeclaredField("originalBlock");
                original.setAccessible(true);
            } catch (NoSuchFieldException | SecurityException e) {
                LOGGER.atFine().withCause(e).log("[StructureV2] Lootr originalBlock field not available");
            }

            Handles h = new Handles(lootr, castType(type), getConfig, canBeConverted, fromContainer, original);
            handles = h;
            // The ready message appears once per process, even when the handles are resolved again
            // after a reload.
            if (LOGGED_READY.compareAndSet(false, true)) {
                LOGGER.atInfo().log("[StructureV2] Lootr found: structure chests can be per-player loot chests");
            }
            return h;
        } catch (InvocationTargetException e) {
            LOGGER.atFine().withCause(e.getCause()).log("[StructureV2] Lootr not initialized yet");
            return null;
        } catch (ReflectiveOperationException | ClassCastException | SecurityException e) {
            broken(e, "lookup");
            return null;
        }
    }

    private static final AtomicBoolean LOGGED_READY = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_BROKEN = new AtomicBoolean();

    /**
     * The first failure is a warning and later ones are fine-level, so failures repeated chest
     * after chest do not flood the log. The what argument names the step that failed.
     */
    private static void broken(@Nonnull Exception e, @Nonnull String what) {
        if (LOGGED_BROKEN.compareAndSet(false, true)) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Lootr bridge failed (%s): structure chests stay shared", what);
        } else {
            LOGGER.atFine().withCause(e).log("[StructureV2] Lootr bridge failed (%s)", what);
        }
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    private static ComponentType<ChunkStore, Component<ChunkStore>> castType(@Nonnull Object o) {
        // Callers check instanceof first; the generic arguments cannot be checked at runtime.
        return (ComponentType<ChunkStore, Component<ChunkStore>>) o;
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    private static Component<ChunkStore> castComponent(@Nonnull Object o) {
        return (Component<ChunkStore>) o;
    }
}
