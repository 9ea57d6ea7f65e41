/*
 * Stand-in for the Hytale server's FromWorldGen component: marks an entity placed by world
 * generation, with the seed it was placed with.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Marks an entity placed by world generation. */
public final class FromWorldGen implements Component<EntityStore> {

    private static final ComponentType<EntityStore, FromWorldGen> TYPE = new ComponentType<>(FromWorldGen.class);

    private final int seed;

    public FromWorldGen(int seed) {
        this.seed = seed;
    }

    @Nonnull
    public static ComponentType<EntityStore, FromWorldGen> getComponentType() {
        return TYPE;
    }

    @Nonnull
    @Override
    public FromWorldGen clone() {
        return new FromWorldGen(seed);
    }
}
