/*
 * Builds and wires the whole structure-placement object graph, then exposes it to the server. The
 * constructor creates the shared services in dependency order. It closes cycles with setters after
 * both sides exist, and it feeds the spawn store the bounds of pending and latent pastes. install
 * registers the chunk pre-load, world-removal and asset-load listeners and the tick system, and
 * queues a first rule-cache refresh. Refreshes are coalesced through refreshQueued and run one at
 * a time on the single daemon background thread. shutdown writes the queues of restored worlds,
 * stops the loader and that thread, and clears the driver.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.compat.LootrSupport;
import com.jalrator.structurev2.config.SettingsStore;
import com.jalrator.structurev2.core.ProviderRegistry;
import com.jalrator.structurev2.core.StartupGate;
import com.jalrator.structurev2.core.StructureV2ApiImpl;
import com.jalrator.structurev2.core.WorldDataService;
import com.jalrator.structurev2.paste.AmbientFaunaPolicy;
import com.jalrator.structurev2.paste.PasteGeometry;
import com.jalrator.structurev2.paste.PasteProgressChat;
import com.jalrator.structurev2.paste.PasteServiceImpl;
import com.jalrator.structurev2.paste.PasteWorldState;
import com.jalrator.structurev2.paste.PasteWorlds;
import com.jalrator.structurev2.paste.PrefabBufferLoader;
import com.jalrator.structurev2.paste.PrefabEntityPlacer;
import com.jalrator.structurev2.paste.PrefabResolver;
import com.jalrator.structurev2.paste.SliceApplier;
import com.jalrator.structurev2.paste.SlicePaster;
import com.jalrator.structurev2.paste.SpawnerResolver;
import com.jalrator.structurev2.rules.CompiledPatternCache;
import com.jalrator.structurev2.rules.StructureRuleRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Composition root of structure placement: wires the listeners, the driver, the paste pipeline, and the admin
 * surface, then hands the public API its paste service.
 *
 * <p>Rule cache refreshes run on a single low-priority background thread; asset loads only queue a refresh.</p>
 */
public final class PlacementModule {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final StructureRuleRegistry rules;
    private final WorldDataService worldData;
    private final PrefabExtentCache extents;
    private final ProviderGate gate;
    private final PlacementDriver driver;
    private final PasteServiceImpl pasteService;
    private final PasteWorlds pasteWorlds;
    private final PlacementAdmin admin;
    private final PrefabResolver resolver;
    private final PrefabBufferLoader loader;
    /**
     * True from the moment a refresh task is submitted until that task starts running, so a burst
     * of requests yields a single queued refresh.
     */
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    /**
     * A single worker means refreshes never overlap and run in submission order. The daemon flag
     * keeps the thread from holding the JVM open, and the same executor is handed to
     * PrefabExtentCache.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StructureV2-Placement");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Construction order matters: resolver and geometry come first because almost every later
     * component takes them, and the setters below close references that cannot be passed in either
     * constructor.
     */
    private PlacementModule(@Nonnull WorldDataService worldData, @Nonnull ProviderRegistry providers,
            @Nonnull SettingsStore settings, @Nonnull StructureRuleRegistry rules,
            @Nonnull CompiledPatternCache patterns, @Nonnull StartupGate startup, @Nonnull Path dataDirectory) {
        this.rules = rules;
        this.worldData = worldData;
        this.resolver = new PrefabResolver();
        PasteGeometry geometry = new PasteGeometry(resolver);
        this.loader = new PrefabBufferLoader(resolver, geometry, startup);
        this.pasteWorlds = new PasteWorlds();
        PasteProgressChat chat = new PasteProgressChat();
        SpawnerResolver spawners = new SpawnerResolver(resolver, geometry, providers);
        // The lambda calls settings.structures() each time it is invoked, so it reads the current
        // settings rather than a value captured at construction.
        LootrSupport lootr = new LootrSupport(() -> settings.structures().lootrChests(), providers);
        SlicePaster paster = new SlicePaster(resolver, spawners, lootr);
        AmbientFaunaPolicy fauna = new AmbientFaunaPolicy(() -> settings.structures().ambientFaunaSoftCap());
        PrefabEntityPlacer entities = new PrefabEntityPlacer(resolver, fauna, providers);
        SliceApplier applier = new SliceApplier(loader, paster, entities, providers, chat);
        this.pasteService =
                new PasteServiceImpl(worldData, providers, pasteWorlds, resolver, geometry, paster, applier);
        // spawners had to exist before paster, and therefore before pasteService, so its links
        // back to the paste service and the loader can only be set here.
        spawners.setChildPastes(pasteService);
        spawners.setLoader(loader);
        SpawnRulesValidator validator = new SpawnRulesValidator(rules, settings);
        worldData.spawns().setClaimPolicy(validator);
        // The lambda captures this local rather than the field, so it holds the service directly
        // instead of the partly built module.
        PasteServiceImpl pastesForQuery = pasteService;
        // Recomputed on every call: the bounds of the world's pending pastes followed by those of
        // its latent pastes, without de-duplication. For example, two pending and one latent paste
        // give three boxes.
        worldData.spawns().setReservedBoundsSource(world -> {
            List<BlockBox> boxes = new ArrayList<>();
            for (PasteInfo paste : pastesForQuery.pending(world)) {
                boxes.add(paste.bounds());
            }
            for (PasteInfo paste : pastesForQuery.latent(world)) {
                boxes.add(paste.bounds());
            }
            return boxes;
        });
        // The extent cache receives the same background executor, so its work shares the single
        // placement thread with rule refreshes.
        this.extents = new PrefabExtentCache(resolver, geometry, startup, dataDirectory, background);
        this.gate = new ProviderGate(providers);
        extents.setProviderGate(gate);
        applier.setProviderGate(gate);
        loader.setOnLoaded(gate::hasMissingBlocks);
        CandidateCollector collector = new CandidateCollector(patterns, validator, extents, gate);
        CandidateArbiter arbiter = new CandidateArbiter(validator);
        ClaimExecutor executor = new ClaimExecutor(worldData.spawns(), providers, resolver, geometry,
                pasteService, gate, loader);
        this.driver = new PlacementDriver(worldData, settings, rules, pasteWorlds, pasteService, applier, collector, arbiter, executor);
        // The executor is created before the driver, so the deferral callback is attached
        // afterwards. It marks the chunk owed in that world's queue so a later drain retries it.
        executor.onBufferDeferred((worldName, chunkIndex) -> driver.queue(worldName).markOwed(chunkIndex));
        // The admin receives the module itself, which gives it access to package-private members
        // such as refreshRuleCachesAfterReload.
        this.admin = new PlacementAdmin(this, rules, worldData, pasteWorlds, pasteService, resolver, gate, chat);
    }

    /** Builds the module and wires live listeners/systems. */
    @Nonnull
    public static PlacementModule install(@Nonnull JavaPlugin plugin, @Nonnull WorldDataService worldData,
            @Nonnull ProviderRegistry providers, @Nonnull SettingsStore settings,
            @Nonnull StructureRuleRegistry rules, @Nonnull CompiledPatternCache patterns,
            @Nonnull StructureV2ApiImpl api, @Nonnull StartupGate startup) {
        PlacementModule module =
                new PlacementModule(worldData, providers, settings, rules, patterns, startup,
                        plugin.getDataDirectory());
        // The API gets its paste service before any listener or tick system is registered.
        api.setPasteService(module.pasteService);
        ChunkScanListener scanner = new ChunkScanListener(module.driver, module.pasteWorldsOf(), settings);
        plugin.getEventRegistry().registerGlobal(ChunkPreLoadProcessEvent.class, scanner::onChunkPreLoad);
        plugin.getEventRegistry().registerGlobal(RemoveWorldEvent.class, event -> module.onWorldRemoved(event.getWorld()));
        plugin.getEventRegistry().register(LoadAssetEvent.class, event -> module.scheduleRuleCacheRefresh());
        plugin.getEntityStoreRegistry().registerSystem(
                new PlacementTickSystem(module.driver, module.pasteWorldsOf()));
        // Queues an initial refresh so gate and extents are built even if no asset-load event
        // arrives.
        module.scheduleRuleCacheRefresh();
        return module;
    }

    @Nonnull
    public PlacementAdmin admin() {
        return admin;
    }

    @Nonnull
    public PasteServiceImpl pasteService() {
        return pasteService;
    }

    /** Persists the pending and latent queues of restored worlds, then stops background work. */
    public void shutdown() {
        // States are written only when restored, so an unrestored world's stored queues are left
        // untouched.
        for (PasteWorldState state : pasteWorlds.all()) {
            // Only restored worlds are written, so an unrestored world's persisted state is kept.
            if (state.isRestored()) {
                worldData.setPending(state.worldName(), state.pending().records());
                worldData.setLatent(state.worldName(), state.latent().records());
            }
        }
        // Order of teardown: stop the loader, interrupt any running refresh, wait up to five
        // seconds, then clear driver state last.
        loader.shutdown();
        background.shutdownNow();
        try {
            if (!background.awaitTermination(5L, TimeUnit.SECONDS)) {
                LOGGER.atWarning().log("[StructureV2] Placement background thread did not stop in time");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The driver is still cleared afterwards.
            Thread.currentThread().interrupt();
        }
        driver.clearAll();
    }

    /** Releases retained prefab data and queues a background rebuild of the rule caches. */
    void refreshRuleCachesAfterReload() {
        // Retained prefab data is released before the refresh is queued, so the rebuild works from
        // freshly loaded data.
        resolver.releaseRetained();
        scheduleRuleCacheRefresh();
    }

    /** Rebuilds the provider gate and prefab extents; the driver waits until extents are ready again. */
    private void refreshRuleCaches() {
        // Extents stay marked not ready until the callback handed to extents.refresh runs. If
        // gate.refresh or indexRules throws, that callback is never handed over and the flag stays
        // false until a later refresh completes.
        driver.setExtentsReady(false);
        gate.refresh();
        gate.indexRules(rules);
        extents.refresh(rules, () -> driver.setExtentsReady(true));
    }

    private void scheduleRuleCacheRefresh() {
        // Coalescing: if three asset loads arrive before the thread picks up the task, only the
        // first submits one, and the other two return here.
        if (!refreshQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            background.execute(() -> {
                // Cleared before the work starts, so an asset load during the refresh queues
                // another run instead of being dropped.
                refreshQueued.set(false);
                try {
                    refreshRuleCaches();
                } catch (RuntimeException failure) {
                    LOGGER.atWarning().withCause(failure).log("[StructureV2] Rule cache refresh failed");
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor refuses tasks after shutdown. The flag is reset so it does not stay
            // stuck at true.
            refreshQueued.set(false);
            LOGGER.atFine().withCause(e).log("[StructureV2] Placement executor stopped");
        }
    }

    private void onWorldRemoved(@Nullable World world) {
        // A removal event without a world is ignored.
        if (world != null) {
            driver.onWorldRemoved(world.getName());
        }
    }

    @Nonnull
    private PasteWorlds pasteWorldsOf() {
        return pasteWorlds;
    }
}
