/*
 * Converts between the sidecar JSON tree and WorldSidecarData without touching files. decode picks
 * a path by the root's shape and runs each record array through list, which applies one per-record
 * decoder and drops records that fail. It keeps only the provider sections that are objects, then
 * copies legacy top-level boss keys into the boss section. encode writes the same keys back at the
 * current schema version and copies the boss section's legacy keys to the top level, so a reader
 * that knows only the top-level keys still finds them. The toJson/fromJson pairs share key names
 * and use writeBounds/readBounds for the six bound coordinates.
 */
package com.jalrator.structurev2.persist;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.logger.HytaleLogger;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.config.JsonFields;
import com.jalrator.structurev2.rules.StructureIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pure, engine-free JSON &lt;&rarr; {@link WorldSidecarData} conversion. No {@code Store}, no paths.
 *
 * <p>A bare JSON array is read as the version-1 spawn-only format; an object without a
 * {@code version} key is read as version 2. Legacy top-level boss keys are folded into the
 * boss provider section.
 *
 * <p>Decoding is deliberately forgiving: a bad record is dropped and logged, not fatal &mdash; one
 * corrupt entry must not strand every other record in the world &mdash; and a newer
 * {@code version} is read on a best-effort basis rather than refused.
 */
public final class SidecarCodec {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Legacy top-level boss keys, folded into the {@code examplemods:DungeonBosses} provider section on
     * read and mirrored back to the top level on write.
     */
    public static final List<String> LEGACY_BOSS_KEYS = List.of(
            "defeatedBossIslands",
            "defeatedIceArenas",
            "bossIslandArenaBounds");

    private SidecarCodec() {
    }

    /**
     * Decodes a sidecar JSON element.
     *
     * @param root       the parsed sidecar root &mdash; either a legacy bare spawn array, or an object
     * @param worldName  the external world name the sidecar was read from; used as a default for
     *                   records that do not carry their own {@code worldName}
     */
    @Nonnull
    public static WorldSidecarData decode(@Nonnull JsonElement root, @Nonnull String worldName) {
        if (root.isJsonArray()) {
            // Pre-versioned, spawn-only array from the very first sidecar format.
            List<SpawnRecord> spawns = list(root.getAsJsonArray(), worldName, "spawn", SidecarCodec::spawnFromJson);
            // Version-1 files hold only spawns, so pending, latent and provider data start empty
            // and the version is recorded as 1.
            return new WorldSidecarData(spawns, List.of(), List.of(), Map.of(), false, 1);
        }
        if (!root.isJsonObject()) {
            // A primitive or null root, such as a file holding just 42, ends up here; it raises
            // the same exception as malformed text, so callers handle both the same way.
            throw new JsonParseException("sidecar root is neither an array nor an object");
        }

        JsonObject obj = root.getAsJsonObject();
        // A missing version key defaults to 2, the first object-based format.
        int version = JsonFields.integer(obj, "version", 2);
        if (version > WorldSidecar.SCHEMA_VERSION) {
            // The file was written by a newer build. Decode what is known rather than refuse to
            // start: every key this build does not understand will be dropped on the next save.
            LOGGER.atWarning().log("[StructureV2] Sidecar of world %s has version %s (newer than %s); "
                    + "reading known keys only", worldName, version, WorldSidecar.SCHEMA_VERSION);
        }

        // Each array goes through list, which returns an empty list for a null array, so an absent
        // key means no records of that kind.
        List<SpawnRecord> spawns = list(JsonFields.arrayOrNull(obj, "spawns"), worldName, "spawn",
                SidecarCodec::spawnFromJson);
        List<PendingPasteRecord> pending = list(JsonFields.arrayOrNull(obj, "pending"), worldName,
                "pending paste", SidecarCodec::pendingFromJson);
        List<LatentRecord> latent = list(JsonFields.arrayOrNull(obj, "latentBossIslands"), worldName,
                "latent structure", SidecarCodec::latentFromJson);

        Map<String, JsonObject> providers = new LinkedHashMap<>();
        JsonObject providersObj = JsonFields.objectOrNull(obj, "providers");
        if (providersObj != null) {
            for (Map.Entry<String, JsonElement> e : providersObj.entrySet()) {
                // A section that is a string, number, array or null is dropped with a warning, so
                // it is absent after the next save.
                if (e.getValue() != null && e.getValue().isJsonObject()) {
                    providers.put(e.getKey(), e.getValue().getAsJsonObject());
                    continue;
                }
                LOGGER.atWarning().log("[StructureV2] Ignoring non-object provider section %s in world %s",
                        e.getKey(), worldName);
            }
        }

        // Fold each legacy top-level boss key into the boss provider section, unless that section
        // already carries the key.
        JsonObject boss = providers.get("examplemods:DungeonBosses");
        // Example: with a top-level defeatedIceArenas and no boss section, a new section is
        // created holding a copy; if the section already has defeatedIceArenas, the section's
        // value wins and the top-level one is ignored. The literal id equals
        // WorldSidecar.LEGACY_BOSS_PROVIDER_ID.
        for (String key : LEGACY_BOSS_KEYS) {
            JsonElement legacy = obj.get(key);
            if (legacy == null || legacy.isJsonNull() || (boss != null && boss.has(key))) {
                continue;
            }
            if (boss == null) {
                boss = new JsonObject();
                providers.put("examplemods:DungeonBosses", boss);
            }
            // deepCopy keeps the decoded provider map from sharing nodes with the parsed root.
            boss.add(key, legacy.deepCopy());
        }

        // The recovered flag is always false here; WorldSidecar sets it when the data comes from a
        // backup.
        return new WorldSidecarData(spawns, pending, latent, providers, false, version);
    }

    /**
     * Encodes {@code data} to its current JSON shape as a fresh object &mdash; provider sections
     * are deep-copied rather than aliased. Opaque provider sections round-trip verbatim, and legacy
     * boss keys are mirrored to the top level.
     */
    @Nonnull
    public static JsonObject encode(@Nonnull WorldSidecarData data) {
        JsonObject root = new JsonObject();
        // The version stamped is always this build's, whatever version the data was read at.
        root.addProperty("version", WorldSidecar.SCHEMA_VERSION);

        JsonArray spawns = new JsonArray();
        for (SpawnRecord s : data.spawns()) spawns.add(spawnToJson(s));
        root.add("spawns", spawns);

        JsonArray pending = new JsonArray();
        for (PendingPasteRecord p : data.pending()) pending.add(pendingToJson(p));
        root.add("pending", pending);

        JsonArray latent = new JsonArray();
        for (LatentRecord l : data.latent()) latent.add(latentToJson(l));
        root.add("latentBossIslands", latent);

        JsonObject providers = new JsonObject();
        for (Map.Entry<String, JsonObject> e : data.providers().entrySet()) {
            // Deep copies keep later edits to the returned tree from reaching the provider objects
            // held in data.
            providers.add(e.getKey(), e.getValue().deepCopy());
        }
        root.add("providers", providers);

        // Mirror the legacy boss keys to the top level.
        JsonObject boss = data.providers().get("examplemods:DungeonBosses");
        // The mirrored values are copies of the section's values, so on the next decode the
        // section already has each key and the top-level copy is skipped.
        if (boss != null) {
            for (String key : LEGACY_BOSS_KEYS) {
                JsonElement v = boss.get(key);
                if (v != null && !v.isJsonNull()) {
                    root.add(key, v.deepCopy());
                }
            }
        }
        return root;
    }

    // -------------------------------------------------------------------------
    //  Record (de)serialization
    // -------------------------------------------------------------------------

    /**
     * Decodes every object element of {@code arr} with {@code decoder}, skipping bad records.
     * {@code decoder} returns {@code null} for an element it cannot use and may throw
     * {@link IllegalArgumentException}/{@link IllegalStateException}/{@link UnsupportedOperationException}
     * for a corrupt one; a thrown record is logged on its own, and the total skipped count is
     * reported once at the end.
     */
    @Nonnull
    private static <T> List<T> list(@Nullable JsonArray arr, @Nonnull String worldName, @Nonnull String what,
                                    @Nonnull BiFunction<JsonObject, String, T> decoder) {
        // An absent array yields an immutable empty list; otherwise the result is a new list in
        // file order.
        if (arr == null) return List.of();
        List<T> out = new ArrayList<>(arr.size());
        int skipped = 0;
        for (JsonElement el : arr) {
            // Elements that are not objects count toward the skipped total but get no log line of
            // their own.
            if (el == null || !el.isJsonObject()) {
                skipped++;
                continue;
            }
            try {
                T value = decoder.apply(el.getAsJsonObject(), worldName);
                if (value != null) {
                    out.add(value);
                } else {
                    skipped++;
                }
            } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
                // Only these three exception types are caught here; any other exception a decoder
                // throws propagates out of decode.
                skipped++;
                LOGGER.atWarning().log("[StructureV2] Skipping bad %s record in world %s: %s",
                        what, worldName, e.getMessage());
            }
        }
        // Example: an array holding a valid spawn, the number 5 and a spawn with a blank
        // prefabName yields one record, skipped = 2, and a single summary warning.
        if (skipped > 0) {
            LOGGER.atWarning().log("[StructureV2] Skipped %s unusable %s record(s) in world %s",
                    skipped, what, worldName);
        }
        return out;
    }

    /**
     * Writes the six coordinates as flat keys on the record object, the layout that readBounds and
     * spawnFromJson read back.
     */
    public static void writeBounds(@Nonnull JsonObject o, @Nonnull BlockBox b) {
        o.addProperty("minX", b.minX());
        o.addProperty("minY", b.minY());
        o.addProperty("minZ", b.minZ());
        o.addProperty("maxX", b.maxX());
        o.addProperty("maxY", b.maxY());
        o.addProperty("maxZ", b.maxZ());
    }

    @Nonnull
    public static BlockBox readBounds(@Nonnull JsonObject o) {
        // All six keys go through requireInt, so unlike spawns, a pending or latent record has no
        // fallback when a bound is missing.
        return BlockBox.of(
                JsonFields.requireInt(o, "minX"), JsonFields.requireInt(o, "minY"), JsonFields.requireInt(o, "minZ"),
                JsonFields.requireInt(o, "maxX"), JsonFields.requireInt(o, "maxY"), JsonFields.requireInt(o, "maxZ"));
    }

    @Nonnull
    public static JsonObject spawnToJson(@Nonnull SpawnRecord s) {
        JsonObject o = new JsonObject();
        o.addProperty("entryId", s.entryId());
        // The prefabKey held in memory is stored under the key prefabName, which is the key
        // spawnFromJson reads.
        o.addProperty("prefabName", s.prefabKey());
        o.addProperty("worldName", s.worldName());
        o.addProperty("x", s.x());
        o.addProperty("y", s.y());
        o.addProperty("z", s.z());
        o.addProperty("biomeName", s.biomeName());
        o.addProperty("timestampMs", s.timestampMs());
        // An invalid box is replaced by a one-block box at the spawn position, so all six bound
        // keys are always written with usable values.
        BlockBox b = s.bounds().isValid() ? s.bounds() : new BlockBox(s.x(), s.y(), s.z(), s.x(), s.y(), s.z());
        writeBounds(o, b);
        return o;
    }

    @Nullable
    public static SpawnRecord spawnFromJson(@Nonnull JsonObject o, @Nonnull String fallbackWorld) {
        String prefab = JsonFields.string(o, "prefabName", "");
        // A record without a prefab name comes back as null, and list counts it as skipped.
        if (prefab.isBlank()) {
            return null;
        }
        // A missing id starts as "unknown", and every id, present or not, is passed through
        // StructureIds.canonicalEntryId.
        String entryId = StructureIds.canonicalEntryId(JsonFields.string(o, "entryId", "unknown"));
        String world = JsonFields.string(o, "worldName", fallbackWorld);
        int x = JsonFields.requireInt(o, "x");
        int y = JsonFields.requireInt(o, "y");
        int z = JsonFields.requireInt(o, "z");
        // Each missing bound defaults to the spawn coordinate on that axis; with none present, the
        // box is the single block at (x, y, z), matching what spawnToJson writes for an invalid
        // box.
        BlockBox bounds = BlockBox.of(
                JsonFields.integer(o, "minX", x), JsonFields.integer(o, "minY", y), JsonFields.integer(o, "minZ", z),
                JsonFields.integer(o, "maxX", x), JsonFields.integer(o, "maxY", y), JsonFields.integer(o, "maxZ", z));
        return new SpawnRecord(entryId, prefab, world, x, y, z,
                JsonFields.string(o, "biomeName", ""),
                JsonFields.lng(o, "timestampMs", System.currentTimeMillis()),
                bounds);
    }

    @Nonnull
    public static JsonObject pendingToJson(@Nonnull PendingPasteRecord p) {
        JsonObject o = new JsonObject();
        o.addProperty("worldName", p.worldName());
        o.addProperty("prefabPath", p.prefabPath());
        o.addProperty("claimName", p.claimName());
        o.addProperty("anchorX", p.anchorX());
        o.addProperty("anchorY", p.anchorY());
        o.addProperty("anchorZ", p.anchorZ());
        o.addProperty("rotation", p.rotation());
        o.addProperty("fitHeightmap", p.fitHeightmap());
        o.addProperty("worldSeed", p.worldSeed());
        o.addProperty("specificSeed", p.specificSeed());
        o.addProperty("structureGroupId", p.structureGroupId());
        writeBounds(o, p.bounds());
        JsonArray done = new JsonArray();
        // Each chunk index is written as a JSON number, the only element type pendingFromJson
        // reads back.
        for (Long idx : p.completedChunks()) done.add(idx);
        o.add("completedChunks", done);
        return o;
    }

    @Nullable
    public static PendingPasteRecord pendingFromJson(@Nonnull JsonObject o, @Nonnull String fallbackWorld) {
        String claimName = JsonFields.string(o, "claimName", "");
        String prefabPath = JsonFields.string(o, "prefabPath", "");
        // Either field alone is enough to keep the record, so a pending paste with a claim name
        // but a blank prefab path, or the reverse, is still decoded.
        if (claimName.isBlank() && prefabPath.isBlank()) {
            return null; // nothing to re-paste
        }
        // A set, so duplicate indices in the file collapse into one.
        Set<Long> done = new LinkedHashSet<>();
        JsonArray arr = JsonFields.arrayOrNull(o, "completedChunks");
        if (arr != null) {
            for (JsonElement el : arr) {
                // Strings, nulls and nested values in the array are silently ignored rather than
                // failing the whole record.
                if (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                    done.add(el.getAsLong());
                }
            }
        }
        // rotation defaults to "ROTATION_0" here and is normalized again by the record's
        // constructor, so an unknown name also ends up as ROTATION_0.
        return new PendingPasteRecord(
                JsonFields.string(o, "worldName", fallbackWorld),
                prefabPath,
                claimName,
                JsonFields.requireInt(o, "anchorX"), JsonFields.requireInt(o, "anchorY"), JsonFields.requireInt(o, "anchorZ"),
                JsonFields.string(o, "rotation", "ROTATION_0"),
                JsonFields.bool(o, "fitHeightmap", false),
                JsonFields.integer(o, "worldSeed", 0),
                JsonFields.integer(o, "specificSeed", 0),
                JsonFields.integer(o, "structureGroupId", 0),
                readBounds(o),
                done);
    }

    @Nonnull
    public static JsonObject latentToJson(@Nonnull LatentRecord l) {
        JsonObject o = new JsonObject();
        o.addProperty("worldName", l.worldName());
        o.addProperty("prefabPath", l.prefabPath());
        o.addProperty("claimName", l.claimName());
        o.addProperty("anchorX", l.anchorX());
        o.addProperty("anchorY", l.anchorY());
        o.addProperty("anchorZ", l.anchorZ());
        o.addProperty("rotation", l.rotation());
        o.addProperty("fitHeightmap", l.fitHeightmap());
        o.addProperty("worldSeed", l.worldSeed());
        o.addProperty("specificSeed", l.specificSeed());
        writeBounds(o, l.bounds());
        return o;
    }

    @Nullable
    public static LatentRecord latentFromJson(@Nonnull JsonObject o, @Nonnull String fallbackWorld) {
        String claimName = JsonFields.string(o, "claimName", "");
        if (claimName.isBlank()) {
            // A latent record without a claim name is skipped.
            return null;
        }
        // prefabPath may be blank here, unlike the claim name, while the bounds are required
        // through readBounds.
        return new LatentRecord(
                JsonFields.string(o, "worldName", fallbackWorld),
                JsonFields.string(o, "prefabPath", ""),
                claimName,
                JsonFields.requireInt(o, "anchorX"), JsonFields.requireInt(o, "anchorY"), JsonFields.requireInt(o, "anchorZ"),
                JsonFields.string(o, "rotation", "ROTATION_0"),
                JsonFields.bool(o, "fitHeightmap", false),
                JsonFields.integer(o, "worldSeed", 0),
                JsonFields.integer(o, "specificSeed", 0),
                readBounds(o));
    }
}
