/*
 * J14 OpenQuests: a player standing in placed structures counts discoveries (questDiscoveries
 * settings section) and the discovery quests complete in the OpenQuests stand-in.
 */
package com.jalrator.structurev2.compat;

import com.google.gson.JsonParser;
import com.jalrator.structurev2.StandInServer;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.SpawnRegistry;
import com.jalrator.structurev2.api.StructureV2Api;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QuestDiscoveriesTest {

    private static final String ANN = "00000000-0000-0000-0000-0000000000a1";

    @TempDir
    Path dir;

    @Test
    void standingInFiveStructuresCompletesTheFirstTwoTiers() throws Exception {
        try (StandInServer server = StandInServer.boot(dir, Path.of("stubs", "mods", "OpenQuests"))) {
            server.console("join Ann " + ANN);
            SpawnRegistry spawns = StructureV2Api.get().orElseThrow().spawns();
            // Five overlapping structures around Ann at (0.5, 64, 0.5), and one far away.
            for (int i = 0; i < 6; i++) {
                int x = i < 5 ? i : 500;
                spawns.claim(SpawnRecord.of("r" + i, "p" + i, "default", x, 64, 0, "", BlockBox.of(x, 60, -2, x + 2, 70, 2)), false);
            }
            Thread.sleep(9_000);
            String out = server.await("quest JzStructureV2_Discover_5 of " + ANN + " is now SUCCESSFUL");
            assertTrue(out.contains("quest JzStructureV2_Discover_5 of " + ANN), out);
            assertTrue(out.contains("quest JzStructureV2_Discover_1 of " + ANN));
            assertTrue(!out.contains("JzStructureV2_Discover_15"));
        }
        var saved = JsonParser.parseString(Files.readString(StandInServer.dataDir(dir).resolve("settings.json")))
                .getAsJsonObject().getAsJsonObject("questDiscoveries").getAsJsonArray(ANN);
        assertEquals(5, saved.size());
        assertTrue(saved.toString().contains("default|4|64|0"));
    }
}
