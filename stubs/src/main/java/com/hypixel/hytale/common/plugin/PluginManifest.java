/*
 * Stand-in for the Hytale server's plugin manifest: the fields of a manifest.json (Group, Name,
 * Version, Main, IncludesAssetPack) that this host reads. A pack without Main is an asset pack only.
 */
package com.hypixel.hytale.common.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A plugin's or asset pack's manifest. */
public final class PluginManifest {

    private final String group;
    private final String name;
    private final String version;
    @Nullable
    private final String main;
    private final boolean includesAssetPack;

    public PluginManifest(@Nonnull String group, @Nonnull String name, @Nonnull String version,
                          @Nullable String main, boolean includesAssetPack) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.main = main;
        this.includesAssetPack = includesAssetPack;
    }

    /** Host side: reads a manifest.json file. */
    @Nonnull
    public static PluginManifest read(@Nonnull Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            String name = text(o, "Name");
            if (name == null) {
                throw new IOException(file + ": manifest has no Name");
            }
            String group = text(o, "Group");
            String version = text(o, "Version");
            JsonElement assets = o.get("IncludesAssetPack");
            return new PluginManifest(group == null ? "" : group, name, version == null ? "0.0.0" : version,
                    text(o, "Main"), assets != null && assets.isJsonPrimitive() && assets.getAsBoolean());
        } catch (RuntimeException e) {
            throw new IOException(file + ": bad manifest: " + e.getMessage(), e);
        }
    }

    @Nullable
    private static String text(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    @Nonnull
    public String getGroup() {
        return group;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    /** The version (its toString() is the manifest's text, e.g. "1.2.0"). */
    @Nonnull
    public String getVersion() {
        return version;
    }

    /** The plugin's main class, or null for an asset pack. */
    @Nullable
    public String getMain() {
        return main;
    }

    public boolean includesAssetPack() {
        return includesAssetPack;
    }

    /** The identifier Group:Name. */
    @Nonnull
    public PluginIdentifier getIdentifier() {
        return new PluginIdentifier(group, name);
    }
}
