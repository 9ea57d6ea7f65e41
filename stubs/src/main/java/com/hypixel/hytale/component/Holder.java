/*
 * Stand-in for the Hytale server's Holder: a detached bag of components (an entity that is not in
 * a Store, e.g. an entity or block entity read from a prefab). Store.addEntity turns one into an
 * entity.
 */
package com.hypixel.hytale.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Components of one entity that is not (yet) in a store. */
public class Holder<ECS_TYPE> {

    private final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();

    /** An empty holder. */
    public Holder() {
    }

    /** The component of {@code type}, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T extends Component<ECS_TYPE>> T getComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        return (T) components.get(type);
    }

    /** Sets the component of {@code type}, replacing any earlier one. */
    public synchronized <T extends Component<ECS_TYPE>> void putComponent(@Nonnull ComponentType<ECS_TYPE, T> type,
                                                                         @Nonnull T component) {
        components.put(type, component);
    }

    /** Adds the component of {@code type} (here the same as {@link #putComponent}). */
    public synchronized <T extends Component<ECS_TYPE>> void addComponent(@Nonnull ComponentType<ECS_TYPE, T> type,
                                                                         @Nonnull T component) {
        components.put(type, component);
    }

    /** Removes the component of {@code type} if present. */
    public synchronized <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        components.remove(type);
    }

    /** Adds an empty component of {@code type} unless one is present. */
    public synchronized <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        ensureAndGetComponent(type);
    }

    /** The component of {@code type}, added empty first when absent. */
    @Nonnull
    @SuppressWarnings("unchecked")
    public synchronized <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        return (T) components.computeIfAbsent(type, t -> t.newInstance());
    }

    /** Host side: a snapshot of the components by type, in insertion order. */
    @Nonnull
    public synchronized Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> getComponents() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(components));
    }

    /** A copy whose components are copies (components that cannot be copied are shared). */
    @Nonnull
    @Override
    public synchronized Holder<ECS_TYPE> clone() {
        Holder<ECS_TYPE> copy = new Holder<>();
        for (Map.Entry<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> e : components.entrySet()) {
            Component<ECS_TYPE> c = e.getValue().clone();
            copy.components.put(e.getKey(), c != null ? c : e.getValue());
        }
        return copy;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("Holder[");
        for (ComponentType<ECS_TYPE, ?> type : components.keySet()) {
            if (sb.length() > 7) sb.append(", ");
            sb.append(type.getName());
        }
        return sb.append(']').toString();
    }
}
