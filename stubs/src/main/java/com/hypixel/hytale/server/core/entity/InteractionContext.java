/*
 * Stand-in for the Hytale server's InteractionContext: what a running interaction sees - the
 * entity that owns it (the player using an item), the command buffer for changes to the entity
 * store, and its state, which the interaction sets to Finished when done.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The context of one running interaction. */
public class InteractionContext {

    /** The interaction's state; {@link #state} starts NotFinished. */
    public static final class State {
        @Nonnull
        public InteractionState state = InteractionState.NotFinished;
    }

    @Nullable
    private final Ref<EntityStore> owningEntity;
    @Nullable
    private final CommandBuffer<EntityStore> commandBuffer;
    private final State state = new State();

    /** Host side: a context for an interaction run by {@code owningEntity}. */
    public InteractionContext(@Nullable Ref<EntityStore> owningEntity, @Nullable CommandBuffer<EntityStore> commandBuffer) {
        this.owningEntity = owningEntity;
        this.commandBuffer = commandBuffer;
    }

    /** The entity running the interaction. */
    @Nullable
    public Ref<EntityStore> getOwningEntity() {
        return owningEntity;
    }

    /** The command buffer for entity store changes. */
    @Nullable
    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    /** The interaction's state. */
    @Nonnull
    public State getState() {
        return state;
    }
}
