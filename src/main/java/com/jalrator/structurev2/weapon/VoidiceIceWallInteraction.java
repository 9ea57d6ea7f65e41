/*
 * Gives the ice wall interaction its type id and codec. Its behavior comes only from the handler
 * registered under that id, which DelegatingInteraction looks up on first run.
 */
package com.jalrator.structurev2.weapon;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

/**
 * <b>Voidice Ice Wall</b> - places a temporary ice bulwark in the direction the
 * player is looking.
 */
public final class VoidiceIceWallInteraction extends DelegatingInteraction {

    /**
     * Key for setHandler; changing this string detaches any handler registered under the old one.
     */
    public static final String TYPE_ID = "StructureV2:VoidiceIceWall";

    /**
     * Reuses the SimpleInstantInteraction fields, adds none, and builds instances through the
     * no-arg constructor.
     */
    @Nonnull
    public static final BuilderCodec<VoidiceIceWallInteraction> CODEC =
            BuilderCodec.<VoidiceIceWallInteraction>builder(
                            VoidiceIceWallInteraction.class,
                            VoidiceIceWallInteraction::new,
                            SimpleInstantInteraction.CODEC)
                    .documentation("Voidice Ice Wall - temporary bulwark in look direction.")
                    .build();

    @Override
    @Nonnull
    protected String typeId() {
        return TYPE_ID;
    }
}
