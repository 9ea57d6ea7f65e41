/*
 * Stand-in for the Hytale server's NPCComponent: marks an NPC entity and names its role.
 */
package com.hypixel.hytale.server.npc.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An NPC and its role. */
public final class NPCComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, NPCComponent> TYPE = new ComponentType<>(NPCComponent.class);

    @Nullable
    private final String roleName;

    public NPCComponent(@Nullable String roleName) {
        this.roleName = roleName;
    }

    @Nonnull
    public static ComponentType<EntityStore, NPCComponent> getComponentType() {
        return TYPE;
    }

    /** The NPC's role, e.g. "Sheep". */
    @Nullable
    public String getRoleName() {
        return roleName;
    }

    @Nonnull
    @Override
    public NPCComponent clone() {
        return new NPCComponent(roleName);
    }
}
