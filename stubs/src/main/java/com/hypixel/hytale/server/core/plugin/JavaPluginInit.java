/*
 * Stand-in for the Hytale server's JavaPluginInit: what the host hands a plugin's constructor:
 * its manifest, its data directory and the jar or folder it was loaded from.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/** Construction data of a plugin. */
public final class JavaPluginInit {

    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final Path file;

    public JavaPluginInit(@Nonnull PluginManifest manifest, @Nonnull Path dataDirectory, @Nonnull Path file) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
        this.file = file;
    }

    @Nonnull
    public PluginManifest getManifest() {
        return manifest;
    }

    @Nonnull
    public Path getDataDirectory() {
        return dataDirectory;
    }

    @Nonnull
    public Path getFile() {
        return file;
    }
}
