/*
 * Stand-in for the Hytale server's CommandBuffer: deferred changes to a Store during a system or
 * interaction. Here the changes are applied at once to the underlying store.
 */
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Changes to a store made while it is being processed (applied directly here). */
public class CommandBuffer<ECS_TYPE> {

    private final Store<ECS_TYPE> store;

    /** A buffer over {@code store}. */
    public CommandBuffer(@Nonnull Store<ECS_TYPE> store) {
        this.store = store;
    }

    /** The store the changes go to. */
    @Nonnull
    public Store<ECS_TYPE> getStore() {
        return store;
    }

    /** What the store belongs to. */
    @Nonnull
    public ECS_TYPE getExternalData() {
        return store.getExternalData();
    }

    /** The component of {@code type} on the entity, or null. */
    @Nullable
    public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref,
                                                         @Nonnull ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(ref, type);
    }

    /** Adds the component of {@code type} to the entity. */
    public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref,
                                                            @Nonnull ComponentType<ECS_TYPE, T> type,
                                                            @Nonnull T component) {
        store.addComponent(ref, type, component);
    }
}
