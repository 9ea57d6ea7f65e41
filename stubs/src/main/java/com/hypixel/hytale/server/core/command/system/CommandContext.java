/*
 * Stand-in for the Hytale server's CommandContext: what a running command sees, namely the sender
 * and the parsed argument values. Built by the stand-in CommandManager.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The sender and the parsed arguments of one command run. */
public final class CommandContext {

    private final CommandSender sender;
    private final Map<Argument<?>, Object> values;

    CommandContext(@Nonnull CommandSender sender, @Nonnull Map<Argument<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    /** Sends {@code message} to the sender. */
    public void sendMessage(@Nonnull Message message) {
        sender.sendMessage(message);
    }

    /** Whether a player (not the console) typed the command. */
    public boolean isPlayer() {
        return sender instanceof PlayerRef;
    }

    /** Who typed the command. */
    @Nonnull
    public CommandSender sender() {
        return sender;
    }

    /** The sending player's entity, or null for the console or a player not in a world. */
    @Nullable
    public Ref<EntityStore> senderAsPlayerRef() {
        return sender instanceof PlayerRef p ? p.getReference() : null;
    }

    /** The value given for {@code arg}; null for an optional argument that was left out. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(@Nonnull Argument<T> arg) {
        return (T) values.get(arg);
    }
}
