/*
 * Stand-in for the Hytale server's PluginBase: a plugin's life cycle (the host calls setup(), later
 * shutdown()) and its registries: events, entity-store systems, codecs, commands and tasks. What a
 * plugin registers is removed again at its shutdown.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.registry.CommandRegistry;
import com.hypixel.hytale.server.core.plugin.registry.EventRegistry;
import com.hypixel.hytale.server.core.plugin.registry.SystemRegistry;
import com.hypixel.hytale.server.core.task.TaskRegistry;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/** A plugin. */
public abstract class PluginBase {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final SystemRegistry entityStoreRegistry = new SystemRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final TaskRegistry taskRegistry = new TaskRegistry();
    private volatile boolean enabled;

    protected PluginBase(@Nonnull JavaPluginInit init) {
        this.manifest = init.getManifest();
        this.dataDirectory = init.getDataDirectory();
    }

    /** Called once by the host after construction. */
    protected void setup() {
    }

    /** Called once by the host when it stops. */
    protected void shutdown() {
    }

    /** The plugin's own folder for its files. */
    @Nonnull
    public Path getDataDirectory() {
        return dataDirectory;
    }

    @Nonnull
    public PluginManifest getManifest() {
        return manifest;
    }

    /** Group:Name of this plugin. */
    @Nonnull
    public PluginIdentifier getIdentifier() {
        return manifest.getIdentifier();
    }

    /** Whether the plugin is set up and not shut down. */
    public boolean isEnabled() {
        return enabled;
    }

    @Nonnull
    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    @Nonnull
    public SystemRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    /** The registry of interaction types (the only codec registry the plugin uses). */
    @Nonnull
    public Interaction.TypeRegistry getCodecRegistry(@Nonnull Interaction.TypeRegistry registry) {
        return registry;
    }

    @Nonnull
    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    @Nonnull
    public TaskRegistry getTaskRegistry() {
        return taskRegistry;
    }

    /** Host hook: runs setup(); the plugin is enabled when it returns normally. */
    void hostSetup() {
        setup();
        enabled = true;
    }

    /** Host hook: runs shutdown() and drops what the plugin registered. */
    void hostShutdown() {
        enabled = false;
        try {
            shutdown();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.atSevere().withCause(e).log("Shutdown of %s failed", getIdentifier());
        } finally {
            taskRegistry.shutdown();
            eventRegistry.shutdown();
            entityStoreRegistry.shutdown();
            commandRegistry.shutdown();
        }
    }
}
