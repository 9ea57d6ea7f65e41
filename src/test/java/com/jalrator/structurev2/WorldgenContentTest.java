/*
 * A worldgen rule places the test pack's hut into new chunks, and each hut's block
 * spawner has rolled its loot chest.
 */
package com.jalrator.structurev2;

import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.StructureV2Api;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldgenContentTest {

    @TempDir
    Path dir;

    @Test
    void worldgenPlacesTheHutWithItsContent() throws Exception {
        // The pack comes from PrefabContentTest.pack; its hut prefab carries the block spawner
        // this test checks.
        try (StandInServer server = StandInServer.boot(dir, PrefabContentTest.pack(dir.resolve("pack"), true))) {
            server.console("join Ann");
            // The supplier queries the registry anew on every get(), so the wait loop sees new
            // records.
            Supplier<List<SpawnRecord>> huts = () -> StructureV2Api.get().orElseThrow().spawns()
                    .find("default", r -> r.entryId().equals("Hut"));
            // Both wait loops share one 20-second deadline.
            long end = System.currentTimeMillis() + 20_000;
            while (huts.get().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // get(0) throws if no hut was recorded before the deadline.
            SpawnRecord hut = huts.get().get(0);
            // The chest is expected one block above the hut's origin, and the sheep at the centre
            // of the block two above (x + 0.5, z + 0.5). Locale.ROOT keeps the decimal point a
            // dot.
            String chest = "block " + hut.x() + " " + (hut.y() + 1) + " " + hut.z() + ": Chest_Small";
            String sheep = String.format(Locale.ROOT, "at %.2f %.2f %.2f", hut.x() + 0.5, hut.y() + 2.0, hut.z() + 0.5);
            while (!(server.output().contains(chest) && server.output().contains(sheep))
                    && System.currentTimeMillis() < end) {
                // The text before ':' is the block query itself, so it is re-sent together with an
                // entity listing until both lines appear, since the spawner may resolve after the
                // record.
                server.console(chest.substring(0, chest.indexOf(':')));
                server.console("entities");
                Thread.sleep(200);
            }
            assertTrue(server.output().contains(chest), chest);
            assertTrue(server.output().contains(sheep), sheep);
        }
    }
}
