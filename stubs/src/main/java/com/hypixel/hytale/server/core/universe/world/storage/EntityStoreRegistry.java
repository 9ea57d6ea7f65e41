/*
 * Host-side part of the stand-in (the plugin only sees it as EntityStore.REGISTRY): turns entity
 * holders into documents {"<Key>": value, ...}, keys in sorted order. A component type registered
 * with an encoder is written by it; raw UnknownComponents entries are written as they are; any
 * other component is written as its toString() text when its class defines one, else {}.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.data.unknown.UnknownComponents;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/** Entity component (de)serialization of entity stores. */
public final class EntityStoreRegistry {

    private final Map<ComponentType<EntityStore, ?>, Function<Component<EntityStore>, BsonValue>> encoders =
            new ConcurrentHashMap<>();
    private final ComponentType<EntityStore, UnknownComponents<EntityStore>> unknownType =
            new ComponentType<>("UnknownComponents", UnknownComponents.class, UnknownComponents::new);

    EntityStoreRegistry() {
    }

    /** Host side: how components of {@code type} are written by {@link #serialize}. */
    @SuppressWarnings("unchecked")
    public <T extends Component<EntityStore>> void registerEncoder(@Nonnull ComponentType<EntityStore, T> type,
                                                                  @Nonnull Function<T, BsonValue> encoder) {
        encoders.put(type, c -> encoder.apply((T) c));
    }

    /** The type of the raw, not decoded components of an entity holder. */
    @Nonnull
    public ComponentType<EntityStore, UnknownComponents<EntityStore>> getUnknownComponentType() {
        return unknownType;
    }

    /** The holder's components as one document. */
    @Nonnull
    public BsonDocument serialize(@Nonnull Holder<EntityStore> holder) {
        Map<String, BsonValue> out = new TreeMap<>();
        for (Map.Entry<ComponentType<EntityStore, ?>, Component<EntityStore>> e : holder.getComponents().entrySet()) {
            Component<EntityStore> c = e.getValue();
            if (c instanceof UnknownComponents<EntityStore> unknown) {
                for (Map.Entry<String, BsonDocument> raw : unknown.getRawComponents().entrySet()) {
                    out.put(raw.getKey(), raw.getValue().clone());
                }
                continue;
            }
            Function<Component<EntityStore>, BsonValue> encoder = encoders.get(e.getKey());
            out.put(e.getKey().getName(), encoder != null ? encoder.apply(c) : fallback(c));
        }
        BsonDocument doc = new BsonDocument();
        out.forEach(doc::put);
        return doc;
    }

    @Nonnull
    private static BsonValue fallback(@Nonnull Component<EntityStore> c) {
        try {
            if (c.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return new BsonString(c.toString());
            }
        } catch (NoSuchMethodException ignored) {
            // every class has toString
        }
        return new BsonDocument();
    }
}
