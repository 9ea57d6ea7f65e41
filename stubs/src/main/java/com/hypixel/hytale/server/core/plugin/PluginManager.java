/*
 * Stand-in for the Hytale server's PluginManager: the loaded plugins. The host side here also
 * loads them: each mods path is a plugin jar, a plugin or asset-pack folder (with manifest.json),
 * or a folder of those. Every pack (a jar or folder whose manifest has no Main or says
 * IncludesAssetPack) becomes an AssetPack; every manifest with Main is a plugin: its class is
 * loaded through a class loader on the jar or folder (the host's classes first, then the plugin's
 * own, then those of the other loaded plugins, so a mod's classes are seen only when it is loaded),
 * constructed with a JavaPluginInit (data directory DIR/mods/<Group>_<Name>) and later set up and
 * shut down.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The server's plugins. */
public class PluginManager {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** The mods folder (DIR/mods of the running host; "mods" before it boots). */
    public static volatile Path MODS_PATH = Path.of("mods");

    private static volatile PluginManager instance = new PluginManager();

    private final List<PluginBase> plugins = new CopyOnWriteArrayList<>();
    private final List<AssetPack> packs = new ArrayList<>();
    private final List<Closeable> resources = new ArrayList<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    /** The plugin manager of the running host. */
    @Nonnull
    public static PluginManager get() {
        return instance;
    }

    /** The plugin {@code id}, or null when no such plugin is loaded. */
    @Nullable
    public PluginBase getPlugin(@Nonnull PluginIdentifier id) {
        for (PluginBase p : plugins) {
            if (p.getIdentifier().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The loaded plugins in load order (read-only). */
    @Nonnull
    public List<PluginBase> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /**
     * Host side: a new plugin manager (replacing the previous one) that loads the packs and plugins
     * of {@code mods}; plugin data directories go under {@code dir}/mods. Nothing is set up yet.
     */
    @Nonnull
    public static PluginManager load(@Nonnull List<Path> mods, @Nonnull Path dir) throws IOException {
        PluginManager m = new PluginManager();
        MODS_PATH = dir.resolve("mods");
        Files.createDirectories(MODS_PATH);
        for (Path path : mods) {
            m.loadPath(path.toAbsolutePath().normalize(), dir.resolve("mods"));
        }
        instance = m;
        return m;
    }

    /** Host side: the asset packs found while loading, in order. */
    @Nonnull
    public List<AssetPack> getLoadedAssetPacks() {
        return List.copyOf(packs);
    }

    /** Host side: runs every plugin's setup() in load order; a plugin whose setup fails stays disabled. */
    public void setupAll() {
        for (PluginBase p : plugins) {
            try {
                p.hostSetup();
                LOGGER.atInfo().log("Plugin %s set up", p.getIdentifier());
            } catch (RuntimeException | LinkageError e) {
                LOGGER.atSevere().withCause(e).log("Setup of plugin %s failed", p.getIdentifier());
            }
        }
    }

    /** Host side: runs every plugin's shutdown() in reverse load order and closes the jars. */
    public void shutdownAll() {
        List<PluginBase> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (PluginBase p : reversed) {
            p.hostShutdown();
        }
        for (Closeable c : resources) {
            try {
                c.close();
            } catch (IOException | RuntimeException e) {
                LOGGER.atFine().withCause(e).log("Cannot close %s", c);
            }
        }
        resources.clear();
    }

    private void loadPath(@Nonnull Path path, @Nonnull Path modsDir) throws IOException {
        if (Files.isDirectory(path)) {
            if (Files.isRegularFile(path.resolve("manifest.json"))) {
                load(path, path, modsDir);
                return;
            }
            List<Path> children;
            try (Stream<Path> s = Files.list(path)) {
                children = s.sorted().toList();
            }
            for (Path child : children) {
                if (Files.isDirectory(child) ? Files.isRegularFile(child.resolve("manifest.json")) : isJar(child)) {
                    loadPath(child, modsDir);
                }
            }
        } else if (isJar(path)) {
            FileSystem zip = FileSystems.newFileSystem(path);
            resources.add(zip);
            load(path, zip.getPath("/"), modsDir);
        } else {
            throw new IOException("Not a plugin jar, pack folder or folder of those: " + path);
        }
    }

    private static boolean isJar(@Nonnull Path path) {
        String n = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        return Files.isRegularFile(path) && (n.endsWith(".jar") || n.endsWith(".zip"));
    }

    private void load(@Nonnull Path file, @Nonnull Path root, @Nonnull Path modsDir) throws IOException {
        Path manifestFile = root.resolve("manifest.json");
        if (!Files.isRegularFile(manifestFile)) {
            throw new IOException(file + " has no manifest.json");
        }
        PluginManifest manifest = PluginManifest.read(manifestFile);
        String main = manifest.getMain();
        if (main == null || manifest.includesAssetPack()) {
            packs.add(new AssetPack(manifest.getIdentifier().toString(), root, manifest));
            LOGGER.atInfo().log("Asset pack %s from %s", manifest.getIdentifier(), file);
        }
        if (main == null) {
            return;
        }
        if (getPlugin(manifest.getIdentifier()) != null) {
            throw new IOException("Plugin " + manifest.getIdentifier() + " is loaded twice (" + file + ")");
        }
        PluginClassLoader loader = new PluginClassLoader("plugin " + manifest.getIdentifier(), file.toUri().toURL());
        resources.add(loader);
        loaders.add(loader);
        Path dataDir = modsDir.resolve(manifest.getGroup() + "_" + manifest.getName());
        Files.createDirectories(dataDir);
        try {
            Class<? extends PluginBase> type = Class.forName(main, true, loader).asSubclass(PluginBase.class);
            PluginBase plugin = type.getConstructor(JavaPluginInit.class)
                    .newInstance(new JavaPluginInit(manifest, dataDir, file));
            plugins.add(plugin);
            LOGGER.atInfo().log("Plugin %s %s loaded from %s", manifest.getIdentifier(), manifest.getVersion(), file);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new IOException("Cannot load plugin " + manifest.getIdentifier() + " (" + main + ")", e);
        }
    }

    /** A plugin's class loader: the host's classes, then the plugin's own, then the other plugins' own. */
    private final class PluginClassLoader extends URLClassLoader {

        static {
            registerAsParallelCapable();
        }

        PluginClassLoader(@Nonnull String name, @Nonnull URL url) {
            super(name, new URL[]{url}, PluginManager.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwn(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : loaders) {
                    if (other != this) {
                        try {
                            return other.findOwn(name);
                        } catch (ClassNotFoundException ignored) {
                            // not that plugin's either
                        }
                    }
                }
                throw e;
            }
        }

        /** A class of this plugin's own jar or folder (locked only when it has one, so two lookups never wait on each other). */
        @Nonnull
        private Class<?> findOwn(@Nonnull String name) throws ClassNotFoundException {
            if (findResource(name.replace('.', '/') + ".class") == null) {
                throw new ClassNotFoundException(name);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }
}
