/*
 * Stand-in for the Hytale server's CommandSender: whoever typed a command, the console or a
 * player (PlayerRef implements it here).
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

import javax.annotation.Nonnull;

/** Whoever typed a command: the console or a player. */
public interface CommandSender {

    /** The sender's id (all zeros for the console). */
    @Nonnull
    UUID getUuid();

    /** Sends {@code message} to the sender. */
    void sendMessage(@Nonnull Message message);

    /** Whether the sender holds permission {@code node}. */
    boolean hasPermission(@Nonnull String node);
}
