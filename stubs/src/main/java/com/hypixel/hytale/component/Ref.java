/*
 * Stand-in for the Hytale server's Ref: a handle on one entity of a Store. It stays valid until
 * the entity is removed from its store.
 */
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;

/** A reference to an entity of a {@link Store}. */
public final class Ref<ECS_TYPE> {

    private final Store<ECS_TYPE> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(@Nonnull Store<ECS_TYPE> store, int index) {
        this.store = store;
        this.index = index;
    }

    /** Whether the entity still exists in its store. */
    public boolean isValid() {
        return valid;
    }

    /** The store holding the entity. */
    @Nonnull
    public Store<ECS_TYPE> getStore() {
        return store;
    }

    /** Host side: the entity's number within its store. */
    public int getIndex() {
        return index;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Ref[" + index + (valid ? "" : ", removed") + "]";
    }
}
