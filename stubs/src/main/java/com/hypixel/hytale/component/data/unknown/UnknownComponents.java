/*
 * Stand-in for the Hytale server's UnknownComponents: the components of a holder that the host
 * could not decode (no module registered their key), kept as raw BSON documents by key until
 * someone decodes them with their codec.
 */
package com.hypixel.hytale.component.data.unknown;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/** Raw, not yet decoded components by key. */
public class UnknownComponents<ECS_TYPE> implements Component<ECS_TYPE> {

    private final Map<String, BsonDocument> components = new LinkedHashMap<>();

    /** An empty set of unknown components. */
    public UnknownComponents() {
    }

    /** Whether a raw component is stored under {@code key}. */
    public synchronized boolean contains(@Nonnull String key) {
        return components.containsKey(key);
    }

    /**
     * Removes the raw component under {@code key} and decodes it with {@code codec}.
     *
     * @return the decoded component, or null when no component has that key
     */
    @Nullable
    public synchronized Component<ECS_TYPE> removeComponent(@Nonnull String key,
                                                            @Nonnull Codec<? extends Component<ECS_TYPE>> codec) {
        BsonDocument raw = components.remove(key);
        return raw == null ? null : codec.decode(raw.toJson());
    }

    /** Host side: stores a raw component under {@code key}. */
    public synchronized void addRawComponent(@Nonnull String key, @Nonnull BsonDocument document) {
        components.put(key, document);
    }

    /** Host side: the raw components by key (a read-only snapshot). */
    @Nonnull
    public synchronized Map<String, BsonDocument> getRawComponents() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(components));
    }

    @Nonnull
    @Override
    public synchronized UnknownComponents<ECS_TYPE> clone() {
        UnknownComponents<ECS_TYPE> copy = new UnknownComponents<>();
        for (Map.Entry<String, BsonDocument> e : components.entrySet()) {
            copy.components.put(e.getKey(), e.getValue().clone());
        }
        return copy;
    }
}
