/*
 * Implements the public structure API as a thin front over the world data service, the provider
 * registry, the settings store and dev mode, and keeps the admin links and two late-bound hooks
 * itself. The paste service and the admin page opener are set after construction. Callers must
 * wait for setPasteService before calling paste(), while a missing opener just makes openAdminPage
 * return false. Settings changes are applied in memory at once, and the write to disk is queued on
 * the settingsIo executor, so callers never block on the file and never learn whether the save
 * worked.
 */
package com.jalrator.structurev2.core;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.AdminLink;
import com.jalrator.structurev2.api.PasteService;
import com.jalrator.structurev2.api.SpawnRegistry;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.api.StructureV2Api;
import com.jalrator.structurev2.config.SettingsStore;
import com.jalrator.structurev2.debug.DevMode;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Internal {@link StructureV2Api} implementation. */
public final class StructureV2ApiImpl implements StructureV2Api {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final WorldDataService worldData;
    private final ProviderRegistry providers;
    private final SettingsStore settings;
    private final DevMode devMode;
    /**
     * Runs settings.save() off the caller's thread; both settings writers queue a save here and
     * only log a failure.
     */
    private final Executor settingsIo;
    /** Set after construction; {@link #paste()} throws until it is. */
    @Nullable private volatile PasteService pasteService;

    /**
     * Copy-on-write lets adminLinks() copy the list without locking while the synchronized
     * register and unregister methods change it.
     */
    private final List<AdminLink> adminLinks = new CopyOnWriteArrayList<>();
    /** Opens the admin page; null until set. */
    @Nullable private volatile AdminLink.Opener adminPageOpener;

    public StructureV2ApiImpl(@Nonnull WorldDataService worldData,
                              @Nonnull ProviderRegistry providers,
                              @Nonnull SettingsStore settings,
                              @Nonnull DevMode devMode,
                              @Nonnull Executor settingsIo) {
        this.worldData = worldData;
        this.providers = providers;
        this.settings = settings;
        this.devMode = devMode;
        this.settingsIo = settingsIo;
    }

    @Nonnull @Override
    public SpawnRegistry spawns() {
        return worldData.spawns();
    }

    @Nonnull @Override
    public PasteService paste() {
        // Read the volatile field once so the null check and the return see the same value.
        PasteService service = pasteService;
        if (service == null) throw new IllegalStateException("StructureV2 paste service is not ready yet");
        return service;
    }

    public void setPasteService(@Nonnull PasteService service) {
        this.pasteService = service;
    }

    public void setAdminPageOpener(@Nullable AdminLink.Opener opener) {
        this.adminPageOpener = opener;
    }

    @Override
    public synchronized void registerAdminLink(@Nonnull AdminLink link) {
        // Removing by id first keeps at most one link per id; registering an existing id replaces
        // that link and moves it to the end. The method is synchronized so two registrations of
        // one id cannot both add.
        adminLinks.removeIf(l -> l.id().equals(link.id()));
        adminLinks.add(link);
        LOGGER.atInfo().log("[StructureV2] Admin page link registered: %s", link.id());
    }

    @Override
    public synchronized void unregisterAdminLink(@Nonnull String id) {
        adminLinks.removeIf(l -> l.id().equals(id));
    }

    @Nonnull @Override
    public List<AdminLink> adminLinks() {
        // Returns an unmodifiable snapshot, so later registrations do not show up in a list
        // already handed out.
        return List.copyOf(adminLinks);
    }

    @Override
    public boolean openAdminPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                 @Nonnull PlayerRef playerRef) {
        AdminLink.Opener opener = adminPageOpener;
        // False when no opener has been set; otherwise whatever the opener reports.
        return opener != null && opener.open(ref, store, playerRef);
    }

    @Override
    public void registerProvider(@Nonnull StructureContentProvider provider) {
        // The replay runs only when add reports true, so a provider that registers after its
        // worlds have started still gets loadWorldData and onWorldLoaded for each started world.
        if (providers.add(provider)) {
            worldData.replayFor(provider);
        }
    }

    @Override
    public void unregisterProvider(@Nonnull StructureContentProvider provider) {
        // The provider's stored section stays in each world's cached data and is still written
        // with later snapshots.
        providers.remove(provider);
    }

    @Nonnull @Override
    public JsonObject settingsSection(@Nonnull String key) {
        return settings.section(key);
    }

    @Override
    public void setRuleOverride(@Nonnull String entryId,
                                @Nullable Double spawnChance,
                                @Nullable Integer minDistanceBetweenStructures,
                                @Nullable Integer maxInstancesPerWorld) {
        // Kept so the result of the update can be compared and a no-op change skips both the log
        // line and the save.
        com.jalrator.structurev2.config.StructureSettings before = settings.structures();
        com.jalrator.structurev2.config.StructureSettings after = settings.updateStructures(s -> {
            com.jalrator.structurev2.config.StructureRuleOverride current = s.overrideFor(entryId);
            com.jalrator.structurev2.config.StructureRuleOverride o =
                    current == null ? com.jalrator.structurev2.config.StructureRuleOverride.EMPTY : current;
            if (spawnChance != null) {
                // Clamped to 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
                o = o.withSpawnChance(Math.max(0.0, Math.min(1.0, spawnChance)));
            }
            if (minDistanceBetweenStructures != null) {
                // Negative spacing is raised to 0. The same applies to the per-world cap below.
                o = o.withMinDistanceBetweenStructures(Math.max(0, minDistanceBetweenStructures));
            }
            if (maxInstancesPerWorld != null) {
                o = o.withMaxInstancesPerWorld(Math.max(0, maxInstancesPerWorld));
            }
            return s.withOverride(entryId, o);
        });
        // Holds when every argument is null, or when each clamped value matches the stored
        // override, for example setting a chance of 1.5 on a rule already at 1.0.
        if (after.equals(before)) return; // nothing changed - skip the save
        LOGGER.atInfo().log("[StructureV2] Rule %s override set by a companion mod"
                        + " (chance %s, spacing %s, per world %s)",
                entryId, spawnChance, minDistanceBetweenStructures, maxInstancesPerWorld);
        // The save is asynchronous. The in-memory settings already hold the new override even if
        // this write later fails.
        settingsIo.execute(() -> {
            if (!settings.save()) {
                LOGGER.atWarning().log("[StructureV2] settings.json save failed (rule %s)", entryId);
            }
        });
    }

    @Override
    public void putSettingsSection(@Nonnull String key, @Nonnull JsonObject section) {
        // Unlike setRuleOverride there is no change check, so a save is queued on every call.
        settings.putSection(key, section);
        settingsIo.execute(() -> {
            if (!settings.save()) {
                LOGGER.atWarning().log("[StructureV2] settings.json save failed (section %s)", key);
            }
        });
    }

    @Override
    public void registerInteractionHandler(@Nonnull String interactionTypeId,
                                           @Nullable com.jalrator.structurev2.api.interaction.InteractionHandler handler) {
        // The handler lives in a static table keyed by interaction type id, so it applies across
        // the whole server rather than to this instance; the nullable handler is passed through as
        // given.
        com.jalrator.structurev2.weapon.DelegatingInteraction.setHandler(interactionTypeId, handler);
    }

    @Override
    public boolean isDevOwner(@Nullable UUID playerUuid) {
        // A static check that does not consult the devMode instance held here.
        return DevMode.isOwner(playerUuid);
    }

    @Override
    public void devLog(@Nonnull String line) {
        devMode.mirror(line);
    }

    @Override
    public boolean isDevModeEnabled() {
        return devMode.isEnabled();
    }

    @Override
    public void addDevModeListener(@Nonnull Consumer<Boolean> listener) {
        devMode.addListener(listener);
    }
}
