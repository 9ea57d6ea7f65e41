/*
 * Scans every pack root for JSON rule files under RULES_ROOT and parses each file into
 * StructureRule entries. The result is published as one immutable Snapshot held in a volatile
 * field. Readers such as rules, byId, modOf and size read that field once per call and never lock,
 * so they see either the old rule set or the new one, never a mix. Writers (both reload paths and
 * clear) take reloadLock, build fresh collections privately, swap the reference and then clear the
 * optional pattern cache. Ids are matched through StructureIds.entryKey, and the first rule seen
 * for a key wins across packs and files.
 */
package com.jalrator.structurev2.rules;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads {@code Server/WorldGen/StructureV2/Prefabs/**\/*.json} from every asset pack,
 * exposed as an immutable snapshot so callers never see a partially-reloaded
 * rule set.
 */
public final class StructureRuleRegistry {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public static final String RULES_ROOT = "Server/WorldGen/StructureV2/Prefabs";

    /**
     * Three views of one load, filled together: rules in discovery order, the rule for each
     * normalized key, and the source label for the same key. They are published as copies made
     * with List.copyOf and Map.copyOf, so they cannot change after the swap.
     */
    private record Snapshot(@Nonnull List<StructureRule> rules,
                            @Nonnull Map<String, StructureRule> byKey,
                            @Nonnull Map<String, String> modByKey) {
        /**
         * Shared empty state used at construction and after clear, so readers never see a null
         * snapshot or null collections.
         */
        static final Snapshot EMPTY = new Snapshot(List.of(), Map.of(), Map.of());
    }

    @Nullable
    private final CompiledPatternCache patternCache;

    /**
     * Guards writers only, and is held for a whole rebuild so two reloads cannot interleave their
     * scans or their swaps.
     */
    private final Object reloadLock = new Object();
    /**
     * Volatile so a snapshot written under reloadLock becomes visible to reader threads that never
     * take the lock.
     */
    private volatile Snapshot snapshot = Snapshot.EMPTY;

    public StructureRuleRegistry(@Nullable CompiledPatternCache patternCache) {
        this.patternCache = patternCache;
    }

    /** Immutable, live-snapshot view of all loaded rules. Safe for off-thread consumers. */
    @Nonnull
    public List<StructureRule> rules() {
        return snapshot.rules();
    }

    @Nonnull
    public Optional<StructureRule> byId(@Nullable String id) {
        // Null or blank ids return early, so entryKey is never called with them.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // The lookup key is normalized with the same entryKey used while building the maps, so any
        // spellings entryKey treats as equal find the same rule.
        return Optional.ofNullable(snapshot.byKey().get(StructureIds.entryKey(id)));
    }

    /**
     * Best-effort source mod label for {@code id} (the pack's manifest name, else the
     * pack name minus its {@code Group:} prefix); empty when unknown.
     */
    @Nonnull
    public String modOf(@Nullable String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        // Unknown ids yield an empty string rather than null; rules loaded through
        // reloadFromPackRoots also carry an empty label.
        return snapshot.modByKey().getOrDefault(StructureIds.entryKey(id), "");
    }

    public int size() {
        return snapshot.rules().size();
    }

    /** Drops all loaded rules and compiled patterns. */
    public void clear() {
        // Taking the same lock as reload keeps a clear from landing in the middle of a rebuild and
        // being overwritten by its result.
        synchronized (reloadLock) {
            snapshot = Snapshot.EMPTY;
            if (patternCache != null) {
                patternCache.clear();
            }
        }
    }

    /**
     * Rebuilds the registry into a fresh snapshot and swaps it in atomically.
     * Returns the number of rules loaded.
     */
    public int reload() {
        AssetModule assets = AssetModule.get();
        // With no asset module there are no packs to scan, so the registry is emptied rather than
        // keeping the previous rules.
        if (assets == null) {
            LOGGER.atWarning().log("[StructureV2] AssetModule unavailable - no rules loaded");
            clear();
            return 0;
        }

        // Insertion order is the pack order from getAssetPacks, and that order decides which pack
        // keeps a duplicate rule id.
        Map<Path, String> roots = new LinkedHashMap<>();
        for (AssetPack pack : assets.getAssetPacks()) {
            Path root = pack.getRoot();
            // Packs without a root path are skipped entirely.
            if (root != null) {
                // putIfAbsent = first pack wins.
                roots.putIfAbsent(root, packMod(pack));
            }
        }
        return reload(roots);
    }

    /**
     * Variant that scans a fixed set of pack roots instead of live asset
     * packs; the source mod label stays empty.
     */
    public int reloadFromPackRoots(@Nonnull Collection<Path> packRoots) {
        Map<Path, String> roots = new LinkedHashMap<>();
        for (Path root : packRoots) {
            // Duplicate roots in the input collection are scanned only once.
            roots.putIfAbsent(root, "");
        }
        return reload(roots);
    }

    /** Source label for an asset pack: manifest name, else the pack name without its group prefix. */
    @Nonnull
    private static String packMod(@Nonnull AssetPack pack) {
        // The manifest name wins when it is present and not blank.
        String name = pack.getManifest() != null ? pack.getManifest().getName() : null;
        if (name != null && !name.isBlank()) {
            return name;
        }
        String packName = pack.getName();
        // Keeps the text after the first colon; indexOf returns -1 when there is none, so
        // substring(0) keeps the whole name. For example, "Group:Pack" becomes "Pack" and "Pack"
        // stays "Pack".
        return packName == null ? "" : packName.substring(packName.indexOf(':') + 1);
    }

    private int reload(@Nonnull Map<Path, String> packRoots) {
        synchronized (reloadLock) {
            List<StructureRule> loaded = new ArrayList<>();
            Map<String, StructureRule> byKey = new HashMap<>();
            Map<String, String> modByKey = new HashMap<>();

            for (Map.Entry<Path, String> pack : packRoots.entrySet()) {
                // The rules folder sits at a fixed path below each pack root, and packs without it
                // are skipped without logging.
                Path rulesDir = pack.getKey().resolve(RULES_ROOT);
                if (!Files.isDirectory(rulesDir)) {
                    continue;
                }
                try {
                    // Records where this pack's rules start in the shared list, so the labelling
                    // loop tags only the rules this pack added. Ids skipped as duplicates are
                    // never added, so they keep the label of the pack that first supplied them.
                    int before = loaded.size();
                    scan(rulesDir, loaded, byKey);
                    for (int i = before; i < loaded.size(); i++) {
                        modByKey.put(StructureIds.entryKey(loaded.get(i).id()), pack.getValue());
                    }
                } catch (IOException e) {
                    LOGGER.atWarning().withCause(e).log("[StructureV2] Failed scanning %s", rulesDir);
                }
            }

            // The snapshot is built only after every pack has been scanned, so readers never see a
            // partly filled rule set.
            snapshot = new Snapshot(List.copyOf(loaded), Map.copyOf(byKey), Map.copyOf(modByKey));
            // The cache is cleared after the swap, so cached patterns cannot outlive the rules
            // they were compiled from.
            if (patternCache != null) {
                patternCache.clear();
            }
            // Counts unique rules only; duplicates and files that failed to parse add nothing.
            return loaded.size();
        }
    }

    private static void scan(@Nonnull Path dir, @Nonnull List<StructureRule> out,
                             @Nonnull Map<String, StructureRule> byKey) throws IOException {
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String name = file.getFileName().toString();
                // Reads plain rule JSON files and skips prefab files. For example, "tower.json" is
                // parsed while "tower.prefab.json" and "tower.txt" are passed over.
                if (!name.endsWith(".json") || name.endsWith(".prefab.json")) {
                    return FileVisitResult.CONTINUE;
                }
                for (StructureRule rule : loadFile(file)) {
                    String key = StructureIds.entryKey(rule.id());
                    // byKey is shared across every pack in this reload, so a later file or pack
                    // can never replace a key that is already taken.
                    if (byKey.containsKey(key)) {
                        LOGGER.atWarning().log("[StructureV2] Duplicate Id %s from %s - skipped", rule.id(), file);
                        continue;
                    }
                    byKey.put(key, rule);
                    out.add(rule);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                LOGGER.atWarning().withCause(exc).log("[StructureV2] Cannot read %s", file);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    @Nonnull
    private static List<StructureRule> loadFile(@Nonnull Path file) {
        try {
            // The whole file is read as UTF-8 and parsed before any rule is built; the path string
            // is passed to StructureRule.parse as the source name.
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return StructureRule.parse(root, file.toString());
        } catch (IOException | JsonParseException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Failed parsing %s", file);
            // An empty list means a broken file contributes no rules, and the walk carries on with
            // the next file.
            return List.of();
        }
    }
}
