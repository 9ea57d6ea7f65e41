/*
 * Test helper: runs the stand-in Hytale server inside the test JVM the way its start does, with the
 * plugin loaded from its built folder (target/classes holds manifest.json, the classes and the asset
 * pack) and any extra pack folders, and records what the server prints so tests can wait for it.
 * bootAsMod runs the server in a class loader of its own, as its jar starts, so the plugin is loaded
 * like any mod and sees the other loaded mods' classes (it is then seen only through the output).
 */
package com.jalrator.structurev2;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** One booted stand-in server; close() stops it and restores standard output. */
public final class StandInServer implements AutoCloseable {

    private static final Path PLUGIN = Path.of("target", "classes");

    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private final PrintStream original = System.out;
    private final Object server;
    private final Path dir;

    private StandInServer(@Nonnull Path plugin, @Nonnull Path dir, @Nonnull List<Path> packs, @Nonnull ClassLoader host)
            throws Exception {
        this.dir = dir;
        OutputStream tee = new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (captured) {
                    captured.write(b);
                }
                original.write(b);
            }
        };
        System.setOut(new PrintStream(tee, true, StandardCharsets.UTF_8));
        List<Path> mods = new ArrayList<>();
        mods.add(plugin);
        mods.addAll(packs);
        try {
            server = call(host.loadClass(HytaleServer.class.getName()), "boot", mods, dir);
        } catch (Exception e) {
            System.setOut(original);
            throw e;
        }
    }

    /** Boots the server in {@code dir} with the plugin and the given extra pack folders. */
    @Nonnull
    public static StandInServer boot(@Nonnull Path dir, @Nonnull Path... packs) throws Exception {
        return new StandInServer(PLUGIN, dir, List.of(packs), HytaleServer.class.getClassLoader());
    }

    /** Boots like boot, the server's classes in a loader of their own (the plugin's classes then come from its folder). */
    @Nonnull
    public static StandInServer bootAsMod(@Nonnull Path dir, @Nonnull Path... packs) throws Exception {
        URL jar = HytaleServer.class.getProtectionDomain().getCodeSource().getLocation();
        return new StandInServer(PLUGIN, dir, List.of(packs), new URLClassLoader(new URL[]{jar}, ClassLoader.getPlatformClassLoader()));
    }

    /** Boots with the plugin loaded from the folder {@code plugin}, given a copy of its manifest (the classes come from the class path). */
    @Nonnull
    public static StandInServer bootFolder(@Nonnull Path plugin, @Nonnull Path dir) throws Exception {
        Files.copy(PLUGIN.resolve("manifest.json"), plugin.resolve("manifest.json"));
        return new StandInServer(plugin, dir, List.of(), HytaleServer.class.getClassLoader());
    }

    /** The plugin's data folder. */
    @Nonnull
    public Path dataDir() {
        return dataDir(dir);
    }

    @Nonnull
    public static Path dataDir(@Nonnull Path serverDir) {
        return serverDir.resolve("mods").resolve("exampleauthor_StructureV2");
    }

    /** Types {@code line} at the console. */
    public void console(@Nonnull String line) {
        call(server, "handleLine", line);
    }

    /** Everything printed since boot. */
    @Nonnull
    public String output() {
        synchronized (captured) {
            return captured.toString(StandardCharsets.UTF_8);
        }
    }

    /** Waits up to 10 s until the output holds {@code text}; returns the output. */
    @Nonnull
    public String await(@Nonnull String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!output().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return output();
    }

    @Override
    public void close() {
        try {
            call(server, "shutdown");
        } finally {
            System.setOut(original);
        }
    }

    /** Calls the public method {@code name} of {@code target} (a class for a static one), passing on what it throws. */
    private static Object call(@Nonnull Object target, @Nonnull String name, @Nonnull Object... args) {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        try {
            for (var m : type.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(target instanceof Class<?> ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
