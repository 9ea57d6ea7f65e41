/*
 * Host-side part of the stand-in (the plugin reaches it as PluginBase.getCommandRegistry()):
 * hands a plugin's commands to the host's CommandManager and takes them back when the plugin
 * shuts down.
 */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** A plugin's commands. */
public final class CommandRegistry {

    private final List<AbstractCommand> commands = new ArrayList<>();

    /** Makes {@code command} available at the console and in chat. */
    public void registerCommand(@Nonnull AbstractCommand command) {
        commands.add(command);
        CommandManager.get().register(command);
    }

    /** Host side: removes every command of this registry. */
    public void shutdown() {
        for (AbstractCommand command : commands) {
            CommandManager.get().unregister(command);
        }
        commands.clear();
    }
}
