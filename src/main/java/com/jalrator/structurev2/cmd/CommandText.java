/*
 * Builds translation messages and description keys under one shared prefix for the sv2 commands,
 * holds the admin permission node they check, and finds the world of an in-game sender. Commands
 * pass short keys, and t or desc prepends the prefix, so no caller writes the full key.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Shared message/permission helpers for the /sv2 command tree. */
final class CommandText {

    /**
     * Every translation and description key is this prefix, a dot, then the caller's key; t and
     * desc build keys the same way, so messages and descriptions share one namespace.
     */
    static final String L = "structurev2.structurev2";
    static final String PERMISSION = "structurev2.admin";

    private CommandText() {}

    @Nonnull
    static Message t(@Nonnull String key) {
        return Message.translation(L + "." + key);
    }

    @Nonnull
    static String desc(@Nonnull String key) {
        return L + "." + key;
    }

    /** The sender's world, or {@code null} when the sender isn't in-world (console). */
    @Nullable
    static World senderWorld(@Nonnull CommandContext context) {
        if (!context.isPlayer()) return null;
        Ref<EntityStore> ref = context.senderAsPlayerRef();
        // Console senders and a missing or invalid player ref both yield null; callers such as
        // validate then treat the sender as having no world.
        return ref == null || !ref.isValid() ? null : ref.getStore().getExternalData().getWorld();
    }
}
