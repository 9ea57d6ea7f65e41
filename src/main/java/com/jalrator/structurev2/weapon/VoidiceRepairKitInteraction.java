/*
 * Gives the repair kit interaction its type id and codec. What it repairs depends entirely on the
 * handler registered under that id, which DelegatingInteraction looks up on first run.
 */
package com.jalrator.structurev2.weapon;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

/**
 * <b>Voidice repair kit</b> - restores durability on Voidice sword and staff.
 * Cannot repair other items.
 */
public final class VoidiceRepairKitInteraction extends DelegatingInteraction {

    /**
     * Key for setHandler; changing this string detaches any handler registered under the old one.
     */
    public static final String TYPE_ID = "StructureV2:VoidiceRepairKit";

    /**
     * Reuses the SimpleInstantInteraction fields, adds none, and builds instances through the
     * no-arg constructor.
     */
    @Nonnull
    public static final BuilderCodec<VoidiceRepairKitInteraction> CODEC =
            BuilderCodec.<VoidiceRepairKitInteraction>builder(
                            VoidiceRepairKitInteraction.class,
                            VoidiceRepairKitInteraction::new,
                            SimpleInstantInteraction.CODEC)
                    .documentation("Voidice repair kit - restores Voidice sword/staff only.")
                    .build();

    @Override
    @Nonnull
    protected String typeId() {
        return TYPE_ID;
    }
}
