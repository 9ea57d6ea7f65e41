/*
 * Holds one immutable snapshot of a world's sidecar data: spawn, pending-paste and latent record
 * lists, plus a JSON payload for each provider. The compact constructor normalises every input.
 * Null lists become empty ones, lists are copied into unmodifiable ones, and provider payloads are
 * deep-copied into a read-only map that keeps insertion order. The provider accessor deep-copies
 * again on read, so a caller never shares a JsonObject with the snapshot.
 */
package com.jalrator.structurev2.persist;

import com.google.gson.JsonObject;
import com.jalrator.structurev2.api.SpawnRecord;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Immutable snapshot of the persisted sidecar file contents.
 * <p>
 * The {@code providers} map carries per-provider opaque JSON. The sidecar only
 * round-trips whatever the provider hands back as a {@code JsonObject}; it
 * never interprets the payload.
 *
 * @param spawns               committed-spawn records.
 * @param pending              in-flight pending pastes.
 * @param latent               latent candidate records.
 * @param providers            map of provider id to the provider's JSON payload.
 *                             Insertion order is preserved.
 * @param recoveredFromCorrupt set when an empty instance stands in for an
 *                             unparseable on-disk file.
 * @param fileVersion          sidecar file version; 0 for {@link #EMPTY}, 3 for
 *                             instances built via {@link #of}.
 */
public record WorldSidecarData(
        @Nonnull List<SpawnRecord> spawns,
        @Nonnull List<PendingPasteRecord> pending,
        @Nonnull List<LatentRecord> latent,
        @Nonnull Map<String, JsonObject> providers,
        boolean recoveredFromCorrupt,
        int fileVersion
) {

    /**
     * Version 0 and a false recovery flag mark this as the no-data default, distinct from the
     * version 3 that of stamps.
     */
    public static final WorldSidecarData EMPTY = new WorldSidecarData(
            List.of(), List.of(), List.of(), Map.of(), false, 0);

    public WorldSidecarData {
        // List.copyOf yields an unmodifiable copy, and a null list becomes empty instead of
        // failing.
        spawns = spawns == null ? List.of() : List.copyOf(spawns);
        pending = pending == null ? List.of() : List.copyOf(pending);
        latent = latent == null ? List.of() : List.copyOf(latent);
        // Defensive copy + defensive deep-copy the JSON payloads so callers can
        // neither mutate the map nor retro-edit the JsonObject instances they
        // hold from a prior call.
        Map<String, JsonObject> copy = new LinkedHashMap<>();
        if (providers != null) {
            for (Map.Entry<String, JsonObject> e : providers.entrySet()) {
                // Entries with a null key or a null payload are dropped silently, so the stored
                // map never holds nulls.
                if (e.getKey() == null || e.getValue() == null) continue;
                copy.put(e.getKey(), e.getValue().deepCopy());
            }
        }
        providers = Collections.unmodifiableMap(copy);
    }

    /** Convenience factory for callers that don't track recovery state. */
    @Nonnull
    public static WorldSidecarData of(@Nonnull List<SpawnRecord> spawns,
                                      @Nonnull List<PendingPasteRecord> pending,
                                      @Nonnull List<LatentRecord> latent,
                                      @Nonnull Map<String, JsonObject> providers) {
        // Always stamps version 3 and a false recovery flag; only the canonical constructor can
        // set either one.
        return new WorldSidecarData(spawns, pending, latent, providers, false,
                WorldSidecar.SCHEMA_VERSION);
    }

    /**
     * Returns a copy of the JSON payload for the given provider id, or an empty
     * object if absent, so call sites don't have to null-check the map.
     */
    @Nonnull
    public JsonObject provider(@Nonnull String providerId) {
        JsonObject o = providers.get(providerId);
        // An absent id yields a fresh empty object and a present one a deep copy, so edits by the
        // caller never reach the stored payload.
        return o == null ? new JsonObject() : o.deepCopy();
    }
}
