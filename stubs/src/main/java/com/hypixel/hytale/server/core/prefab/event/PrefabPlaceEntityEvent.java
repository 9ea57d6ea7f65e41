/*
 * Stand-in for the Hytale server's PrefabPlaceEntityEvent: raised on the entity store for each
 * entity a prefab is about to add; a listener may cancel it to keep that entity out of the world.
 */
package com.hypixel.hytale.server.core.prefab.event;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** An entity about to be placed from a prefab. */
public class PrefabPlaceEntityEvent {

    private final int prefabId;
    private final Holder<EntityStore> holder;
    private boolean cancelled;

    /**
     * @param prefabId the id of the prefab placement (0 when none)
     * @param holder   the entity about to be added
     */
    public PrefabPlaceEntityEvent(int prefabId, @Nonnull Holder<EntityStore> holder) {
        this.prefabId = prefabId;
        this.holder = holder;
    }

    public int getPrefabId() {
        return prefabId;
    }

    @Nonnull
    public Holder<EntityStore> getHolder() {
        return holder;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
