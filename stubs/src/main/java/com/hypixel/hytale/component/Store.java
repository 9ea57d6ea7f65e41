/*
 * Stand-in for the Hytale server's Store: the entities of one ECS store (a world's entities, or
 * its chunks and sections) with their components, plus the external data the store belongs to
 * (an EntityStore or ChunkStore). Entities are numbered in the order they are added; invoke()
 * hands an ECS event to the host's event bus.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.server.core.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The entities and components of one store. */
public class Store<ECS_TYPE> {

    private final ECS_TYPE externalData;
    private final AtomicInteger nextIndex = new AtomicInteger();
    private final Map<Integer, Entity<ECS_TYPE>> entities = new ConcurrentSkipListMap<>();

    private record Entity<E>(Ref<E> ref, Map<ComponentType<E, ?>, Component<E>> components) {
    }

    /** A store belonging to {@code externalData} (an EntityStore or ChunkStore). */
    public Store(@Nonnull ECS_TYPE externalData) {
        this.externalData = externalData;
    }

    /** What this store belongs to: an EntityStore or ChunkStore, whose getWorld() gives the world. */
    @Nonnull
    public ECS_TYPE getExternalData() {
        return externalData;
    }

    @Nullable
    private Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> componentsOf(@Nonnull Ref<ECS_TYPE> ref) {
        if (ref.getStore() != this || !ref.isValid()) {
            return null;
        }
        Entity<ECS_TYPE> e = entities.get(ref.getIndex());
        return e == null ? null : e.components();
    }

    @Nonnull
    private Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> requireComponents(@Nonnull Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> map = componentsOf(ref);
        if (map == null) {
            throw new IllegalStateException("Invalid entity reference " + ref);
        }
        return map;
    }

    /** The component of {@code type} on the entity, or null (also for an invalid ref). */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref,
                                                         @Nonnull ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> map = componentsOf(ref);
        return map == null ? null : (T) map.get(type);
    }

    /**
     * Adds (or replaces) the component of {@code type} on the entity. The component is typed loosely
     * (the plugin passes a raw {@code Component} here) and checked against the type's class.
     */
    public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref,
                                                            @Nonnull ComponentType<ECS_TYPE, T> type,
                                                            @Nonnull Component<ECS_TYPE> component) {
        if (!type.getTypeClass().isInstance(component)) {
            throw new ClassCastException(component.getClass().getName() + " is not a " + type.getName());
        }
        requireComponents(ref).put(type, component);
    }

    /** Sets the component of {@code type} on the entity. */
    public <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref,
                                                            @Nonnull ComponentType<ECS_TYPE, T> type,
                                                            @Nonnull T component) {
        requireComponents(ref).put(type, component);
    }

    /** Host side: removes the component of {@code type} from the entity. */
    public <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref,
                                                               @Nonnull ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> map = componentsOf(ref);
        if (map != null) {
            map.remove(type);
        }
    }

    /** The component of {@code type} on the entity, added empty first when absent; null for an invalid ref. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref,
                                                                  @Nonnull ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> map = componentsOf(ref);
        return map == null ? null : (T) map.computeIfAbsent(type, t -> t.newInstance());
    }

    /** Host side: adds one entity made of the holder's components. */
    @Nonnull
    public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason) {
        int index = nextIndex.getAndIncrement();
        Ref<ECS_TYPE> ref = new Ref<>(this, index);
        entities.put(index, new Entity<>(ref, new ConcurrentHashMap<>(holder.getComponents())));
        return ref;
    }

    /** Adds {@code length} holders of {@code holders} from {@code start} as entities; their refs in order. */
    @Nonnull
    @SuppressWarnings("unchecked")
    public Ref<ECS_TYPE>[] addEntities(@Nonnull Holder<ECS_TYPE>[] holders, int start, int length,
                                       @Nonnull AddReason reason) {
        if (start < 0 || length < 0 || start + length > holders.length) {
            throw new IllegalArgumentException("Bad range " + start + "+" + length + " of " + holders.length);
        }
        Ref<ECS_TYPE>[] refs = new Ref[length];
        for (int i = 0; i < length; i++) {
            refs[i] = addEntity(holders[start + i], reason);
        }
        return refs;
    }

    /** Host side: removes the entity; its ref becomes invalid. */
    public void removeEntity(@Nonnull Ref<ECS_TYPE> ref) {
        if (ref.getStore() == this && entities.remove(ref.getIndex()) != null) {
            ref.invalidate();
        }
    }

    /** Host side: a detached copy (a holder sharing the components) of the entity. */
    @Nonnull
    public Holder<ECS_TYPE> copyEntity(@Nonnull Ref<ECS_TYPE> ref) {
        Holder<ECS_TYPE> holder = new Holder<>();
        putAll(holder, requireComponents(ref));
        return holder;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <E> void putAll(Holder<E> holder, Map<ComponentType<E, ?>, Component<E>> map) {
        for (Map.Entry<ComponentType<E, ?>, Component<E>> e : map.entrySet()) {
            holder.putComponent((ComponentType) e.getKey(), (Component) e.getValue());
        }
    }

    /** Host side: the refs of all entities, in the order they were added. */
    @Nonnull
    public List<Ref<ECS_TYPE>> getEntityRefs() {
        List<Ref<ECS_TYPE>> refs = new ArrayList<>();
        for (Entity<ECS_TYPE> e : entities.values()) {
            refs.add(e.ref());
        }
        return refs;
    }

    /** Fires an ECS event (e.g. PrefabPlaceEntityEvent) to its listeners on this thread. */
    public void invoke(@Nonnull Object event) {
        EventBus.dispatch(event);
    }
}
