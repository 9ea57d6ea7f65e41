/*
 * Stand-in for the Hytale server's PrefabSpawnerBlock: the block entity component of a prefab
 * spawner block, naming the prefab (path or key) to place there. Document form (in prefab block
 * components, under key "PrefabSpawner" or "prefabspawner"): {"PrefabPath": "...",
 * "FitHeightmap": false, "PrefabWeights": {"name": weight, ...}}. CODEC decodes that document
 * given as JSON text. The host keeps such payloads as unknown components (see ChunkStoreRegistry);
 * the typed component exists once the plugin decodes and puts it.
 */
package com.hypixel.hytale.server.core.modules.prefabspawner;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonString;
import org.bson.BsonValue;

/** A prefab spawner block's settings. */
public class PrefabSpawnerBlock implements Component<ChunkStore> {
    /** Decodes the document form (JSON text). */
    public static final Codec<PrefabSpawnerBlock> CODEC = json -> fromBson(BsonDocument.parse(json));

    private static final ComponentType<ChunkStore, PrefabSpawnerBlock> TYPE =
            ChunkStore.REGISTRY.register("PrefabSpawner", PrefabSpawnerBlock.class, PrefabSpawnerBlock::new);

    @Nullable
    private String prefabPath;
    private boolean fitHeightmap;
    @Nullable
    private PrefabWeights prefabWeights;

    public PrefabSpawnerBlock() {
    }

    @Nonnull
    public static ComponentType<ChunkStore, PrefabSpawnerBlock> getComponentType() {
        return TYPE;
    }

    /** The prefab path or key, or null when unset. */
    @Nullable
    public String getPrefabPath() {
        return prefabPath;
    }

    /** Whether the child follows the terrain height. */
    public boolean isFitHeightmap() {
        return fitHeightmap;
    }

    /** Weights of the prefabs a path may name, or null. */
    @Nullable
    public PrefabWeights getPrefabWeights() {
        return prefabWeights;
    }

    public PrefabSpawnerBlock clone() {
        PrefabSpawnerBlock c = new PrefabSpawnerBlock();
        c.prefabPath = prefabPath;
        c.fitHeightmap = fitHeightmap;
        c.prefabWeights = prefabWeights;
        return c;
    }

    /** Host side: reads the document form. */
    @Nonnull
    public static PrefabSpawnerBlock fromBson(@Nonnull BsonDocument doc) {
        PrefabSpawnerBlock c = new PrefabSpawnerBlock();
        BsonValue path = doc.get("PrefabPath");
        c.prefabPath = path != null && path.isString() ? path.asString().getValue() : null;
        BsonValue fit = doc.get("FitHeightmap");
        c.fitHeightmap = fit != null && fit.isBoolean() && fit.asBoolean().getValue();
        BsonValue weights = doc.get("PrefabWeights");
        c.prefabWeights = weights != null && weights.isDocument() ? PrefabWeights.fromBson(weights.asDocument()) : null;
        return c;
    }

    /** Host side: the document form. */
    @Nonnull
    public static BsonDocument toBson(@Nonnull PrefabSpawnerBlock c) {
        BsonDocument doc = new BsonDocument();
        if (c.prefabPath != null) {
            doc.put("PrefabPath", new BsonString(c.prefabPath));
        }
        doc.put("FitHeightmap", new BsonBoolean(c.fitHeightmap));
        if (c.prefabWeights != null) {
            BsonDocument w = new BsonDocument();
            c.prefabWeights.entrySet().forEach(e -> w.put(e.getKey(), new BsonDouble(e.getValue())));
            doc.put("PrefabWeights", w);
        }
        return doc;
    }
}
