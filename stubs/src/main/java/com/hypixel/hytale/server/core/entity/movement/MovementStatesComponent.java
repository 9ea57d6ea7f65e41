/*
 * Stand-in for the Hytale server's MovementStatesComponent: how an entity is moving. Here only
 * the crouching flag, which the console verb "crouch NAME on|off" sets.
 */
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** An entity's movement states. */
public final class MovementStatesComponent implements Component<EntityStore> {

    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE =
            new ComponentType<>(MovementStatesComponent.class);

    private final MovementStates movementStates = new MovementStates();

    @Nonnull
    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    /** The current states (mutable). */
    @Nonnull
    public MovementStates getMovementStates() {
        return movementStates;
    }

    @Nonnull
    @Override
    public MovementStatesComponent clone() {
        MovementStatesComponent copy = new MovementStatesComponent();
        copy.movementStates.crouching = movementStates.crouching;
        return copy;
    }

    /** The movement flags. */
    public static final class MovementStates {
        /** Whether the entity crouches. */
        public boolean crouching;
    }
}
