/*
 * Stand-in for the Hytale server's FromPrefab component: a marker on entities that came from a
 * pasted prefab.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Marks an entity placed by a prefab. */
public final class FromPrefab implements Component<EntityStore> {

    private static final ComponentType<EntityStore, FromPrefab> TYPE = new ComponentType<>(FromPrefab.class);

    public FromPrefab() {}

    @Nonnull
    public static ComponentType<EntityStore, FromPrefab> getComponentType() {
        return TYPE;
    }

    @Nonnull
    @Override
    public FromPrefab clone() {
        return new FromPrefab();
    }
}
