/*
 * Compiles each structure rule's pattern JSON into a PrefabPatternGenerator and caches the result
 * per normalized rule key and absolute data folder. get creates a Slot lazily, and the Slot
 * recompiles under its own lock whenever the rule's pattern element is a different object
 * reference from the one it last compiled. A compile upgrades older JSON shapes, decodes them
 * through BSON into a PrefabPatternAsset, gathers inline noise and block-mask assets, and builds
 * with a fixed seed name. A failed compile retries once without Mask, and every failure comes back
 * as null rather than an exception. checkOnce is a one-shot pass that compiles all rules and logs
 * a summary.
 */
package com.jalrator.structurev2.rules;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.SeedStringResource;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * Per-rule compiled blueprints.
 *
 * <p>Each {@link PrefabPatternGenerator} is cached per (rule, data folder) and rebuilt whenever the
 * rule's pattern element is a different instance from the one it was compiled from.
 */
public final class CompiledPatternCache {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String NAME = "StructureV2";

    /**
     * Record equality covers both fields, so the same rule under two different folders gets two
     * independent slots.
     */
    private record Key(String ruleKey, Path dataFolder) {}

    /**
     * One cache entry: the compiled generator ({@code null} if compiling failed) and the exact
     * pattern element it was compiled from. A changed element triggers a recompile.
     */
    private static final class Slot {
        /**
         * Compared by reference, not equals, so an equal but newly parsed element still forces a
         * recompile. It starts null, so the first get compiles unless rule.pattern() itself
         * returns null, in which case nothing is compiled and null is returned.
         */
        private @Nullable JsonElement patternSource;
        private @Nullable PrefabPatternGenerator compiled;

        /**
         * The lock is per slot: concurrent callers for one rule and folder compile it once, while
         * other slots are not blocked.
         */
        synchronized @Nullable PrefabPatternGenerator get(@Nonnull StructureRule rule, @Nonnull Path dataFolder) {
            JsonElement source = rule.pattern();
            if (source != patternSource) {
                // compile catches RuntimeException and returns null, so a failure is cached too
                // and is not retried until the pattern element changes or the slot is invalidated.
                compiled = compile(rule, dataFolder);
                patternSource = source;
            }
            return compiled;
        }
    }

    private final ConcurrentMap<Key, Slot> slots = new ConcurrentHashMap<>();
    private final AtomicBoolean checked = new AtomicBoolean();

    /**
     * Compiles every rule against the {@code assets} folder and logs how many succeeded. Only the
     * first call does anything.
     */
    public void checkOnce(@Nonnull List<StructureRule> rules) {
        // compareAndSet lets exactly one caller across threads through, even if the pass below
        // fails part-way.
        if (!checked.compareAndSet(false, true)) {
            return;
        }
        List<String> failed = new ArrayList<>();
        for (StructureRule rule : rules) {
            // The relative path becomes absolute in get, so this shares slots with any later get
            // for the same absolute assets folder.
            if (get(rule, Path.of("assets")) == null) {
                failed.add(rule.id());
            }
        }
        // Example: 5 rules with one failure "a" logs "4/5 - failed: a".
        LOGGER.atInfo().log("[%s] Structure patterns compiled: %d/%d%s", NAME, rules.size() - failed.size(),
                rules.size(), failed.isEmpty() ? "" : " - failed: " + String.join(", ", failed));
    }

    /** The compiled blueprint for {@code rule}, building it on first use; {@code null} if it does not compile. */
    public @Nullable PrefabPatternGenerator get(@Nonnull StructureRule rule, @Nonnull Path dataFolder) {
        // Normalizing the folder lets "assets" and "./assets" reach the same slot. The rule id
        // goes through entryKey so that invalidate's key matches it.
        Key key = new Key(StructureIds.entryKey(rule.id()), dataFolder.toAbsolutePath().normalize());
        // computeIfAbsent only creates the empty Slot, and the slow compile then runs under the
        // Slot's own lock, outside the map's update.
        return slots.computeIfAbsent(key, k -> new Slot()).get(rule, dataFolder);
    }

    /** Drops every compiled blueprint of a rule so the next {@link #get} recompiles it. */
    public void invalidate(@Nonnull String ruleId) {
        String ruleKey = StructureIds.entryKey(ruleId);
        // Removes the rule's slots for every data folder. A later get makes a fresh Slot whose
        // null source forces a compile.
        slots.keySet().removeIf(k -> k.ruleKey().equals(ruleKey));
    }

    /** Clears all compiled blueprints. */
    public void clear() {
        slots.clear();
    }

    /** Number of cached blueprints (diagnostics). */
    public int size() {
        return slots.size();
    }

    /**
     * Compiles a rule's Pattern from the JSON it carries; {@code null} (with a logged warning) if
     * it cannot be compiled.
     */
    private static @Nullable PrefabPatternGenerator compile(@Nonnull StructureRule rule, @Nonnull Path dataFolder) {
        JsonElement json = rule.pattern();
        try {
            // deepCopy is needed because upgrade edits the object in place; editing the rule's own
            // element would change what later compiles start from.
            return load(rule.id(), json.deepCopy());
        } catch (RuntimeException first) {
            // Retry once without Mask; a rule that still fails is logged and comes back null.
            if (json.isJsonObject() && json.getAsJsonObject().has("Mask")) {
                // The copy leaves the rule's element untouched, so the next recompile tries again
                // with Mask.
                JsonObject withoutMask = json.getAsJsonObject().deepCopy();
                withoutMask.remove("Mask");
                LOGGER.atWarning().log(
                        "[%s] Pattern Mask failed for %s (%s); retrying without Mask",
                        NAME, rule.id(), first.getMessage());
                try {
                    return load(rule.id(), withoutMask);
                } catch (RuntimeException second) {
                    LOGGER.atWarning().withCause(second).log("[%s] Failed to compile Pattern for %s", NAME, rule.id());
                    return null;
                }
            }
            LOGGER.atWarning().withCause(first).log(
                    "[%s] Failed to compile Pattern for %s (%s)", NAME, rule.id(), rule.sourceName());
            return null;
        }
    }

    /**
     * Migrates older pattern json shapes to the current one, in place:
     * <ul>
     *   <li>a non-primitive {@code Mask} is removed.</li>
     *   <li>a {@code HeightThreshold} object with {@code Positions} but no {@code Type} gets
     *       {@code Type=Basic}.</li>
     *   <li>a flat {@code NoiseMask} without {@code Noise} is wrapped: {@code Threshold} stays on the
     *       mask, {@code NoiseType} becomes {@code Type} of the noise, and every other key moves into
     *       {@code Noise}.</li>
     * </ul>
     * Non-object json is returned unchanged.
     */
    public static @Nonnull JsonElement upgrade(@Nonnull JsonElement json) {
        // Every branch mutates and returns the same object, so callers must pass a copy they own.
        if (!json.isJsonObject()) {
            return json;
        }
        JsonObject p = json.getAsJsonObject();
        // A primitive Mask such as a string id is kept; only object or array forms are dropped.
        if (p.has("Mask") && !p.get("Mask").isJsonPrimitive()) {
            p.remove("Mask");
        }
        if (p.has("HeightThreshold") && p.get("HeightThreshold").isJsonObject()) {
            JsonObject h = p.getAsJsonObject("HeightThreshold");
            if (!h.has("Type") && h.has("Positions")) {
                h.addProperty("Type", "Basic");
            }
        }
        if (p.has("NoiseMask") && p.get("NoiseMask").isJsonObject()) {
            JsonObject m = p.getAsJsonObject("NoiseMask");
            // Example: {"NoiseType":"X","Scale":2,"Threshold":0.5} becomes
            // {"Threshold":0.5,"Noise":{"Type":"X","Scale":2}}. A mask that already has Noise is
            // left alone, so running upgrade twice changes nothing more.
            if (!m.has("Noise")) {
                JsonObject noise = new JsonObject();
                JsonObject mask = new JsonObject();
                for (Map.Entry<String, JsonElement> e : m.entrySet()) {
                    if (e.getKey().equals("Threshold")) {
                        mask.add("Threshold", e.getValue());     // already the mask field name
                    } else if (e.getKey().equals("NoiseType")) {
                        noise.add("Type", e.getValue());         // folds into the noise body as Type
                    } else {
                        noise.add(e.getKey(), e.getValue());     // any other key goes into the noise body
                    }
                }
                mask.add("Noise", noise);
                // The loop only reads the old mask, and the replacement goes in after it, so
                // nothing is added to the map while it is being iterated.
                p.add("NoiseMask", mask);
            }
        }
        return p;
    }

    /**
     * Decodes every inline noise and block mask contained in {@code data} (recursively) into the
     * given maps, keyed by id. Depth-capped so a pathological document cannot recurse forever.
     */
    private static void collectInline(
            @Nonnull AssetExtraInfo.Data data,
            @Nonnull Map<String, NoiseAsset> noises,
            @Nonnull Map<String, BlockMask> masks,
            int depth) {
        // Depths 0 through 16 are accepted, so 17 nested levels pass and the 18th throws.
        if (depth > 16) {
            throw new IllegalArgumentException("inline assets nested deeper than 16 levels");
        }
        // Filled by the call below, grouped by asset class and then by key, with a list of raw
        // assets for each key.
        Map<Class<? extends JsonAssetWithMap>, Map<Object, List<RawAsset<Object>>>> raw = new HashMap<>();
        data.fetchContainedRawAssets(data.getKey(), raw);
        for (Map.Entry<Class<? extends JsonAssetWithMap>, Map<Object, List<RawAsset<Object>>>> e : raw.entrySet()) {
            for (List<RawAsset<Object>> list : e.getValue().values()) {
                for (RawAsset<Object> r : list) {
                    String id = String.valueOf(r.getKey());
                    // A missing parent key stays null instead of becoming the string "null", so
                    // the parent lookups below are skipped.
                    String parentId = r.getParentKey() == null ? null : String.valueOf(r.getParentKey());
                    try {
                        // Raw assets of any other class are ignored.
                        if (e.getKey() == NoiseAsset.class) {
                            AssetExtraInfo<String> ci = new AssetExtraInfo<>(r.getPath(),
                                    new AssetExtraInfo.Data(data, NoiseAsset.class, id, parentId, false));
                            // The parent comes only from the registered asset map, never from
                            // earlier inline results, so an inline asset cannot inherit from an
                            // inline sibling.
                            NoiseAsset parent = parentId == null ? null : NoiseAsset.ASSET_MAP.getAsset(parentId);
                            // put overwrites, so when two inline assets share an id the last one
                            // decoded wins.
                            noises.put(id, NoiseAsset.CODEC.decodeAndInheritJsonAsset(
                                    RawJsonReader.fromBuffer(r.getBuffer()), parent, ci));
                            collectInline(ci.getData(), noises, masks, depth + 1);
                        } else if (e.getKey() == BlockMask.class) {
                            AssetExtraInfo<String> ci = new AssetExtraInfo<>(r.getPath(),
                                    new AssetExtraInfo.Data(data, BlockMask.class, id, parentId, false));
                            BlockMask parent = parentId == null ? null : BlockMask.ASSET_MAP.getAsset(parentId);
                            masks.put(id, BlockMask.CODEC.decodeAndInheritJsonAsset(
                                    RawJsonReader.fromBuffer(r.getBuffer()), parent, ci));
                            collectInline(ci.getData(), noises, masks, depth + 1);
                        }
                    } catch (IOException ex) {
                        // Rewrapping as an unchecked IllegalArgumentException lets compile's
                        // RuntimeException handler catch it, log it and retry without Mask.
                        throw new IllegalArgumentException("inline asset " + id + ": " + ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    private static @Nonnull PrefabPatternGenerator load(@Nonnull String ruleId, @Nonnull JsonElement json) {
        // Each rule gets its own asset key, and the nested inline assets are collected under this
        // key's data.
        String key = "StructureV2_Rule_" + StructureIds.entryKey(ruleId);
        AssetExtraInfo<String> info = new AssetExtraInfo<>(
                new AssetExtraInfo.Data(PrefabPatternAsset.class, key, null));
        // The upgraded Gson tree is serialized to text and reparsed as a BSON document, which is
        // what the codec decodes.
        PrefabPatternAsset asset = PrefabPatternAsset.CODEC.decode(
                BsonDocument.parse(upgrade(json).toString()), info);
        // Two-level resolution: assets inlined in the rule itself win; anything not found there
        // falls back to the registered asset with that id.
        Map<String, NoiseAsset> noises = new HashMap<>();
        Map<String, BlockMask> masks = new HashMap<>();
        collectInline(info.getData(), noises, masks, 0);
        // The resolvers are called during build below; the lookup maps are final locals captured
        // by the anonymous class.
        PrefabPatternAsset.BuildContext context = new PrefabPatternAsset.BuildContext() {
            @Override
            public NoiseAsset resolveNoise(@Nonnull String id) {
                NoiseAsset own = noises.get(id);
                return own != null ? own : NoiseAsset.ASSET_MAP.getAsset(id);
            }

            @Override
            public BlockMask resolveBlockMask(@Nonnull String id) {
                BlockMask own = masks.get(id);
                return own != null ? own : BlockMask.ASSET_MAP.getAsset(id);
            }
        };
        // Every build uses the same seed name, so identical pattern JSON yields identically seeded
        // generators.
        SeedString<SeedStringResource> seed = new SeedString<>("StructureV2", new SeedStringResource());
        try {
            return asset.build(seed, context);
        } catch (WorldGenCompositionException e) {
            // Turning the checked exception into an unchecked one routes it through compile's
            // retry and logging path.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
