/*
 * Stand-in for the Hytale server's ModelComponent: the model an entity shows.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The model an entity shows. */
public final class ModelComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>(ModelComponent.class);

    @Nullable
    private final Model model;

    public ModelComponent(@Nullable Model model) {
        this.model = model;
    }

    @Nonnull
    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Model getModel() {
        return model;
    }

    @Nonnull
    @Override
    public ModelComponent clone() {
        return new ModelComponent(model);
    }
}
