/*
 * Declares a single-method callback type that can be supplied as a lambda to run code for an
 * interaction.
 */
package com.jalrator.structurev2.api.interaction;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Callback for an interaction, receiving the Hytale interaction context, the command buffer and
 * the entity reference.
 */
@FunctionalInterface
public interface InteractionHandler {

    /**
     * Returns nothing, so any effect must go through the arguments, such as queuing changes on the
     * command buffer.
     */
    void run(@Nonnull InteractionContext context, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref);
}
