/*
 * The plugin starts in the stand-in host, answers a console command and stops cleanly;
 * its settings.json is seeded, migrated or recovered at that start.
 */
package com.jalrator.structurev2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test checks the plugin's start and the state of settings.json it leaves behind.
 */
class PluginStartTest {

    @TempDir
    Path dir;

    /**
     * Reads settings.json as it is on disk in the data directory for dir.
     */
    private JsonObject settings() throws Exception {
        return JsonParser.parseString(Files.readString(StandInServer.dataDir(dir).resolve("settings.json")))
                .getAsJsonObject();
    }

    @Test
    void startsAnswersAndStopsWithDefaultSettings() throws Exception {
        try (StandInServer server = StandInServer.boot(dir)) {
            assertTrue(server.output().contains("[StructureV2] Setup done"));
            assertTrue(server.output().contains("[HStats] stand-in: metrics for mod"));
            server.console("sv2 entries");
            // With no pack, the entries command reports 0 rules.
            assertTrue(server.await("[console] 0 structure rules").contains("[console] 0 structure rules"));
        }
        // Checked after the try block, so the server has already shut down.
        assertNull(StructureV2Plugin.get(), "shutdown clears the instance");
        JsonObject root = settings();
        // A fresh start writes schema version 8 with a structures section.
        assertEquals(8, root.get("schemaVersion").getAsInt());
        assertTrue(root.has("structures"));
    }

    @Test
    void failingMetricsDoNotStopSetup() throws Exception {
        // The property makes metrics setup fail; the finally block clears it so later tests start
        // normally.
        System.setProperty("hstats.fail", "true");
        try (StandInServer server = StandInServer.boot(dir)) {
            assertTrue(server.output().contains("[StructureV2] HStats init failed"));
            assertTrue(server.output().contains("[StructureV2] Setup done"));
        } finally {
            System.clearProperty("hstats.fail");
        }
    }

    @Test
    void olderSettingsAreMigratedAndSaved() throws Exception {
        Path data = StandInServer.dataDir(dir);
        Files.createDirectories(data);
        // A version 7 file with a merchant section and an unknown key.
        Files.writeString(data.resolve("settings.json"),
                "{\"schemaVersion\": 7, \"merchant\": {\"firstDelaySeconds\": 60}, \"keepMe\": 1}");
        try (StandInServer server = StandInServer.boot(dir)) {
            assertTrue(server.output().contains("settings migration 8"));
        }
        JsonObject root = settings();
        assertEquals(8, root.get("schemaVersion").getAsInt());
        // Migration to 8 drops merchant, keeps unknown keys and writes version 8 back.
        assertFalse(root.has("merchant"));
        assertEquals(1, root.get("keepMe").getAsInt(), "unknown keys survive");
    }

    @Test
    void corruptSettingsAreSetAsideAndTheBackupUsed() throws Exception {
        Path data = StandInServer.dataDir(dir);
        Files.createDirectories(data);
        // The main file is broken while the backup is valid.
        Files.writeString(data.resolve("settings.json"), "{ not json");
        Files.writeString(data.resolve("settings.json.bak"), "{\"schemaVersion\": 8, \"fromBackup\": true}");
        try (StandInServer server = StandInServer.boot(dir)) {
            assertTrue(server.output().contains("settings.json is unreadable"));
        }
        try (var files = Files.list(data)) {
            // The unreadable file is kept under a name starting with settings.json.corrupt-.
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("settings.json.corrupt-")));
        }
        // The backup's contents became the live settings.
        assertTrue(settings().get("fromBackup").getAsBoolean());
    }
}
