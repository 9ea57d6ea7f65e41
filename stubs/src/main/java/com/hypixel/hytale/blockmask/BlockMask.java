/*
 * Stand-in for the Hytale server's BlockMask: a worldgen block mask asset, here a list of block id
 * patterns ("Blocks": ["Soil_Grass", "Rock_*", ...]; a trailing * matches any rest, case
 * insensitive). A mask with a parent starts from the parent's patterns; its own "Blocks" replace
 * them. Registered masks come from Server/WorldGen/BlockMasks/<Id>.json (see HostAssets); rules
 * may also inline them.
 */
package com.hypixel.hytale.blockmask;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.server.core.asset.type.HostAssets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A set of block id patterns. */
public class BlockMask implements JsonAssetWithMap<String, IndexedAssetMap<BlockMask>> {
    /** The registered block masks. */
    public static final IndexedAssetMap<BlockMask> ASSET_MAP = new IndexedAssetMap<>();

    /** Decodes a mask from JSON. */
    public static final MaskCodec CODEC = new MaskCodec();

    static {
        HostAssets.ensureLoaded();
    }

    /** The decoder of {@link #CODEC}. */
    public static final class MaskCodec {
        private MaskCodec() {
        }

        /** Reads a mask document, starting from {@code parent}'s patterns when given. */
        @Nonnull
        public BlockMask decodeAndInheritJsonAsset(@Nonnull RawJsonReader reader, @Nullable BlockMask parent,
                                                   @Nonnull AssetExtraInfo<String> info) throws IOException {
            try {
                JsonElement json = JsonParser.parseString(reader.readDocument().toJson());
                if (!json.isJsonObject()) {
                    throw new IOException("BlockMask " + info.getData().getKey() + " is not a JSON object");
                }
                return fromJson(json.getAsJsonObject(), parent);
            } catch (RuntimeException e) {
                throw new IOException("BlockMask " + info.getData().getKey() + ": " + e.getMessage(), e);
            }
        }
    }

    private final List<String> patterns;

    private BlockMask(@Nonnull List<String> patterns) {
        this.patterns = List.copyOf(patterns);
    }

    /** Host side: a mask from its JSON object. */
    @Nonnull
    public static BlockMask fromJson(@Nonnull JsonObject o, @Nullable BlockMask parent) {
        List<String> list = parent == null ? new ArrayList<>() : new ArrayList<>(parent.patterns);
        if (o.has("Blocks") && o.get("Blocks").isJsonArray()) {
            list.clear();
            for (JsonElement e : o.getAsJsonArray("Blocks")) {
                list.add(e.getAsString());
            }
        }
        return new BlockMask(list);
    }

    /** True when {@code blockId} matches one of the mask's patterns. */
    public boolean matches(@Nullable String blockId) {
        if (blockId == null) {
            return false;
        }
        String id = blockId.toLowerCase(Locale.ROOT);
        for (String p : patterns) {
            String q = p.toLowerCase(Locale.ROOT);
            if (q.endsWith("*") ? id.startsWith(q.substring(0, q.length() - 1)) : id.equals(q)) {
                return true;
            }
        }
        return false;
    }
}
