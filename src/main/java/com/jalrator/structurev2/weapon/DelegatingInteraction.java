/*
 * Routes each subclass's instant interaction to an InteractionHandler found by type id in one
 * static map shared by all subclasses. setHandler and clearHandlers change that map, and firstRun
 * reads it when the interaction fires. firstRun checks for a command buffer and a live owning
 * entity, runs the handler, and always marks the interaction finished.
 */
package com.jalrator.structurev2.weapon;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.interaction.InteractionHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for instant interactions that dispatch into the
 * {@link InteractionHandler} registered for their type id.
 */
public abstract class DelegatingInteraction extends SimpleInstantInteraction {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * A concurrent map, so handlers can be registered and looked up from different threads without
     * extra locking.
     */
    private static final Map<String, InteractionHandler> HANDLERS =
            new ConcurrentHashMap<>();

    public static void setHandler(@Nonnull String typeId, @Nullable InteractionHandler handler) {
        // A null handler removes the id, because ConcurrentHashMap rejects null values; a second
        // put for the same id replaces the earlier handler.
        if (handler == null) HANDLERS.remove(typeId);
        else HANDLERS.put(typeId, handler);
    }

    public static void clearHandlers() {
        HANDLERS.clear();
    }

    /**
     * This key must match the id given to setHandler, or the interaction does nothing.
     */
    @Nonnull
    protected abstract String typeId();

    @Nonnull
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    public boolean needsRemoteSync() {
        return false;
    }

    @Override
    protected final void firstRun(@Nonnull InteractionType type,
                                  @Nonnull InteractionContext context,
                                  @Nonnull CooldownHandler cooldownHandler) {
        InteractionHandler handler = HANDLERS.get(typeId());
        CommandBuffer<EntityStore> cb = context.getCommandBuffer();
        Ref<EntityStore> owner = context.getOwningEntity();
        // With no handler or no live owner, the handler is skipped without any log.
        if (handler != null && cb != null && owner != null && owner.isValid()) {
            try {
                handler.run(context, cb, owner);
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught, so a failing handler is logged and does not
                // abort the interaction.
                LOGGER.atWarning().withCause(e).log("[StructureV2] Interaction %s failed", typeId());
            }
        }
        // Reached on every path, including skipped and failed ones, so the interaction ends after
        // one run.
        context.getState().state = InteractionState.Finished;
    }
}
