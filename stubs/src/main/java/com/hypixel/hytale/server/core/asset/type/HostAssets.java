/*
 * Host-side part of the stand-in (not a class the plugin names): loads the asset maps behind
 * BlockType, BlockBoundingBoxes, Environment, Item, ModelAsset, BlockSpawnerTable and BlockMask
 * from the asset packs (AssetModule.get().getAssetPacks(), in pack order; a later pack's asset
 * replaces an earlier one of the same id and keeps its index).
 *
 * Every file is a JSON object; its id is the file name without ".json"; folders may nest:
 *   Server/Item/Block/Blocks/<Id>.json      block type: optional "VariantRotation" (None | NESW |
 *                                           All), "HitboxType" (a hitbox id), "State" (a state
 *                                           name), "BlockEntity" (block components, the same
 *                                           object form as ChunkStore.REGISTRY reads, e.g.
 *                                           {"ItemContainer": {"Capacity": 18}}).
 *   Server/Item/Block/Hitboxes/<Id>.json    hitbox: "Boxes": [[minX,minY,minZ,maxX,maxY,maxZ], ...]
 *   Server/Environments/<Id>.json           environment: optional "WaterTint": "#rrggbb"
 *   Server/Item/Items/<Id>.json             item: optional "State": {"<StateName>": {...}, ...};
 *                                           state item ids are "*<Id>_State_<StateName>";
 *                                           optional "Interactions": {"Use": "<type id>", ...}
 *                                           (keys Primary | Secondary | Use; states share them)
 *   Server/Models/<Id>.json                 model asset (only its id is used)
 *   Server/BlockSpawners/<Id>.json          block spawner table: "Entries": [{"Name": block id,
 *                                           "Weight": number (default 1), "RotationMode": None |
 *                                           Random | Inherit, "Components": {block components}}]
 *   Server/WorldGen/BlockMasks/<Id>.json    block mask (see BlockMask)
 * Base assets present before any pack: block types 0 Empty, 1 Unknown, Rock_Stone, Soil_Dirt,
 * Soil_Grass, Water_Source (also the water fluid: fluid ids are block type indexes); hitbox 0 Full;
 * environment 0 Default. The maps load on first use (BlockMask.ASSET_MAP when the BlockMask class
 * is first used) and again when first used after another AssetModule was installed.
 */
package com.hypixel.hytale.server.core.asset.type;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerEntry;
import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerTable;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.VariantRotation;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.util.ColorParseUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Loads the stand-in's asset maps from the asset packs. */
public final class HostAssets {
    /** Block type ids of the base set (indexes 2..). */
    public static final String ROCK_STONE = "Rock_Stone";
    public static final String SOIL_DIRT = "Soil_Dirt";
    public static final String SOIL_GRASS = "Soil_Grass";
    public static final String WATER_SOURCE = "Water_Source";

    private static final IndexedAssetMap<BlockType> BLOCK_TYPES = new IndexedAssetMap<>();
    private static final IndexedAssetMap<BlockBoundingBoxes> HITBOXES = new IndexedAssetMap<>();
    private static final IndexedAssetMap<Environment> ENVIRONMENTS = new IndexedAssetMap<>();
    private static final IndexedAssetMap<Item> ITEMS = new IndexedAssetMap<>();
    private static final IndexedAssetMap<ModelAsset> MODELS = new IndexedAssetMap<>();
    private static final IndexedAssetMap<BlockSpawnerTable> BLOCK_SPAWNERS = new IndexedAssetMap<>();

    private static volatile boolean loaded;
    /** The AssetModule the maps were last loaded from. */
    @Nullable
    private static volatile AssetModule loadedFrom;

    private HostAssets() {
    }

    @Nonnull
    public static IndexedAssetMap<BlockType> blockTypes() {
        ensureLoaded();
        return BLOCK_TYPES;
    }

    @Nonnull
    public static IndexedAssetMap<BlockBoundingBoxes> hitboxes() {
        ensureLoaded();
        return HITBOXES;
    }

    @Nonnull
    public static IndexedAssetMap<Environment> environments() {
        ensureLoaded();
        return ENVIRONMENTS;
    }

    @Nonnull
    public static IndexedAssetMap<Item> items() {
        ensureLoaded();
        return ITEMS;
    }

    @Nonnull
    public static IndexedAssetMap<ModelAsset> models() {
        ensureLoaded();
        return MODELS;
    }

    @Nonnull
    public static IndexedAssetMap<BlockSpawnerTable> blockSpawners() {
        ensureLoaded();
        return BLOCK_SPAWNERS;
    }

    /** Loads on first use, and again whenever another AssetModule has been installed. */
    public static void ensureLoaded() {
        if (!loaded || AssetModule.get() != loadedFrom) {
            reload();
        }
    }

    /**
     * (Re)reads every pack of {@code AssetModule.get()} (none when it is not there yet). Done by
     * itself on first use and when the installed AssetModule changes; the host may call it again
     * when assets are reloaded.
     */
    public static synchronized void reload() {
        loaded = true;
        registerBase();
        AssetModule module = AssetModule.get();
        loadedFrom = module;
        if (module == null) {
            return;
        }
        for (AssetPack pack : module.getAssetPacks()) {
            Path root = pack.getRoot();
            if (root != null) {
                loadPack(root);
            }
        }
    }

    private static void registerBase() {
        BLOCK_TYPES.register(BlockType.EMPTY.getId(), BlockType.EMPTY);
        BLOCK_TYPES.register(BlockType.UNKNOWN.getId(), BlockType.UNKNOWN);
        for (String id : new String[]{ROCK_STONE, SOIL_DIRT, SOIL_GRASS, WATER_SOURCE}) {
            BLOCK_TYPES.register(id, new BlockType(id, false, null, null, VariantRotation.None, 0));
        }
        HITBOXES.register("Full", new BlockBoundingBoxes("Full", new double[][]{{0, 0, 0, 1, 1, 1}}));
        ENVIRONMENTS.register("Default", new Environment("Default", ColorParseUtil.fromRgb(Environment.DEFAULT_WATER_TINT)));
    }

    private static void loadPack(@Nonnull Path root) {
        // Hitboxes first, so block types can name them.
        each(root, "Server/Item/Block/Hitboxes", (id, o) -> {
            List<double[]> boxes = new ArrayList<>();
            JsonArray arr = o.has("Boxes") && o.get("Boxes").isJsonArray() ? o.getAsJsonArray("Boxes") : new JsonArray();
            for (JsonElement e : arr) {
                JsonArray b = e.getAsJsonArray();
                double[] box = new double[6];
                for (int i = 0; i < 6; i++) {
                    box[i] = b.get(i).getAsDouble();
                }
                boxes.add(box);
            }
            HITBOXES.register(id, new BlockBoundingBoxes(id, boxes.toArray(new double[0][])));
        });
        each(root, "Server/Item/Block/Blocks", (id, o) -> {
            VariantRotation variant = VariantRotation.None;
            String v = string(o, "VariantRotation");
            if (v != null) {
                for (VariantRotation r : VariantRotation.values()) {
                    if (r.name().equalsIgnoreCase(v)) {
                        variant = r;
                    }
                }
            }
            String hitbox = string(o, "HitboxType");
            int hitboxIndex = hitbox == null ? 0 : Math.max(0, HITBOXES.getIndexOrDefault(hitbox, 0));
            JsonObject entity = o.has("BlockEntity") && o.get("BlockEntity").isJsonObject() ? o.getAsJsonObject("BlockEntity") : null;
            BLOCK_TYPES.register(id, new BlockType(id, false, entity, string(o, "State"), variant, hitboxIndex));
        });
        each(root, "Server/Environments", (id, o) ->
                ENVIRONMENTS.register(id, new Environment(id, ColorParseUtil.parseHex(string(o, "WaterTint")))));
        each(root, "Server/Item/Items", (id, o) -> {
            Map<String, String> states = new LinkedHashMap<>();
            if (o.has("State") && o.get("State").isJsonObject()) {
                for (String state : o.getAsJsonObject("State").keySet()) {
                    states.put(state, "*" + id + "_State_" + state);
                }
            }
            Map<String, String> interactions = new LinkedHashMap<>();
            if (o.has("Interactions") && o.get("Interactions").isJsonObject()) {
                JsonObject io = o.getAsJsonObject("Interactions");
                for (String input : io.keySet()) {
                    String type = string(io, input);
                    if (type != null) {
                        interactions.put(input, type);
                    }
                }
            }
            ITEMS.register(id, new Item(id, states, null, interactions));
            for (Map.Entry<String, String> s : states.entrySet()) {
                ITEMS.register(s.getValue(), new Item(s.getValue(), Map.of(), id, interactions));
            }
        });
        each(root, "Server/Models", (id, o) -> MODELS.register(id, new ModelAsset(id)));
        each(root, "Server/BlockSpawners", (id, o) -> {
            List<BlockSpawnerEntry> entries = new ArrayList<>();
            JsonArray arr = o.has("Entries") && o.get("Entries").isJsonArray() ? o.getAsJsonArray("Entries") : new JsonArray();
            for (JsonElement e : arr) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject eo = e.getAsJsonObject();
                double weight = eo.has("Weight") ? eo.get("Weight").getAsDouble() : 1.0;
                String mode = string(eo, "RotationMode");
                BlockSpawnerEntry.RotationMode rm = null;
                if (mode != null) {
                    rm = BlockSpawnerEntry.RotationMode.valueOf(mode.toUpperCase(Locale.ROOT));
                }
                JsonObject comps = eo.has("Components") && eo.get("Components").isJsonObject() ? eo.getAsJsonObject("Components") : null;
                entries.add(new BlockSpawnerEntry(string(eo, "Name"), weight, rm, comps));
            }
            BLOCK_SPAWNERS.register(id, new BlockSpawnerTable(id, entries));
        });
        each(root, "Server/WorldGen/BlockMasks", (id, o) -> BlockMask.ASSET_MAP.register(id, BlockMask.fromJson(o, null)));
    }

    @Nullable
    private static String string(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** Calls {@code action} with (id, object) for each JSON file under {@code dir} of the pack, sorted by path. */
    private static void each(@Nonnull Path root, @Nonnull String dir, @Nonnull BiConsumer<String, JsonObject> action) {
        Path base = root.resolve(dir);
        if (!Files.isDirectory(base)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(base)) {
            files = s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            System.err.println("[assets] cannot list " + base + ": " + e);
            return;
        }
        for (Path p : files) {
            String name = p.getFileName().toString();
            String id = name.substring(0, name.length() - ".json".length());
            try {
                JsonElement json = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    action.accept(id, json.getAsJsonObject());
                } else {
                    System.err.println("[assets] " + p + " is not a JSON object");
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[assets] cannot read " + p + ": " + e);
            }
        }
    }
}
