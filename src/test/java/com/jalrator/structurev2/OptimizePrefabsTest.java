/*
 * J18: optimizeprefabs run from the console on the prefabs of the folder the plugin was loaded from.
 */
package com.jalrator.structurev2;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptimizePrefabsTest {

    @TempDir
    Path dir;

    @Test
    void consoleRunWritesVerifiedCopiesAndRefusesASecondRun() throws Exception {
        Path plugin = dir.resolve("plugin");
        Path srv = dir.resolve("srv");
        StringBuilder blocks = new StringBuilder();
        for (int i = 0; i < 4000; i++) {
            blocks.append(i == 0 ? "" : ",").append("{\"x\": ").append(i % 40).append(", \"y\": ").append(i / 1600)
                    .append(", \"z\": ").append(i / 40 % 40).append(", \"name\": \"Rock_Stone\", \"rotation\": 0}");
        }
        Files.writeString(Files.createDirectories(plugin.resolve("Server/Prefabs/Test")).resolve("Hut.prefab.json"),
                "{\"blocks\": [" + blocks + "]}");
        Files.writeString(Files.createDirectories(StandInServer.dataDir(srv).resolve("prefabs-original/Server/Prefabs/Test"))
                .resolve("Hut.prefab.json"), "{\"blocks\": [{\"x\": 0, \"y\": 0, \"z\": 0, \"name\": \"Soil_Dirt\"}]}");
        try (StandInServer server = StandInServer.bootFolder(plugin, srv)) {
            server.console("sv2 optimizeprefabs");
            server.console("sv2 optimizeprefabs");
            String out = server.await("[console] [SV2] 1 prefab(s):");
            assertTrue(out.contains("[console] [SV2] optimizeprefabs is already running."));
            assertTrue(out.contains("[SV2] DIFF Server/Prefabs/Test/Hut.prefab.json differs from original - restore it from prefabs-original"));
            assertTrue(out.contains("optimizeprefabs OK Server/Prefabs/Test/Hut.prefab.json") && out.contains("defaults -4000) 4000 blocks"));
            assertTrue(out.contains(", 0 failed. Output: "));
        }
        String copy = Files.readString(StandInServer.dataDir(srv).resolve("optimized-prefabs/Server/Prefabs/Test/Hut.prefab.json"));
        assertFalse(copy.contains("rotation"));
    }
}
