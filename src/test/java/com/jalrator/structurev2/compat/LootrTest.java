/*
 * Lootr: with the Lootr stand-in loaded, a chest with a droplist in a pasted prefab becomes a
 * per-player loot chest, while boss structures and those a provider keeps shared stay plain;
 * without Lootr every chest stays plain. Its own class (and JVM): the plugin looks Lootr up at
 * most every 30 seconds per process.
 */
package com.jalrator.structurev2.compat;

import com.jalrator.structurev2.StandInServer;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.api.StructureV2Api;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LootrTest {

    @TempDir
    Path dir;

    @Test
    void pastedChestsBecomeLootChestsUnlessKeptShared() throws Exception {
        Path pack = IntegrationsTest.pack(dir, false, "hut", "ice_boss", "vault");
        try (StandInServer server = StandInServer.boot(dir, pack, IntegrationsTest.mod("Lootr"))) {
            StructureV2Api.get().orElseThrow().registerProvider(new StructureContentProvider() {
                @Override
                public String id() {
                    return "test:Vaults";
                }

                @Override
                public boolean handles(String key) {
                    return false;
                }

                @Override
                public boolean keepsSharedContainers(String prefabKey) {
                    return "vault".equals(prefabKey);
                }
            });
            server.console("join Ann");
            server.console("op Ann");
            spawn(server, "hut", "0 64 0");
            server.console("tp Ann 40 64 0");
            spawn(server, "ice_boss", "40 64 0");
            server.console("tp Ann 80 64 0");
            spawn(server, "vault", "80 64 0");
            String out = block(server, "0 64 0", "Noobanidus_Lootr_LootChest");
            assertTrue(out.contains("block 0 64 0: Noobanidus_Lootr_LootChest"), out);
            assertTrue(out.contains("\"OriginalBlock\": \"Test_Chest\""), out);
            assertTrue(block(server, "40 64 0", "Test_Chest").contains("block 40 64 0: Test_Chest"));
            assertTrue(block(server, "80 64 0", "Test_Chest").contains("block 80 64 0: Test_Chest"));
            assertTrue(!server.output().contains("block 80 64 0: Noobanidus"), "the provider keeps it shared");
        }
        try (StandInServer server = StandInServer.boot(dir.resolve("without"), pack)) {
            server.console("join Ann");
            server.console("op Ann");
            spawn(server, "hut", "0 64 0");
            assertTrue(block(server, "0 64 0", "Test_Chest").contains("block 0 64 0: Test_Chest"));
            assertTrue(!server.output().contains("Lootr"));
        }
    }

    /** Asks for the block at {@code xyz} until it is {@code name} (pastes finish in the background). */
    private static String block(StandInServer server, String xyz, String name) throws InterruptedException {
        for (int i = 0; i < 50 && !server.output().contains("block " + xyz + ": " + name); i++) {
            server.console("block " + xyz);
            Thread.sleep(200);
        }
        return server.output();
    }

    /** Ann types /sv2 spawn NAME until it is pasted (the area around her may still be loading). */
    private static void spawn(StandInServer server, String name, String at) throws InterruptedException {
        for (int i = 0; i < 30 && !server.output().contains("[chat Ann] Pasted " + name + " at " + at); i++) {
            server.console("as Ann sv2 spawn " + name);
            Thread.sleep(200);
        }
    }
}
