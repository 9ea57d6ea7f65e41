/*
 * Stand-in for the Hytale server's SimpleInstantInteraction: an interaction that does its work
 * in firstRun the first time it runs. CODEC is the parent codec of such interaction types.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

import javax.annotation.Nonnull;

/** An interaction that acts once, in {@link #firstRun}. */
public abstract class SimpleInstantInteraction extends Interaction {

    /** Parent codec of instant interactions (no fields of its own). */
    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.builder(SimpleInstantInteraction.class, null).build();

    /** Does the interaction's work; should set the context state to Finished. */
    protected abstract void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                     @Nonnull CooldownHandler cooldownHandler);

    /** Which side the interaction waits on for data. */
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.None;
    }

    /** Whether clients must be kept in sync with it. */
    public boolean needsRemoteSync() {
        return true;
    }

    /** Runs {@link #firstRun} and marks the interaction finished. */
    @Override
    public void run(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                    @Nonnull CooldownHandler cooldownHandler) {
        firstRun(type, context, cooldownHandler);
        context.getState().state = InteractionState.Finished;
    }
}
