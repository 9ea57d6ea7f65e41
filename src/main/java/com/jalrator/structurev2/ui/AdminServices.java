/*
 * Gathers read views and admin actions over the plugin's rules, settings overrides, per-world
 * spawn ledger and paste service, so commands and the page call one place. Rule and spawn queries
 * run on the caller's thread against live plugin state. reloadRules and saveSettings hand their
 * work to the I/O executor and report through futures, turning a rejected submission into a failed
 * future instead of throwing. modOf names the mod behind a spawn record through a three-step
 * lookup and stores the answer in modCache, which reloadRules empties once the new rule set is in
 * place.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.api.PasteService;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.api.StructureV2Api;
import com.jalrator.structurev2.config.StructureRuleOverride;
import com.jalrator.structurev2.core.SpawnRegistryImpl;
import com.jalrator.structurev2.persist.WorldSidecar;
import com.jalrator.structurev2.place.PlacementAdmin;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.support.CompanionGate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Snapshot and action helpers shared by the admin commands and page.
 *
 * <p>Rule reloads and settings saves run on the I/O executor.
 */
public final class AdminServices {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    @Nonnull private final StructureV2Plugin plugin;
    /**
     * Only disk work (rule reloads and settings saves) is submitted here; every other method runs
     * synchronously on the caller's thread.
     */
    @Nonnull private final Executor io;

    /** {@code "entryId|prefabKey" -> mod name}; cleared when rules are reloaded. */
    private final Map<String, String> modCache = new ConcurrentHashMap<>();

    public AdminServices(@Nonnull StructureV2Plugin plugin, @Nonnull Executor io) {
        this.plugin = plugin;
        this.io = io;
    }

    @Nonnull
    public Executor io() {
        return io;
    }

    @Nonnull
    public StructureV2Plugin plugin() {
        return plugin;
    }

    @Nonnull
    public PlacementAdmin placement() {
        return plugin.placementAdmin();
    }

    // =================================================================== rules

    /** Rules sorted by id for stable listings. Gated rules are skipped when {@code skipMissingCompanion}. */
    @Nonnull
    public List<StructureRule> sortedRules(boolean skipMissingCompanion) {
        List<StructureRule> out = new ArrayList<>();
        for (StructureRule rule : plugin.rules().rules()) {
            if (skipMissingCompanion && CompanionGate.missingCompanion(rule)) {
                continue;
            }
            out.add(rule);
        }
        // The sort runs after filtering; List.sort is stable, so rules with equal ids keep the
        // registry's order.
        out.sort(Comparator.comparing(StructureRule::id));
        return out;
    }

    @Nonnull
    public Optional<StructureRule> rule(@Nullable String id) {
        return plugin.rules().byId(id);
    }

    /** Aggregate rule counts. */
    public record RuleCounts(int total, int enabled, int disabled, int needsCompanion) {}

    /**
     * Whether a rule is a boss rule: its id matches the boss companion patterns, or any of its
     * prefab keys do, or the rule or one of its prefabs is owned by the DungeonBosses provider.
     */
    public static boolean isBossRule(@Nonnull StructureRule rule) {
        // The name patterns are checked first and need no plugin instance, so a matching id or
        // prefab key marks a boss rule even when StructureV2Plugin.get() returns null.
        if (CompanionGate.requiresDungeonBosses(rule.id())) {
            return true;
        }
        for (String key : rule.prefabKeys()) {
            if (CompanionGate.requiresDungeonBosses(key)) {
                return true;
            }
        }
        // Provider-owned: content registered by DungeonBosses is boss content.
        StructureV2Plugin plugin = StructureV2Plugin.get();
        // With no plugin instance there is no provider registry to ask, so only the name checks
        // above can mark a boss rule.
        if (plugin == null) {
            return false;
        }
        // The rule id and each prefab key are looked up separately because content can be
        // registered under either; a rule whose id has no owner but one of whose prefabs belongs
        // to that provider still counts.
        if (isDungeonBosses(plugin.providers().owner(rule.id()))) {
            return true;
        }
        for (String key : rule.prefabKeys()) {
            if (isDungeonBosses(plugin.providers().owner(key))) {
                return true;
            }
        }
        return false;
    }

    /** True if the provider is the DungeonBosses source, by its id. */
    private static boolean isDungeonBosses(@Nullable StructureContentProvider provider) {
        // Putting the constant first in equals keeps a null provider id from throwing.
        return provider != null && WorldSidecar.LEGACY_BOSS_PROVIDER_ID.equals(provider.id());
    }

    @Nonnull
    public RuleCounts ruleCounts() {
        int total = 0;
        int enabled = 0;
        int companion = 0;
        for (StructureRule rule : plugin.rules().rules()) {
            total++;
            if (ruleEnabled(rule)) {
                enabled++;
            }
            if (CompanionGate.missingCompanion(rule)) {
                companion++;
            }
        }
        // Everything is counted in one pass, and disabled is derived as total minus enabled: 10
        // rules with 7 enabled give 3 disabled. needsCompanion overlaps both, because a gated rule
        // is also counted as enabled or disabled.
        return new RuleCounts(total, enabled, total - enabled, companion);
    }

    /**
     * Whether a rule is enabled: it has no override, or its override is enabled.
     */
    public boolean ruleEnabled(@Nonnull StructureRule rule) {
        StructureRuleOverride o = plugin.settings().structures().overrideFor(rule.id());
        // A rule with no override entry counts as enabled, so new rules are on until the settings
        // turn them off.
        return o == null || o.isEnabled();
    }

    /** Prefab key resolves on the paste service; {@code false} when paste is not available. */
    public boolean prefabResolves(@Nonnull String prefabKey) {
        // A null from prefab counts as unresolved, and an absent paste service also gives false
        // rather than an error.
        return paste().map(p -> p.prefab(prefabKey, false) != null).orElse(false);
    }

    /** The path from the paste service, or empty when unknown. */
    @Nonnull
    public Optional<Path> prefabPath(@Nonnull String prefabKey) {
        return paste().flatMap(p -> p.prefabPath(prefabKey));
    }

    @Nonnull
    public Optional<PasteService> paste() {
        // Empty both when the API is not registered and when paste() throws IllegalStateException
        // before the service is wired; that case is logged only at fine level.
        return StructureV2Api.get().flatMap(api -> {
            try {
                return Optional.of(api.paste());
            } catch (IllegalStateException e) { // paste service not yet wired
                LOGGER.atFine().withCause(e).log("[StructureV2] Paste service not ready");
                return Optional.empty();
            }
        });
    }

    // ============================================================== spawn ledger

    /** The world's spawn records. */
    @Nonnull
    public List<SpawnRecord> spawns(@Nonnull String worldName) {
        return plugin.worldData().spawns().list(worldName);
    }

    /**
     * Removes every spawn record in the world if it is loaded, marking its ledger dirty, and clears
     * the world's pending placements. Returns how many records the world had.
     */
    public int clearWorldSpawns(@Nonnull String worldName) {
        SpawnRegistryImpl registry = plugin.worldData().spawns();
        // The count is taken before any change and is returned even when the world is not loaded;
        // 5 records in an unloaded world return 5 and leave the ledger unchanged.
        int removed = registry.list(worldName).size();
        if (registry.isWorldLoaded(worldName)) {
            // Swapping in an empty list and then marking the world dirty flags the emptied ledger
            // for writing.
            registry.replaceWorld(worldName, List.of());
            registry.markDirty(worldName);
        }
        // Pending placements are cleared whether or not the world is loaded, so queued structures
        // are dropped together with the records.
        placement().clearPending(worldName);
        LOGGER.atInfo().log("[StructureV2] Cleared %d spawn record(s) in %s", removed, worldName);
        return removed;
    }

    /** Removes one ledger record. */
    public boolean removeSpawn(@Nonnull SpawnRecord record) {
        // The removal is logged only when the registry reports it; a record that is not present
        // returns false without a log line.
        boolean removed = plugin.worldData().spawns().remove(record);
        if (removed) {
            LOGGER.atInfo().log("[StructureV2] Admin removed spawn record %s", record);
        }
        return removed;
    }

    /** Marks every started world's data dirty; returns how many were marked. */
    public int flushAll() {
        Universe universe = Universe.get();
        // With no universe there are no worlds to mark, so the result is 0.
        if (universe == null) {
            return 0;
        }
        int n = 0;
        for (World world : universe.getWorlds().values()) {
            // Worlds whose data has not started are skipped and not counted: three worlds with two
            // started return 2.
            if (plugin.worldData().isStarted(world.getName())) {
                plugin.worldData().markDirty(world.getName());
                n++;
            }
        }
        return n;
    }

    // ================================================================ disk work

    public record ValidateResult(int ok, int bad, @Nonnull List<String> missing) {}

    /**
     * Checks every rule's prefab keys the way {@code /sv2 validate} does: ok counts rules whose
     * keys all resolve, bad counts unresolved keys, and missing lists them as "ruleId -> key".
     * Runs on the caller's thread; resolving may read prefab files the first time.
     */
    @Nonnull
    public ValidateResult validate() {
        int ok = 0;
        int bad = 0;
        List<String> missing = new ArrayList<>();
        for (StructureRule rule : plugin.rules().rules()) {
            boolean ruleOk = true;
            // Every key is checked even after a failure, so each missing prefab is listed.
            for (String key : rule.prefabKeys()) {
                if (!prefabResolves(key)) {
                    missing.add(rule.id() + " -> " + key);
                    ruleOk = false;
                    bad++;
                }
            }
            if (ruleOk) ok++;
        }
        return new ValidateResult(ok, bad, List.copyOf(missing));
    }

    /** Reloads rules on the I/O executor; resolves to the rule count. */
    @Nonnull
    public CompletableFuture<Integer> reloadRules() {
        try {
            // The reload, the cache clear and the size read run in that order on the executor
            // thread, so the count reflects the new rules and later modOf calls resolve names
            // against them.
            return CompletableFuture.supplyAsync(() -> {
                placement().reloadRules();
                modCache.clear(); // cached mod names depend on the rule set
                return plugin.rules().size();
            }, io);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Saves the settings on the I/O executor; resolves to the save result. */
    @Nonnull
    public CompletableFuture<Boolean> saveSettings() {
        try {
            // The future resolves to whatever save() returns, and an exception thrown by save
            // completes it exceptionally.
            return CompletableFuture.supplyAsync(() -> plugin.settings().save(), io);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    // ==================================================================== mod

    /**
     * The mod that owns a spawn record: the loaded plugin whose package holds the owning provider's
     * class, else the pack that declared the entry, else a plugin matching the entry id prefix.
     * Ultimate fallback: this plugin's own name. Cached per entry id and prefab key.
     */
    @Nonnull
    public String modOf(@Nonnull SpawnRecord record) {
        // The key joins entry id and prefab key with a bar: entry a with prefab b is cached under
        // a|b. Because the resolver runs inside computeIfAbsent, each key is resolved once until
        // reloadRules clears the map.
        return modCache.computeIfAbsent(record.entryId() + "|" + record.prefabKey(), k -> resolveMod(record));
    }

    @Nonnull
    private String resolveMod(@Nonnull SpawnRecord record) {
        List<PluginBase> mods = PluginManager.get().getPlugins();
        // Ownership is looked up by entry id and falls back to the prefab key only when the entry
        // id is empty.
        StructureContentProvider provider = plugin.providers().owner(
                record.entryId().isEmpty() ? record.prefabKey() : record.entryId());
        if (provider != null) {
            String cls = provider.getClass().getName();
            for (PluginBase mod : mods) {
                // This plugin itself is skipped here. The package name plus a dot is required, so
                // a sibling package whose name merely starts with the same text does not match.
                if (mod != plugin && cls.startsWith(mod.getClass().getPackageName() + ".")) {
                    return mod.getManifest().getName();
                }
            }
        }
        // No owning provider found: ask the rule set which pack declared the entry.
        String packMod = plugin.rules().modOf(record.entryId());
        // An empty string from the rule set means no pack claimed the entry, so the prefix match
        // is tried next.
        if (!packMod.isEmpty()) {
            return packMod;
        }
        // Match a "<prefix>_" entry id prefix to a loaded plugin name.
        int cut = record.entryId().indexOf('_');
        // cut > 0 needs at least one character before the first underscore, so an id with no
        // underscore or one starting with an underscore skips this step.
        if (cut > 0) {
            String head = record.entryId().substring(0, cut).toLowerCase(Locale.ROOT);
            for (PluginBase mod : mods) {
                // Plugin names are lowercased and stripped of everything but a–z and 0–9 before
                // comparing: entry id mymod_tower gives head mymod and matches a plugin named
                // My-Mod. The head is only lowercased, so a head containing other characters never
                // matches.
                if (mod.getManifest().getName().toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z0-9]", "").equals(head)) {
                    return mod.getManifest().getName();
                }
            }
        }
        // This plugin's own name is the final fallback when no provider, pack or prefix match is
        // found.
        return plugin.getManifest().getName();
    }
}
