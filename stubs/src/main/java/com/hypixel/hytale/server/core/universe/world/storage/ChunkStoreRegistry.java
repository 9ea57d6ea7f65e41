/*
 * Host-side part of the stand-in (the plugin only sees it as ChunkStore.REGISTRY): the component
 * registry of chunk stores. It makes the ComponentType of each chunk component class, and turns
 * block component holders to and from documents: {"<Key>": {component fields}, ...}. Only the
 * container component is decoded into a typed component (ItemContainerBlock under
 * "ItemContainer"); any other key is kept as a raw document in the holder's UnknownComponents.
 * Prefab and block spawner payloads therefore arrive as unknown components (e.g. "PrefabSpawner",
 * "blockspawner") until the plugin decodes them with their CODEC. serialize writes the container
 * and the unknown components (typed spawner components are not written).
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.data.unknown.UnknownComponents;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/** Component types and block component (de)serialization of chunk stores. */
public final class ChunkStoreRegistry {
    /** How one serializable component type is written and read. */
    private record Serial<T extends Component<ChunkStore>>(String key, ComponentType<ChunkStore, T> type,
                                                            Function<T, BsonDocument> encode,
                                                            Function<BsonDocument, T> decode) {
    }

    private final Map<String, Serial<?>> byKey = new ConcurrentHashMap<>();
    private final Map<ComponentType<ChunkStore, ?>, Serial<?>> byType = new ConcurrentHashMap<>();
    private volatile ComponentType<ChunkStore, UnknownComponents<ChunkStore>> unknownType;
    private volatile ComponentType<ChunkStore, NonTicking> nonTickingType;

    ChunkStoreRegistry() {
    }

    /** Marks a chunk section that does not tick (never added by this stand-in). */
    public static final class NonTicking implements Component<ChunkStore> {
        public NonTicking clone() {
            return new NonTicking();
        }
    }

    /** Host side: makes the component type of a chunk component class. */
    @Nonnull
    public <T extends Component<ChunkStore>> ComponentType<ChunkStore, T> register(
            @Nonnull String key, @Nonnull Class<T> type, @Nonnull Supplier<T> factory) {
        return new ComponentType<>(key, type, factory);
    }

    /** Host side: makes the component type of a component that block component documents may hold. */
    @Nonnull
    public <T extends Component<ChunkStore>> ComponentType<ChunkStore, T> registerSerializable(
            @Nonnull String key, @Nonnull Class<T> type, @Nonnull Supplier<T> factory,
            @Nonnull Function<T, BsonDocument> encode, @Nonnull Function<BsonDocument, T> decode) {
        ComponentType<ChunkStore, T> ct = register(key, type, factory);
        Serial<T> s = new Serial<>(key, ct, encode, decode);
        byKey.put(key, s);
        byType.put(ct, s);
        return ct;
    }

    /** The type of the raw, not decoded components of a holder. */
    @Nonnull
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ComponentType<ChunkStore, UnknownComponents<ChunkStore>> getUnknownComponentType() {
        if (unknownType == null) {
            synchronized (this) {
                if (unknownType == null) {
                    unknownType = (ComponentType) register("UnknownComponents", (Class) UnknownComponents.class,
                            UnknownComponents::new);
                }
            }
        }
        return unknownType;
    }

    /** The type of the marker of sections that do not tick. */
    @Nonnull
    public ComponentType<ChunkStore, NonTicking> getNonTickingComponentType() {
        if (nonTickingType == null) {
            synchronized (this) {
                if (nonTickingType == null) {
                    nonTickingType = register("NonTicking", NonTicking.class, NonTicking::new);
                }
            }
        }
        return nonTickingType;
    }

    private void ensureKnown() {
        ItemContainerBlock.getComponentType();
    }

    /** The holder's serializable and unknown components as one document. */
    @Nonnull
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BsonDocument serialize(@Nonnull Holder<ChunkStore> holder) {
        ensureKnown();
        BsonDocument doc = new BsonDocument();
        for (Serial s : byKey.values().stream().sorted((a, b) -> a.key().compareTo(b.key())).toList()) {
            Component<ChunkStore> c = holder.getComponent(s.type());
            if (c != null) {
                doc.put(s.key(), (BsonDocument) s.encode().apply(c));
            }
        }
        UnknownComponents<ChunkStore> unknown = holder.getComponent(getUnknownComponentType());
        if (unknown != null) {
            for (Map.Entry<String, BsonDocument> e : unknown.getRawComponents().entrySet()) {
                doc.put(e.getKey(), e.getValue().clone());
            }
        }
        return doc;
    }

    /** Host side: a new holder with the components of a block component document. */
    @Nonnull
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Holder<ChunkStore> deserialize(@Nullable BsonDocument doc) {
        ensureKnown();
        Holder<ChunkStore> holder = new Holder<>();
        if (doc == null) {
            return holder;
        }
        for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
            if (!e.getValue().isDocument()) {
                continue;
            }
            Serial s = byKey.get(e.getKey());
            if (s != null) {
                holder.putComponent(s.type(), (Component<ChunkStore>) s.decode().apply(e.getValue().asDocument()));
            } else {
                holder.ensureAndGetComponent(getUnknownComponentType())
                        .addRawComponent(e.getKey(), e.getValue().asDocument().clone());
            }
        }
        return holder;
    }

    /** Host side: {@link #deserialize} of a JSON object. */
    @Nonnull
    public Holder<ChunkStore> fromJson(@Nonnull JsonObject json) {
        return deserialize(BsonDocument.parse(json.toString()));
    }
}
