/*
 * Stand-in for the Hytale server's JavaPlugin: a plugin loaded from a jar (or, here, also a
 * folder), which it knows as getFile().
 */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/** A plugin loaded from a jar or folder. */
public abstract class JavaPlugin extends PluginBase {

    private final Path file;

    protected JavaPlugin(@Nonnull JavaPluginInit init) {
        super(init);
        this.file = init.getFile();
    }

    /** The jar or folder the plugin was loaded from. */
    @Nonnull
    public Path getFile() {
        return file;
    }
}
