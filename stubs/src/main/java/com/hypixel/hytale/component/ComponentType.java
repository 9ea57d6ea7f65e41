/*
 * Stand-in for the Hytale server's ComponentType: the key under which a component class is stored
 * on entities and holders. Identity is the instance; it also knows how to make an empty component
 * (for ensureComponent / ensureAndGetComponent).
 */
package com.hypixel.hytale.component;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The type of component {@code T} on entities of store type {@code ECS_TYPE}. */
public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> {

    private final String name;
    private final Class<? super T> typeClass;
    @Nullable
    private final Supplier<T> factory;

    /** A type named after {@code typeClass}; empty components are made with its no-argument constructor. */
    public ComponentType(@Nonnull Class<? super T> typeClass) {
        this(typeClass.getSimpleName(), typeClass, null);
    }

    /** A type with a name and a factory for empty components. */
    public ComponentType(@Nonnull String name, @Nonnull Class<? super T> typeClass, @Nullable Supplier<T> factory) {
        this.name = name;
        this.typeClass = typeClass;
        this.factory = factory;
    }

    /** Host side: the name of this type. */
    @Nonnull
    public String getName() {
        return name;
    }

    /** Host side: the component class. */
    @Nonnull
    public Class<? super T> getTypeClass() {
        return typeClass;
    }

    /** Host side: a new empty component of this type. */
    @Nonnull
    @SuppressWarnings("unchecked")
    public T newInstance() {
        if (factory != null) {
            return factory.get();
        }
        try {
            return (T) typeClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an empty " + name + " component", e);
        }
    }

    @Override
    public String toString() {
        return "ComponentType[" + name + "]";
    }
}
