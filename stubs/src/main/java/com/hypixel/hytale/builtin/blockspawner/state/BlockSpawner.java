/*
 * Stand-in for the Hytale server's BlockSpawner: the block entity component of a block spawner
 * block, naming the BlockSpawnerTable to roll. Document form (in prefab block components, under
 * key "BlockSpawner" or "blockspawner"): {"BlockSpawnerId": "table id"}. CODEC decodes that
 * document given as JSON text. The host keeps such payloads as unknown components (see
 * ChunkStoreRegistry); the typed component exists once the plugin decodes and puts it.
 */
package com.hypixel.hytale.builtin.blockspawner.state;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/** A block spawner's table id. */
public class BlockSpawner implements Component<ChunkStore> {
    /** Decodes the document form (JSON text). */
    public static final Codec<BlockSpawner> CODEC = json -> fromBson(BsonDocument.parse(json));

    private static final ComponentType<ChunkStore, BlockSpawner> TYPE =
            ChunkStore.REGISTRY.register("BlockSpawner", BlockSpawner.class, BlockSpawner::new);

    @Nullable
    private String blockSpawnerId;

    public BlockSpawner() {
    }

    @Nonnull
    public static ComponentType<ChunkStore, BlockSpawner> getComponentType() {
        return TYPE;
    }

    /** The BlockSpawnerTable id, or null when unset. */
    @Nullable
    public String getBlockSpawnerId() {
        return blockSpawnerId;
    }

    public BlockSpawner clone() {
        BlockSpawner c = new BlockSpawner();
        c.blockSpawnerId = blockSpawnerId;
        return c;
    }

    /** Host side: reads the document form. */
    @Nonnull
    public static BlockSpawner fromBson(@Nonnull BsonDocument doc) {
        BlockSpawner c = new BlockSpawner();
        BsonValue id = doc.get("BlockSpawnerId");
        c.blockSpawnerId = id != null && id.isString() ? id.asString().getValue() : null;
        return c;
    }

    /** Host side: the document form. */
    @Nonnull
    public static BsonDocument toBson(@Nonnull BlockSpawner c) {
        BsonDocument doc = new BsonDocument();
        if (c.blockSpawnerId != null) {
            doc.put("BlockSpawnerId", new BsonString(c.blockSpawnerId));
        }
        return doc;
    }
}
