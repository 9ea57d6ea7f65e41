/*
 * Stand-in for the Hytale server's BsonPrefabBufferDeserializer: turns the BSON document of a
 * *.prefab.json file into a PrefabBuffer. The stand-in's prefab format (all coordinates are whole
 * blocks; missing optional fields take the default in brackets):
 *
 *   { "version": 1,
 *     "anchorX": 0, "anchorY": 0, "anchorZ": 0,            [0] the prefab's origin; cells are stored
 *                                                            relative to it
 *     "blocks":   [ { "x", "y", "z", "name": "Rock_Stone",
 *                     "rotation" [0], "filler" [0], "support" [0], "chance" [1.0],
 *                     "components": { "<ComponentKey>": { ... }, ... } [none] } ],
 *     "fluids":   [ { "x", "y", "z", "name": "Water_Source", "level" [0] } ],
 *     "entities": [ { "x", "y", "z" (doubles), "yaw" [0], "pitch" [0] (radians),
 *                     "model" [none], "scale" [1.0], "role" [none] } ],
 *     "childPrefabs": [ { "x", "y", "z", "path", "fitHeightmap" [false], "inheritSeed" [false],
 *                         "inheritHeightCondition" [false], "rotation" ["ROTATION_0".."ROTATION_270",
 *                         none], "weights": { "<prefab key>": weight } [none] } ] }
 *
 * Block "components" are read by ChunkStore.REGISTRY (e.g. {"PrefabSpawner": {...}} stays an unknown
 * component until decoded). An entity becomes a holder with a TransformComponent and HeadRotation
 * (position relative to the anchor, yaw/pitch), a ModelComponent when "model" is given and an
 * NPCComponent when "role" is given.
 * Block names map to BlockType indexes ("Empty" is 0; a name no pack defines becomes Unknown, 1).
 * Fluid names map to BlockType indexes too ("Empty" or a name nothing defines means no fluid). A later
 * block or fluid entry on the same cell replaces an earlier one.
 */
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.npc.components.NPCComponent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.PrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.joml.Vector3d;

/** Reads prefab documents. */
public final class BsonPrefabBufferDeserializer {

    /** The shared instance. */
    public static final BsonPrefabBufferDeserializer INSTANCE = new BsonPrefabBufferDeserializer();

    private static final String EMPTY = "Empty";

    private BsonPrefabBufferDeserializer() {
    }

    /**
     * Builds the prefab held in {@code doc} (read from {@code path}).
     *
     * @throws IllegalArgumentException when the document is null or a field has the wrong shape
     */
    @Nonnull
    public PrefabBuffer deserialize(@Nullable Path path, @Nullable BsonDocument doc) {
        if (doc == null) {
            throw new IllegalArgumentException("Empty prefab document" + (path == null ? "" : ": " + path));
        }
        try {
            int ax = intField(doc, "anchorX", 0);
            int ay = intField(doc, "anchorY", 0);
            int az = intField(doc, "anchorZ", 0);
            List<PrefabBuffer.BlockCell> blocks = new ArrayList<>();
            for (BsonDocument b : documents(doc, "blocks")) {
                String name = stringField(b, "name", EMPTY);
                int id = EMPTY.equals(name) ? 0 : BlockType.getAssetMap().getIndexOrDefault(name, 1);
                BsonDocument components = b.containsKey("components") && b.get("components").isDocument()
                        ? b.getDocument("components") : null;
                blocks.add(new PrefabBuffer.BlockCell(
                        intField(b, "x", 0) - ax, intField(b, "y", 0) - ay, intField(b, "z", 0) - az, id,
                        intField(b, "rotation", 0), intField(b, "filler", 0), intField(b, "support", 0),
                        (float) doubleField(b, "chance", 1.0),
                        components == null || components.isEmpty() ? null : blockHolder(components)));
            }
            List<PrefabBuffer.FluidCell> fluids = new ArrayList<>();
            for (BsonDocument f : documents(doc, "fluids")) {
                String name = stringField(f, "name", EMPTY);
                // "Empty" (or a fluid nothing defines) is id 0: no fluid, but it still replaces an earlier entry.
                int id = EMPTY.equals(name) ? 0 : BlockType.getAssetMap().getIndexOrDefault(name, 0);
                fluids.add(new PrefabBuffer.FluidCell(
                        intField(f, "x", 0) - ax, intField(f, "y", 0) - ay, intField(f, "z", 0) - az, id,
                        intField(f, "level", 0)));
            }
            List<PrefabBuffer.EntityCell> entities = new ArrayList<>();
            for (BsonDocument e : documents(doc, "entities")) {
                double x = doubleField(e, "x", 0) - ax;
                double y = doubleField(e, "y", 0) - ay;
                double z = doubleField(e, "z", 0) - az;
                entities.add(new PrefabBuffer.EntityCell((int) Math.floor(x), (int) Math.floor(z),
                        entityHolder(e, x, y, z)));
            }
            List<PrefabBuffer.ChildPrefab> children = new ArrayList<>();
            for (BsonDocument c : documents(doc, "childPrefabs")) {
                String rotation = stringField(c, "rotation", null);
                children.add(new PrefabBuffer.ChildPrefab(
                        intField(c, "x", 0) - ax, intField(c, "y", 0) - ay, intField(c, "z", 0) - az,
                        stringField(c, "path", null),
                        boolField(c, "fitHeightmap"), boolField(c, "inheritSeed"),
                        boolField(c, "inheritHeightCondition"),
                        c.containsKey("weights") && c.get("weights").isDocument()
                                ? PrefabWeights.fromBson(c.getDocument("weights")) : null,
                        rotation == null ? null : PrefabRotation.valueOf(rotation)));
            }
            return new PrefabBuffer(path, ax, ay, az, blocks, fluids, entities, children);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Bad prefab " + (path == null ? "document" : path.toString())
                    + ": " + e.getMessage(), e);
        }
    }

    /** A block entity holder carrying each component document unread (as unknown components). */
    @Nonnull
    private static Holder<ChunkStore> blockHolder(@Nonnull BsonDocument components) {
        return ChunkStore.REGISTRY.deserialize(components);
    }

    /** An entity holder with a transform at the anchor-relative position, and model / NPC role when given. */
    @Nonnull
    private static Holder<EntityStore> entityHolder(@Nonnull BsonDocument e, double x, double y, double z) {
        Holder<EntityStore> holder = new Holder<>();
        float yaw = (float) doubleField(e, "yaw", 0);
        float pitch = (float) doubleField(e, "pitch", 0);
        holder.putComponent(TransformComponent.getComponentType(),
                new TransformComponent(new Vector3d(x, y, z), new Rotation3f(pitch, yaw, 0f)));
        holder.putComponent(HeadRotation.getComponentType(), new HeadRotation(new Rotation3f(pitch, yaw, 0f)));
        String model = stringField(e, "model", null);
        if (model != null) {
            holder.putComponent(ModelComponent.getComponentType(),
                    new ModelComponent(new Model(model, (float) doubleField(e, "scale", 1.0), null)));
        }
        String role = stringField(e, "role", null);
        if (role != null) {
            holder.putComponent(NPCComponent.getComponentType(), new NPCComponent(role));
        }
        return holder;
    }

    @Nonnull
    private static List<BsonDocument> documents(@Nonnull BsonDocument doc, @Nonnull String key) {
        List<BsonDocument> out = new ArrayList<>();
        BsonValue v = doc.get(key);
        if (v == null || v.isNull()) {
            return out;
        }
        for (BsonValue item : v.asArray()) {
            out.add(item.asDocument());
        }
        return out;
    }

    private static int intField(@Nonnull BsonDocument doc, @Nonnull String key, int def) {
        BsonValue v = doc.get(key);
        if (v == null || v.isNull()) {
            return def;
        }
        if (v.isInt32() || v.isInt64()) {
            return v.asNumber().intValue();
        }
        double d = v.asNumber().doubleValue();
        if (d != Math.rint(d)) {
            throw new IllegalArgumentException(key + " must be a whole number: " + d);
        }
        return (int) d;
    }

    private static double doubleField(@Nonnull BsonDocument doc, @Nonnull String key, double def) {
        BsonValue v = doc.get(key);
        return v == null || v.isNull() ? def : v.asNumber().doubleValue();
    }

    private static boolean boolField(@Nonnull BsonDocument doc, @Nonnull String key) {
        BsonValue v = doc.get(key);
        return v != null && v.isBoolean() && v.asBoolean().getValue();
    }

    @Nullable
    private static String stringField(@Nonnull BsonDocument doc, @Nonnull String key, @Nullable String def) {
        BsonValue v = doc.get(key);
        return v == null || v.isNull() ? def : v.asString().getValue();
    }
}
