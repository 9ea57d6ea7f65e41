/*
 * Stand-in for the Hytale server's AssetPack: one asset pack: a mods folder with a manifest, or the
 * contents of a plugin jar (its zip root) that includes assets. Its files are under getRoot()
 * (Common/..., Server/...).
 */
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.common.plugin.PluginManifest;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An asset pack. */
public class AssetPack {

    private final String name;
    private final Path root;
    @Nullable
    private final PluginManifest manifest;

    /** Host side: a pack named {@code name} ("Group:Name") with its files under {@code root}. */
    public AssetPack(@Nonnull String name, @Nonnull Path root, @Nullable PluginManifest manifest) {
        this.name = name;
        this.root = root;
        this.manifest = manifest;
    }

    /** The pack's name, "Group:Name". */
    @Nonnull
    public String getName() {
        return name;
    }

    /** The folder (or zip root) holding the pack's files. */
    @Nonnull
    public Path getRoot() {
        return root;
    }

    /** The pack's manifest. */
    @Nullable
    public PluginManifest getManifest() {
        return manifest;
    }

    @Override
    public String toString() {
        return "AssetPack[" + name + " at " + root.toUri() + "]";
    }
}
