/*
 * Decides whether structure content tied to an absent provider may be generated, and flags prefabs
 * that use block ids the server cannot write. refresh scans every asset pack's StructureV2 prefab
 * folder for JSON entries declaring RequiresProvider and swaps in a new declared map. indexRules
 * then maps each prefab key of those entries' rules to its rule id, so it has to run after refresh
 * to see current declarations. allows, isBlockedPrefab and missingProviderFor consult declared,
 * the registered providers and their owners. hasMissingBlocks scans a prefab buffer at most once
 * per file path and caches the verdict. The warned set, shared by all checks and cleared by
 * refresh, keeps each log message to one per rule or file.
 */
package com.jalrator.structurev2.place;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.jalrator.structurev2.core.ProviderRegistry;
import com.jalrator.structurev2.paste.BlockSink;
import com.jalrator.structurev2.paste.PrefabResolver;
import com.jalrator.structurev2.rules.StructureIds;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.rules.StructureRuleRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether structure content that needs a companion provider may be placed.
 *
 * <p>An entry requires a provider when its JSON in any asset pack declares {@code RequiresProvider},
 * or when a registered provider says it requires one for the entry id or prefab key. Such content is
 * allowed only when {@link ProviderRegistry#owner(String)} finds an owner for the entry id or the
 * prefab key. Prefab keys of required rules are indexed so a prefab (or a section below it) can be
 * checked on its own. Prefabs are also scanned for block ids this server cannot write.
 */
public final class ProviderGate {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** The provider key this gate honors in the entry JSON. */
    public static final String REQUIRES_PROVIDER_KEY = "RequiresProvider";

    private final ProviderRegistry providers;

    /** entryKey -> true  ⟺  the entry declares RequiresProvider. Replaced atomically by {@link #refresh()}. */
    private volatile Map<String, Boolean> declared = Map.of();

    /** Requirements already reported, so the log names each one once until the next refresh. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * Normalized prefabKey  ->  the rule id behind it, built by {@link #indexRules} for the CURRENT
     * rule set. Replaced atomically per refresh.
     */
    private volatile Map<String, String> requiredPrefabs = Map.of();

    /** prefab file path  ->  contains block ids this server cannot write. One scan per file until refresh. */
    private final Map<String, Boolean> missingBlocks = new ConcurrentHashMap<>();

    public ProviderGate(@Nonnull ProviderRegistry providers) {
        this.providers = providers;
    }

    /**
     * Re-read the RequiresProvider declarations from the StructureV2 prefab folder of every asset
     * pack. Any read error leaves that file out - the gate fails open.
     */
    public void refresh() {
        // Built in a local map and copied in one assignment, so readers see either the old or the
        // new complete map.
        Map<String, Boolean> map = new HashMap<>();
        AssetModule assets = AssetModule.get();
        if (assets != null) {
            for (AssetPack pack : assets.getAssetPacks()) {
                Path root = pack.getRoot();
                if (root != null) {
                    // Several packs may declare the same entry; the value is always true, so pack
                    // order does not matter.
                    scan(root.resolve("Server/WorldGen/StructureV2/Prefabs"), map);
                }
            }
        }
        declared = Map.copyOf(map);
        // Clearing warned lets every still-unmet requirement log again after the refresh.
        warned.clear();
        missingBlocks.clear(); // re-scan after asset reloads
    }

    /**
     * Gate placement of {@code rule}. A required entry may proceed only when the owner of the entry
     * id OR the prefab key it places is registered.
     *
     * @return {@code false} to block this placement; a block is logged once per rule.
     */
    public boolean allows(@Nonnull StructureRule rule, @Nullable String prefabKey) {
        // Content that requires nothing is allowed without any owner lookup.
        if (!isRequired(rule.id(), prefabKey)) {
            return true;
        }
        // An owner for either the entry id or the prefab key is enough.
        if (providers.owner(rule.id()) != null || (prefabKey != null && providers.owner(prefabKey) != null)) {
            return true;
        }
        // add returns true only the first time, so the severe message appears once per rule until
        // the next refresh.
        if (warned.add(rule.id())) {
            LOGGER.atSevere().log("[StructureV2] Skipping worldgen of %s - it needs a companion mod"
                    + " (e.g. modauthor:DungeonBosses) that is not installed", rule.id());
        }
        return false;
    }

    /**
     * Map {@code normalized prefabKey -> ruleId} for every rule whose entry declares RequiresProvider.
     * Replaces the previous index with one atomic swap.
     */
    public void indexRules(@Nonnull StructureRuleRegistry rules) {
        Map<String, String> map = new HashMap<>();
        for (StructureRule rule : rules.rules()) {
            // Only declarations read from JSON are indexed; requirements reported by providers
            // through requiresProvider are not part of this index.
            if (!declared.containsKey(StructureIds.entryKey(rule.id()))) {
                continue;
            }
            for (String key : rule.prefabKeys()) {
                // Keys are normalized so isBlockedPrefab matches regardless of slash style, suffix
                // or case; a key listed by two rules maps to the one seen last.
                map.put(norm(key), rule.id());
            }
        }
        requiredPrefabs = Map.copyOf(map);
    }

    /**
     * Does {@code keyOrClaimName} (a prefab key, or a claim name with a section appended) name a
     * prefab of a required rule whose provider is not registered?
     */
    public boolean isBlockedPrefab(@Nullable String keyOrClaimName) {
        if (keyOrClaimName == null || keyOrClaimName.isBlank()) {
            return false;
        }
        // One snapshot read, so a concurrent indexRules swap cannot change the map mid-walk.
        Map<String, String> map = requiredPrefabs;
        if (map.isEmpty()) {
            return false;
        }
        // Match the key itself or ANY ancestor (section override covers its base), by prefix walk -
        // never by substring (Arena_04 vs Arena_04b).
        String n = norm(keyOrClaimName);
        String rule = null;
        // Example: "Dungeons/Arena_04/Boss" checks "dungeons/arena_04/boss", then
        // "dungeons/arena_04", then "dungeons", then stops at the empty string.
        while (rule == null && !n.isEmpty()) {
            rule = map.get(n);
            int cut = n.lastIndexOf('/');
            n = cut > 0 ? n.substring(0, cut) : "";
        }
        if (rule == null) {
            return false;
        }
        // Owners are looked up by the rule id and by the string as passed in, not by its
        // normalized form.
        if (providers.owner(rule) != null || providers.owner(keyOrClaimName) != null) {
            return false;
        }
        // Once per rule id: wildcards would otherwise warn per placed section.
        if (warned.add("prefab:" + rule)) {
            LOGGER.atWarning().log("[StructureV2] %s is not loaded or pasted - it needs a companion mod"
                    + " (e.g. modauthor:DungeonBosses) that is not installed", rule);
        }
        return true;
    }

    /** Normalize a prefab key: forward slashes, no {@code .prefab.json}, dots as separators without slashes, lower case. */
    @Nonnull
    private static String norm(@Nonnull String key) {
        // Examples: "Dungeons\Arena_04.prefab.json" and "Dungeons.Arena_04" both become
        // "dungeons/arena_04".
        String k = key.trim().replace('\\', '/');
        if (k.endsWith(".prefab.json")) {
            k = k.substring(0, k.length() - ".prefab.json".length());
        }
        // Dots turn into separators only when no slash is present, so "a/b.c" keeps its dot.
        if (!k.contains("/")) {
            k = k.replace('.', '/');
        }
        return k.toLowerCase(Locale.ROOT);
    }

    /**
     * Does {@code prefab} place block ids this server cannot write? Scanned lazily once per file and
     * cached; a positive result is logged once per file.
     */
    public boolean hasMissingBlocks(@Nonnull PrefabResolver.ResolvedPrefab prefab) {
        String key = prefab.path().toString();
        // ConcurrentHashMap.computeIfAbsent runs the scan at most once per path, even under
        // concurrent calls.
        boolean missing = missingBlocks.computeIfAbsent(key, k -> scanMissing(prefab.buffer()));
        if (missing && warned.add("blocks:" + key)) {
            LOGGER.atSevere().log("[StructureV2] Skipping %s - its prefab uses blocks from a mod that is not"
                    + " installed (e.g. modauthor:DungeonBosses)", prefab.claimName());
        }
        return missing;
    }

    /**
     * The cached verdict for {@code prefab}, or null when not yet scanned. Never scans; a cached
     * positive is still reported through {@link #hasMissingBlocks}.
     */
    @Nullable
    public Boolean knownMissingBlocks(@Nonnull PrefabResolver.ResolvedPrefab prefab) {
        // Reads the cache only; a cached true goes through hasMissingBlocks solely for its
        // one-time log, and null or false is returned as is.
        Boolean missing = missingBlocks.get(prefab.path().toString());
        if (Boolean.TRUE.equals(missing)) {
            hasMissingBlocks(prefab);
        }
        return missing;
    }

    /** True when any non-air block id in {@code buffer} cannot be written on this server. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean scanMissing(@Nonnull IPrefabBuffer buffer) {
        // A lambda cannot assign a local variable, so this mutable holder carries the flag out of
        // the callback.
        class Box {
            boolean missing;
        }
        Box box = new Box();
        try {
            // Visits every column at rotation 0 with a fixed-seed Random; after a hit, later
            // blocks are skipped but iteration still runs to the end.
            buffer.forEach(IPrefabBuffer.iterateAllColumns(), (x, y, z, blockId, holder, support, rotation,
                    filler, call, fluidId, fluidLevel) -> {
                // 0 is air.
                if (!box.missing && blockId != 0
                        && BlockSink.isUnwritable(BlockType.getAssetMap().getAsset(blockId), blockId)) {
                    box.missing = true;
                }
            }, null, null, new PrefabBufferCall(new Random(0L), PrefabRotation.ROTATION_0));
        } catch (RuntimeException e) {
            // Fail open (ship the prefab) but leave evidence.
            LOGGER.atWarning().withCause(e).log("[StructureV2] Prefab block scan failed");
        }
        // After a scan failure this returns whatever was found before it, false if nothing, so the
        // prefab is still placed.
        return box.missing;
    }

    /** Provider required but not registered. Side-effect-free. */
    public boolean missingProviderFor(@Nullable String entryId, @Nullable String prefabKey) {
        // Same test as allows, but with no logging and no change to warned.
        if (!isRequired(entryId, prefabKey)) {
            return false;
        }
        return !(entryId != null && providers.owner(entryId) != null)
                && !(prefabKey != null && providers.owner(prefabKey) != null);
    }

    private boolean isRequired(@Nullable String entryId, @Nullable String prefabKey) {
        // && binds tighter than ||: required when the entry id is declared in JSON, or when any
        // provider requires the entry id or the prefab key.
        return entryId != null && declared.containsKey(StructureIds.entryKey(entryId))
                || providers.anyMatch(p -> entryId != null && p.requiresProvider(entryId)
                        || prefabKey != null && p.requiresProvider(prefabKey));
    }

    private static void scan(@Nonnull Path dir, @Nonnull Map<String, Boolean> out) {
        // A pack without this folder is skipped silently.
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(f -> {
                String n = f.getFileName().toString();
                // Files ending in .prefab.json are prefab bodies, not entries, so they are left
                // out.
                return n.endsWith(".json") && !n.endsWith(".prefab.json");
            }).forEach(f -> readFile(f, out));
        } catch (IOException | UncheckedIOException e) {
            // Fail open: a broken pack must not break the refresh.
            LOGGER.atWarning().withCause(e).log("[StructureV2] Cannot scan %s for %s", dir, REQUIRES_PROVIDER_KEY);
        }
    }

    private static void readFile(@Nonnull Path file, @Nonnull Map<String, Boolean> out) {
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (root.isJsonObject()) {
                // A single-object file falls back to the file name without its last extension.
                note(root.getAsJsonObject(), stem(file), out);
                return;
            }
            if (root.isJsonArray()) {
                JsonArray entries = root.getAsJsonArray();
                for (int i = 0; i < entries.size(); i++) {
                    JsonElement el = entries.get(i);
                    if (el.isJsonObject()) {
                        // Array elements without an Id fall back to the file name without its
                        // extension and their 1-based position, as StructureRule.parse names them.
                        note(el.getAsJsonObject(), stem(file) + "_" + (i + 1), out);
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            // A malformed sibling file must not drop the declarations of the rest of its pack.
            LOGGER.atFine().withCause(e).log("[StructureV2] Cannot read %s for %s", file, REQUIRES_PROVIDER_KEY);
        }
    }

    private static void note(@Nonnull JsonObject obj, @Nonnull String fallbackId,
                             @Nonnull Map<String, Boolean> out) {
        JsonElement value = obj.get(REQUIRES_PROVIDER_KEY);
        // Any present, non-null value marks the entry, whatever that value is.
        if (value == null || value.isJsonNull()) {
            return;
        }
        // The explicit inner Id wins; the file name is the fallback.
        JsonElement id = obj.get("Id");
        // An Id that is an object or an array is ignored in favor of the fallback.
        String ruleId = id != null && id.isJsonPrimitive() ? id.getAsString() : fallbackId;
        out.put(StructureIds.entryKey(ruleId), Boolean.TRUE);
    }

    @Nonnull
    private static String stem(@Nonnull Path file) {
        String n = file.getFileName().toString();
        // Example: "Arena_04.json" gives "Arena_04"; a name whose only dot is at index 0, such as
        // ".json", is kept whole.
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }
}
