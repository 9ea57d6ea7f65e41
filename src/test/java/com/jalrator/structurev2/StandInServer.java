/*
 * Test helper: runs the stand-in Hytale server inside the test JVM the way its start does, with the
 * plugin loaded from its built folder (target/classes holds manifest.json, the classes and the asset
 * pack) and any extra pack folders, and records what the server prints so tests can wait for it.
 */
package com.jalrator.structurev2;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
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
    private final HytaleServer server;
    private final Path dir;

    private StandInServer(@Nonnull Path plugin, @Nonnull Path dir, @Nonnull List<Path> packs) throws Exception {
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
            server = HytaleServer.boot(mods, dir);
        } catch (Exception e) {
            System.setOut(original);
            throw e;
        }
    }

    /** Boots the server in {@code dir} with the plugin and the given extra pack folders. */
    @Nonnull
    public static StandInServer boot(@Nonnull Path dir, @Nonnull Path... packs) throws Exception {
        return new StandInServer(PLUGIN, dir, List.of(packs));
    }

    /** Boots with the plugin loaded from the folder {@code plugin}, given a copy of its manifest (the classes come from the class path). */
    @Nonnull
    public static StandInServer bootFolder(@Nonnull Path plugin, @Nonnull Path dir) throws Exception {
        Files.copy(PLUGIN.resolve("manifest.json"), plugin.resolve("manifest.json"));
        return new StandInServer(plugin, dir, List.of());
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
        server.handleLine(line);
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
            server.shutdown();
        } finally {
            System.setOut(original);
        }
    }
}
