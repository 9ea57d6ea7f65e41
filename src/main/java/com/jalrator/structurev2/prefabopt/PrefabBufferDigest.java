/*
 * Computes a SHA-256 fingerprint of a prefab's loaded content, so that two files can be judged
 * equal by what the loader builds from them rather than by their text. The path overload loads the
 * file through the BSON prefab deserializer and passes the resulting access object to the buffer
 * overload. That overload turns the anchor, the bounds for each rotation, and every raw column,
 * block, fluid, entity and child reference into one pipe-joined string record each, then sorts the
 * records and hashes them. Because of the sort, the order in which the buffer visits cells has no
 * effect on the result.
 */
package com.jalrator.structurev2.prefabopt;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.BsonPrefabBufferDeserializer;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.PrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Canonical content digest of a {@link PrefabBuffer}, used to prove the optimizer rewrote a
 * prefab to its <b>exact</b> loaded content: every block cell (position, mask, block id, chance,
 * support, rotation, filler, block holder), every fluid cell (including fluid levels), every
 * raw column envelope, every entity (including its full holder), the child-prefab references, and
 * the anchor / raw bounds.
 *
 * <p>The digest is a SHA-256 over a sorted list of canonicalized records. Records are joined by one
 * newline and compared as bytes, so the whole canonical form is the multiset of record lines.
 */
public final class PrefabBufferDigest {

    /** Digest of a buffer. {@code sha256} is hex; counts are sanity/report numbers. */
    public record Digest(@Nonnull String sha256, int blocks, int fluids, int entities, int columns) {
    }

    private PrefabBufferDigest() {
    }

    /** Digests a prefab file. */
    @Nonnull
    public static Digest of(@Nonnull Path file) throws IOException {
        // Missing or zero-byte files are rejected here as an IOException, so an absent rewrite
        // surfaces as a checked failure that callers already catch, instead of a deserializer
        // error on empty input.
        if (!Files.isRegularFile(file) || Files.size(file) == 0) {
            throw new IOException("Missing or empty prefab file " + file);
        }
        PrefabBuffer buffer = BsonPrefabBufferDeserializer.INSTANCE.deserialize(file, BsonUtil.readDocumentNow(file));
        return of(buffer.newAccess());
    }

    /** Digests an in-memory buffer. */
    @Nonnull
    public static Digest of(@Nonnull IPrefabBuffer buffer) {
        // The initial capacity assumes eight records per column and is never below 16; it is only
        // a sizing hint, and the list grows as needed.
        List<String> records = new ArrayList<>(Math.max(16, buffer.getColumnCount() * 8));
        // An array is used instead of local counters because the lambdas below cannot assign
        // captured locals; slots 0, 1 and 2 become the Digest's blocks, fluids and entities.
        int[] counts = new int[3]; // blocks, fluids, entities

        // Each record kind starts with its own letter tag, so an anchor record ("A|...") can never
        // equal a bounds record ("R|...") or any other kind, even when the numbers match.
        records.add("A|" + buffer.getAnchorX() + "|" + buffer.getAnchorY() + "|" + buffer.getAnchorZ()
                + "|" + buffer.getMinY() + "|" + buffer.getMaxY() + "|" + buffer.getColumnCount());
        // One bounds record is written per rotation, so a difference that shows up under only one
        // rotation still changes the hash.
        for (PrefabRotation r : PrefabRotation.VALUES) {
            records.add("R|" + r + "|" + buffer.getMinX(r) + "|" + buffer.getMaxX(r) + "|"
                    + buffer.getMinZ(r) + "|" + buffer.getMaxZ(r));
        }

        buffer.forEachRaw((x, z, blocks, t) -> {
            // Column envelopes record the rotation-0 minimum and maximum height at the raw x/z,
            // together with the callback's blocks value.
            records.add("C|" + x + "|" + z + "|" + blocks
                    + "|" + buffer.getMinYAt(PrefabRotation.ROTATION_0, x, z)
                    + "|" + buffer.getMaxYAt(PrefabRotation.ROTATION_0, x, z));
            return true;
        }, (x, y, z, mask, blockId, chance, holder, support, rotation, filler, t) -> {
            counts[0]++;
            // Chance is hashed through its exact float bit pattern, so the record does not depend
            // on float-to-text formatting, and two values that print alike but differ in bits
            // still differ.
            records.add("B|" + x + "|" + y + "|" + z + "|" + mask + "|" + blockId
                    + "|" + Float.floatToIntBits(chance) + "|" + support + "|" + rotation
                    + "|" + filler + "|" + blockHolderJson(holder));
        }, (x, y, z, fluidId, level, t) -> {
            counts[1]++;
            records.add("F|" + x + "|" + y + "|" + z + "|" + fluidId + "|" + level);
        }, (x, z, holders, t) -> {
            // A column with no entity list adds no records, so a null list and an empty list
            // produce the same digest.
            if (holders == null) {
                return;
            }
            for (Holder<EntityStore> h : holders) {
                counts[2]++;
                // A null holder still adds a record and still counts, written as the literal text
                // null.
                records.add("E|" + x + "|" + z + "|" + (h == null ? "null" : EntityStore.REGISTRY.serialize(h).toJson()));
            }
        }, null);

        for (PrefabBuffer.ChildPrefab c : buffer.getChildPrefabs()) {
            records.add("P|" + c.getX() + "|" + c.getY() + "|" + c.getZ() + "|" + c.getPath()
                    + "|" + c.isFitHeightmap() + "|" + c.isInheritSeed() + "|" + c.isInheritHeightCondition()
                    + "|" + c.getRotation());
        }

        // Sorting in natural string order makes equal multisets of records yield identical byte
        // streams, whatever order the callbacks ran in.
        Collections.sort(records);
        return new Digest(sha256(records), counts[0], counts[1], counts[2], buffer.getColumnCount());
    }

    @Nonnull
    private static String blockHolderJson(@Nullable Holder<ChunkStore> holder) {
        // The "-" placeholder keeps the number of fields in a block record fixed when the cell has
        // no block holder.
        return holder == null ? "-" : ChunkStore.REGISTRY.serialize(holder).toJson();
    }

    @Nonnull
    private static String sha256(@Nonnull List<String> records) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide SHA-256, so this branch is not expected to
            // run; it is rethrown unchecked so that callers only declare IOException.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        for (String r : records) {
            md.update(r.getBytes(StandardCharsets.UTF_8));
            // A newline follows every record, including the last, so record boundaries are part of
            // the hash: ["ab","c"] and ["a","bc"] hash differently.
            md.update((byte) '\n');
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
