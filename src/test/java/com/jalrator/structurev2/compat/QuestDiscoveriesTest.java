/*
 * OpenQuests: a player standing in placed structures counts discoveries (questDiscoveries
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

    /**
     * This fixed UUID is used for the join, for the quest lines awaited in the output and as the
     * key of the saved discoveries.
     */
    private static final String ANN = "00000000-0000-0000-0000-0000000000a1";

    @TempDir
    Path dir;

    @Test
    void standingInFifteenStructuresCompletesEveryTier() throws Exception {
        try (StandInServer server = StandInServer.boot(dir, IntegrationsTest.mod("OpenQuests"))) {
            server.console("join Ann " + ANN);
            SpawnRegistry spawns = StructureV2Api.get().orElseThrow().spawns();
            // Fifteen overlapping structures around Ann at (0.5, 64, 0.5), and one far away.
            for (int i = 0; i < 16; i++) {
                // For i from 0 to 14, x runs from -7 to 7, so every box from x-8 to x+8 contains
                // the player's x 0.5. For i 15, x is 500, so only 15 structures surround the
                // player.
                int x = i < 15 ? i - 7 : 500;
                spawns.claim(SpawnRecord.of("r" + i, "p" + i, "default", x, 64, 0, "", BlockBox.of(x - 8, 60, -2, x + 8, 70, 2)), false);
            }
            // The sleep leaves time for discoveries to be counted before waiting for the top
            // tier's success line.
            Thread.sleep(9_000);
            String out = server.await("quest JzStructureV2_Discover_15 of " + ANN + " is now SUCCESSFUL");
            // Fifteen discoveries reach each of the tiers 1, 5 and 15, so all three quests must
            // succeed.
            for (int tier : new int[]{1, 5, 15}) {
                assertTrue(out.contains("quest JzStructureV2_Discover_" + tier + " of " + ANN + " is now SUCCESSFUL"), out);
            }
        }
        // The file is read after the server has closed, and the array under the player's UUID
        // holds one key per discovered structure.
        var saved = JsonParser.parseString(Files.readString(StandInServer.dataDir(dir).resolve("settings.json")))
                .getAsJsonObject().getAsJsonObject("questDiscoveries").getAsJsonArray(ANN);
        assertEquals(15, saved.size());
        // Keys take the form world|x|y|z, and the structure at x 7 (i 14) must be among the 15.
        assertTrue(saved.toString().contains("default|7|64|0"));
    }
}
