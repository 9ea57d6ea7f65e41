/*
 * The owner's tools: dev mode, exportskin and optimizeprefabs, run by the owner
 * (a client joined with DevMode.OWNER_UUID), from the console, and refused to other players.
 */
package com.jalrator.structurev2;

import com.jalrator.structurev2.api.StructureV2Api;
import com.jalrator.structurev2.debug.DevMode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test boots a server without a pack, joins the owner and an op, and checks that only the
 * owner or the console gets each tool.
 */
class OwnerToolsTest {

    @TempDir
    Path dir;

    /** Boots the server and joins the owner Dev and the op Bob. */
    private StandInServer bootWithPlayers() throws Exception {
        StandInServer server = StandInServer.boot(dir);
        // Dev joins with the owner UUID; Bob joins without one, so he is an op but not the owner.
        server.console("join Dev " + DevMode.OWNER_UUID);
        server.console("op Dev");
        server.console("join Bob");
        server.console("op Bob");
        return server;
    }

    @Test
    void devModeMirrorsLogLinesToTheOwnerOnly() throws Exception {
        try (StandInServer server = bootWithPlayers()) {
            // Bob is an op but not the owner, so dev mode is refused.
            server.console("as Bob sv2devmode");
            server.await("[chat Bob] Developer mode is only for the plugin owner.");
            server.console("as Dev sv2 devmode");
            server.await("[chat Dev] [SV2 DEV] ON");
            // A line logged through the API while dev mode is on must reach Dev's chat as well.
            StructureV2Api.get().orElseThrow().devLog("hello from a companion");
            server.console("sv2 reload");
            String out = server.await("[chat Dev] [SV2 DEV] INFO [StructureV2] Reloaded 0 structure rule(s)");
            assertTrue(out.contains("[chat Dev] [SV2 DEV] INFO [StructureV2] Reloaded 0 structure rule(s)"));
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus 1 counts every
            // occurrence; the companion line must appear exactly once.
            assertEquals(1, out.split("\\[chat Dev\\] hello from a companion", -1).length - 1, "mirrored once");
        }
    }

    @Test
    void exportSkinWritesModelsWhereAllowed() throws Exception {
        try (StandInServer server = bootWithPlayers()) {
            Path data = server.dataDir();
            // With no name given, the file goes under avatar_exports with a name starting with the
            // player's name.
            server.console("as Dev sv2 exportskin");
            assertTrue(server.await("[chat Dev] Avatar exported to " + data.resolve("avatar_exports").resolve("Dev_"))
                    .contains("[chat Dev] Avatar exported to " + data.resolve("avatar_exports").resolve("Dev_")));
            // A bare file name is placed in the plugin's data directory.
            server.console("as Dev sv2 exportskin mine.json");
            server.await("[chat Dev] Avatar exported to " + data.resolve("mine.json"));
            server.console("as Bob sv2 exportskin");
            server.await("[chat Bob] [SV2] exportskin is a dev tool");
            // A path outside the data directory is refused, and the later check confirms no file
            // was written there.
            server.console("sv2 exportskin other Bob " + dir.resolve("out.json"));
            server.await("[console] Cannot write to " + dir.resolve("out.json"));
            // The purple jacket is exported with the greyscale texture, and no "Purple" entry is
            // written.
            server.console("skin Bob overtop=Jacket.Purple");
            server.console("sv2 exportskin other Bob bob.json");
            server.await("[console] Avatar exported to " + data.resolve("bob.json"));
            String bob = Files.readString(data.resolve("bob.json"));
            assertTrue(bob.contains("Jacket_Greyscale.png") && !bob.contains("Purple"), "no gradient the set lacks");
            server.console("skin Bob overtop=Robe");
            server.console("sv2 exportskin other Bob");
            // Robe is not a valid overtop, so the export is refused with that reason.
            server.await("[console] The avatar could not be exported because it is invalid: overtop Robe");
            server.console("skin Bob none");
            server.console("sv2 exportskin other Bob");
            assertTrue(server.await("[console] That player is not online or has no avatar to export.")
                    .contains("[console] That player is not online or has no avatar to export."));
            assertTrue(Files.isRegularFile(data.resolve("mine.json")));
            assertFalse(Files.exists(dir.resolve("out.json")));
        }
    }

    @Test
    void optimizePrefabsWritesVerifiedCopiesOnceAtATime() throws Exception {
        Path plugin = dir.resolve("plugin");
        Path srv = dir.resolve("srv");
        StringBuilder blocks = new StringBuilder();
        // i % 40 gives x, i / 40 % 40 gives z and i / 1600 gives y, so the 4000 blocks fill two 40
        // × 40 layers and half of a third, each with rotation 0.
        for (int i = 0; i < 4000; i++) {
            blocks.append(i == 0 ? "" : ",").append("{\"x\": ").append(i % 40).append(", \"y\": ").append(i / 1600)
                    .append(", \"z\": ").append(i / 40 % 40).append(", \"name\": \"Rock_Stone\", \"rotation\": 0}");
        }
        Files.writeString(Files.createDirectories(plugin.resolve("Server/Prefabs/Test")).resolve("Hut.prefab.json"),
                "{\"blocks\": [" + blocks + "]}");
        // A different Hut (one dirt block) in prefabs-original makes the run report a DIFF for
        // this file.
        Files.writeString(Files.createDirectories(StandInServer.dataDir(srv).resolve("prefabs-original/Server/Prefabs/Test"))
                .resolve("Hut.prefab.json"), "{\"blocks\": [{\"x\": 0, \"y\": 0, \"z\": 0, \"name\": \"Soil_Dirt\"}]}");
        try (StandInServer server = StandInServer.bootFolder(plugin, srv)) {
            server.console("sv2 optimizeprefabs");
            // The second call comes while the first is still running and is turned away.
            server.console("sv2 optimizeprefabs");
            String out = server.await("[console] [SV2] 1 prefab(s):");
            assertTrue(out.contains("[console] [SV2] optimizeprefabs is already running."));
            assertTrue(out.contains("[SV2] DIFF Server/Prefabs/Test/Hut.prefab.json differs from original - restore it from prefabs-original"));
            // The minus 4000 matches the 4000 "rotation": 0 fields, and the last check confirms
            // the copy has none.
            assertTrue(out.contains("optimizeprefabs OK Server/Prefabs/Test/Hut.prefab.json") && out.contains("defaults -4000) 4000 blocks"));
            assertTrue(out.contains(", 0 failed. Output: "));
            server.console("join Bob");
            server.console("op Bob");
            server.console("as Bob sv2 optimizeprefabs");
            // Bob is an op but not the owner, so the tool is refused in chat.
            server.await("[chat Bob] [SV2] optimizeprefabs is a dev tool");
        }
        // The optimized copy keeps the prefab's path under optimized-prefabs in the data
        // directory.
        String copy = Files.readString(StandInServer.dataDir(srv).resolve("optimized-prefabs/Server/Prefabs/Test/Hut.prefab.json"));
        assertFalse(copy.contains("rotation"));
    }
}
