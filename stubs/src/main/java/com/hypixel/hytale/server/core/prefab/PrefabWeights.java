/*
 * Stand-in for the Hytale server's PrefabWeights: the named weights a prefab spawner or a child
 * prefab reference gives its candidate prefabs. Here it is an ordered map of prefab key to weight,
 * read from a BSON document {"key": weight, ...}.
 */
package com.hypixel.hytale.server.core.prefab;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/** Prefab key to weight, in the order written. */
public class PrefabWeights {

    private final Map<String, Double> weights;

    public PrefabWeights(@Nonnull Map<String, Double> weights) {
        this.weights = Collections.unmodifiableMap(new LinkedHashMap<>(weights));
    }

    /** Reads {"key": number, ...}; non-numeric values are skipped. Null in, null out. */
    @Nullable
    public static PrefabWeights fromBson(@Nullable BsonDocument doc) {
        if (doc == null) {
            return null;
        }
        Map<String, Double> map = new LinkedHashMap<>();
        for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
            if (e.getValue().isNumber()) {
                map.put(e.getKey(), e.getValue().asNumber().doubleValue());
            }
        }
        return new PrefabWeights(map);
    }

    /** Number of weighted keys. */
    public int size() {
        return weights.size();
    }

    /** The weighted keys with their weights, in the order written. */
    @Nonnull
    public Set<Map.Entry<String, Double>> entrySet() {
        return weights.entrySet();
    }

    @Override
    public String toString() {
        return weights.toString();
    }
}
