/*
 * Host-side part of the stand-in (the plugin reaches it as PluginBase.getCommandRegistry()):
 * hands a plugin's commands to the host's CommandManager.
 */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import javax.annotation.Nonnull;

/** A plugin's commands. */
public final class CommandRegistry {

    /** Makes {@code command} available at the console and in chat. */
    public void registerCommand(@Nonnull AbstractCommand command) {
        CommandManager.get().register(command);
    }
}
