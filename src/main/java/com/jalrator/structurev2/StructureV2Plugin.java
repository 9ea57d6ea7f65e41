/*
 * Wires the structure plugin together: the constructor publishes the instance, and setup() loads
 * settings, installs the public API, and registers world, player and asset listeners, the tick
 * system and three interaction codecs. It then loads the structure rules and installs the
 * placement, admin, compass and quest modules in dependency order. The shared services are created
 * once as fields, handed to those modules and exposed through the accessors. shutdown() tears the
 * modules down and clears both the API holder and the static instance.
 */
package com.jalrator.structurev2;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.StartWorldEvent;
import com.jalrator.structurev2.api.StructureV2Api;
import com.jalrator.structurev2.compass.CompassMenuInteraction;
import com.jalrator.structurev2.compass.CompassModule;
import com.jalrator.structurev2.compat.QuestDiscoveries;
import com.jalrator.structurev2.config.SettingsStore;
import com.jalrator.structurev2.core.CoreTickSystem;
import com.jalrator.structurev2.core.ProviderRegistry;
import com.jalrator.structurev2.core.StartupGate;
import com.jalrator.structurev2.core.StructureV2ApiImpl;
import com.jalrator.structurev2.core.WorldDataService;
import com.jalrator.structurev2.debug.DevMode;
import com.jalrator.structurev2.place.PlacementAdmin;
import com.jalrator.structurev2.place.PlacementModule;
import com.jalrator.structurev2.rules.CompiledPatternCache;
import com.jalrator.structurev2.rules.StructureRuleRegistry;
import com.jalrator.structurev2.ui.AdminModule;
import com.jalrator.structurev2.util.UpdateCheck;
import com.jalrator.structurev2.weapon.DelegatingInteraction;
import com.jalrator.structurev2.weapon.VoidiceIceWallInteraction;
import com.jalrator.structurev2.weapon.VoidiceRepairKitInteraction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class StructureV2Plugin extends JavaPlugin {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String HSTATS_MOD_UUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Set by the constructor and cleared in shutdown(); volatile so threads calling get() see the
     * current value.
     */
    private static volatile @Nullable StructureV2Plugin instance;

    private final ProviderRegistry providers = new ProviderRegistry();
    private final WorldDataService worldData = new WorldDataService(providers);
    private final DevMode devMode = new DevMode();
    private final CompiledPatternCache patternCache = new CompiledPatternCache();
    private final StructureRuleRegistry rules = new StructureRuleRegistry(patternCache);
    /**
     * Becomes true only after the first rule load in setup(), and gates the asset-load listener.
     */
    private final AtomicBoolean rulesLoaded = new AtomicBoolean(false);
    /**
     * Fed by world-start and player-ready events, and handed to the placement module in setup().
     */
    private final StartupGate startupGate = new StartupGate();

    // Settings IO runs on a single daemon thread.
    private final ExecutorService settingsIo = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "StructureV2-Settings");
        t.setDaemon(true);
        return t;
    });

    /**
     * Both settings and placement are assigned in setup(), so their accessors are meaningful only
     * after it has run.
     */
    private SettingsStore settings;
    private PlacementModule placement;

    public StructureV2Plugin(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    // The live plugin instance; null after shutdown.
    public static @Nullable StructureV2Plugin get() {
        return instance;
    }

    public @Nonnull SettingsStore settings() {
        return settings;
    }

    public @Nonnull StructureRuleRegistry rules() {
        return rules;
    }

    public @Nonnull CompiledPatternCache patternCache() {
        return patternCache;
    }

    public @Nonnull WorldDataService worldData() {
        return worldData;
    }

    public @Nonnull ProviderRegistry providers() {
        return providers;
    }

    public @Nonnull DevMode devMode() {
        return devMode;
    }

    public @Nonnull PlacementAdmin placementAdmin() {
        return placement.admin();
    }

    public @Nonnull StartupGate startupGate() {
        return startupGate;
    }

    @Override
    protected void setup() {
        // Runs before the timer starts, so metrics initialisation is not counted in the logged
        // setup time.
        startMetrics();

        long t0 = System.nanoTime();
        // Settings must load first because the API implementation, the update check and the
        // placement module all read this instance.
        settings = SettingsStore.load(getDataDirectory());

        StructureV2ApiImpl api = new StructureV2ApiImpl(
                worldData, providers, settings, devMode, settingsIo);
        // From here until shutdown() installs null, StructureV2Api.get() is non-empty for other
        // plugins.
        StructureV2Api.Holder.install(api);
        UpdateCheck.install(this, settings.updateCheckEnabled(),
                () -> settings.updateChatEnabled());

        getEventRegistry().registerGlobal(AddWorldEvent.class, e -> onWorldAdded(e.getWorld()));
        // Each world start notifies the startup gate before world data sees the world.
        getEventRegistry().registerGlobal(StartWorldEvent.class, e -> {
            startupGate.onWorldStarted();
            worldData.onWorldStarted(e.getWorld());
        });
        getEventRegistry().registerGlobal(PlayerReadyEvent.class,
                e -> startupGate.onPlayerReady());
        getEventRegistry().registerGlobal(RemoveWorldEvent.class,
                e -> worldData.onWorldRemoved(e.getWorld()));
        // Reload the rules on asset loads once the initial load has happened.
        getEventRegistry().register(LoadAssetEvent.class, e -> {
            // Asset loads that arrive before the initial reload below has finished are ignored, so
            // setup does not load the rules twice.
            if (rulesLoaded.get()) reloadRules();
        });

        getEntityStoreRegistry().registerSystem(new CoreTickSystem(worldData, devMode));
        getCodecRegistry(Interaction.CODEC).register(
                "StructureV2:VoidiceIceWall", VoidiceIceWallInteraction.class,
                VoidiceIceWallInteraction.CODEC);
        getCodecRegistry(Interaction.CODEC).register(
                "StructureV2:VoidiceRepairKit", VoidiceRepairKitInteraction.class,
                VoidiceRepairKitInteraction.CODEC);
        getCodecRegistry(Interaction.CODEC).register(
                "StructureV2:CompassMenu", CompassMenuInteraction.class,
                CompassMenuInteraction.CODEC);

        // Rules are loaded before the placement module is installed because that module receives
        // the populated registry.
        reloadRules();
        rulesLoaded.set(true);

        placement = PlacementModule.install(this, worldData, providers, settings, rules,
                patternCache, api, startupGate);
        AdminModule admin = AdminModule.install(this, settingsIo);
        // The admin page opener can only be wired once the admin module exists, so openAdminPage
        // calls route to it from here on.
        api.setAdminPageOpener(admin::openAdminPage);
        CompassModule.install(this);
        QuestDiscoveries.install(this);

        double ms = (System.nanoTime() - t0) / 1_000_000.0;
        LOGGER.atInfo().log("[StructureV2] Setup done in %.1f ms (%d structure rules)",
                ms, rules.size());
    }

    @Override
    protected void shutdown() {
        // Modules stop before world data and dev mode, and then the settings executor stops
        // accepting tasks. Placement is null-checked because setup may not have reached its
        // install.
        CompassModule.shutdown();
        QuestDiscoveries.shutdown();
        if (placement != null) {
            placement.shutdown();
        }
        worldData.shutdown();
        devMode.shutdown();
        settingsIo.shutdown();
        DelegatingInteraction.clearHandlers();
        // Clearing the holder makes StructureV2Api.get() return empty, so other plugins stop
        // reaching this API.
        StructureV2Api.Holder.install(null);
        instance = null;
    }

    /**
     * Add-world events carrying a null world are dropped.
     */
    private void onWorldAdded(@Nullable World world) {
        if (world != null) {
            worldData.onWorldAdded(world);
        }
    }

    /**
     * rules.reload() returns the rule count, which is logged with the elapsed milliseconds and the
     * current thread's name.
     */
    private void reloadRules() {
        long t0 = System.nanoTime();
        int count = rules.reload();
        LOGGER.atInfo().log("[StructureV2] Rules loaded in %.1f ms (%d structure rule(s), thread %s)",
                (System.nanoTime() - t0) / 1_000_000.0, count, Thread.currentThread().getName());
    }

    /**
     * Any Throwable from constructing HStats is logged as a warning and swallowed, so a metrics
     * failure never stops setup.
     */
    private void startMetrics() {
        try {
            new HStats(HSTATS_MOD_UUID, getManifest().getVersion().toString());
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t).log("[StructureV2] HStats init failed");
        }
    }
}
