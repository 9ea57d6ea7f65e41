/*
 * What a pasted prefab carries. A test pack holds a hut (a block spawner rolling a loot chest, a
 * weighted prefab spawner fitted to the terrain, two NPCs, one in the last column), a vault of 32
 * block spawners, a sky island of NPCs and a bridge whose wildcard child crosses a chunk border;
 * they are pasted by /sv2 spawn, the paste API and a worldgen rule, and read back with the console's
 * block and entities verbs.
 */
package com.jalrator.structurev2;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.api.StructureV2Api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every test shares one server booted once in boot, so each test pastes at its own coordinates (x
 * 100 to 800, or z 900 for the bridge) to keep their blocks and entities apart.
 */
class PrefabContentTest {

    /**
     * Static because the static boot method writes the pack and the server folder into it before
     * any test runs.
     */
    @TempDir
    static Path dir;
    static StandInServer server;
    /**
     * Filled by the provider's spawn callback while test threads stream over it, and never
     * cleared, so it holds roles from every paste since boot.
     */
    static final List<String> spawnedNpcs = new CopyOnWriteArrayList<>();

    /** Writes the test pack (with a worldgen rule for the hut when {@code rule}) and returns it. */
    static Path pack(Path root, boolean rule) throws Exception {
        // The vault's 32 block spawners form an 8 by 4 grid: x is i % 8 and z is i / 8, so i = 31
        // lands at (7, 0, 3), the cell the vault test waits on last.
        StringBuilder vault = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            vault.append(i == 0 ? "" : ",").append(block(i % 8, 0, i / 8, "Block_Spawner",
                    "{\"blockspawner\":{\"BlockSpawnerId\":\"Loot\"}}"));
        }
        // Entries alternate path and content; a null content, as for the Hut rule when rule is
        // false, means the file is not written.
        String[] files = {
            "manifest.json", "{\"Group\":\"test\",\"Name\":\"Content\",\"Version\":\"1.0.0\"}",
            "Server/Item/Block/Blocks/Chest_Small.json", "{\"VariantRotation\":\"NESW\"}",
            "Server/Item/Block/Blocks/Block_Spawner.json", "{}",
            "Server/Item/Block/Blocks/Prefab_Spawner.json", "{}",
            "Server/Item/Block/Blocks/Log_Oak.json", "{\"VariantRotation\":\"NESW\"}",
            "Server/BlockSpawners/Keep.json", "{\"Entries\":[{\"Name\":\"Chest_Small\",\"RotationMode\":\"Inherit\"}]}",
            "Server/Prefabs/T/Post.prefab.json", "{\"blocks\":[{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Log_Oak\",\"rotation\":1}]}",
            "Server/Prefabs/T/Shrine.prefab.json", "{\"blocks\":[" + block(0, 1, 0, "Block_Spawner", "{\"BlockSpawner\":{\"BlockSpawnerId\":\"Keep\"}}") + "]}",
            "Server/BlockSpawners/Loot.json", "{\"Entries\":[{\"Name\":\"Chest_Small\",\"RotationMode\":\"Random\","
                + "\"Components\":{\"ItemContainer\":{\"Capacity\":9,\"Droplist\":\"Drops_Ruin\"}}}]}",
            "Server/Prefabs/T/Kids/KidA.prefab.json", "{\"blocks\":[" + block(0, 0, 0, "Soil_Dirt", null) + "]}",
            "Server/Prefabs/T/Kids/KidB.prefab.json", "{\"blocks\":[" + block(0, 0, 0, "Rock_Stone", null) + "]}",
            "Server/Prefabs/T/Hut.prefab.json", "{\"blocks\":[" + block(-1, 0, -1, "Rock_Stone", null) + ","
                + block(1, 0, 1, "Rock_Stone", null) + ","
                + block(0, 1, 0, "Block_Spawner", "{\"BlockSpawner\":{\"BlockSpawnerId\":\"Loot\"}}") + ","
                + block(0, 3, 0, "Prefab_Spawner", "{\"PrefabSpawner\":{\"PrefabPath\":\"T.Kids.*\","
                    + "\"FitHeightmap\":true,\"PrefabWeights\":{\"KidA\":0,\"KidB\":1}}}")
                + "],\"entities\":[" + npc(0.5, 2, 0.5, "Sheep") + "," + npc(1.5, 1, 1.5, "Guard") + "]}",
            "Server/Prefabs/T/Rails/RailA.prefab.json", "{\"blocks\":[" + rail("Soil_Dirt") + "],\"entities\":[" + npc(0.5, 1, 0.5, "Sheep") + "]}",
            "Server/Prefabs/T/Rails/RailB.prefab.json", "{\"blocks\":[" + rail("Rock_Stone") + "],\"entities\":[" + npc(2.5, 1, 0.5, "Sheep") + "]}",
            "Server/Prefabs/T/Bridge.prefab.json", "{\"blocks\":[" + block(0, 0, 0, "Rock_Stone", null)
                + "],\"childPrefabs\":[{\"x\":1,\"y\":1,\"z\":0,\"path\":\"T.Rails.*\"}]}",
            "Server/Prefabs/T/Vault.prefab.json", "{\"blocks\":[" + vault + "]}",
            "Server/Prefabs/T/Sky_Island.prefab.json", "{\"blocks\":[" + block(0, 0, 0, "Rock_Stone", null) + ","
                + block(4, 0, 2, "Rock_Stone", null) + "],\"entities\":[" + npc(0.5, 1, 0.5, "Cow") + ","
                + npc(1.5, 1, 0.5, "Cow") + "," + npc(2.5, 1, 0.5, "Cow") + "," + npc(3.5, 1, 0.5, "Cow") + ","
                + npc(0.5, 1, 1.5, "Shark") + "," + npc(1.5, 1, 1.5, "Guard") + "," + npc(4.5, 1, 2.5, "Bandit") + "]}",
            "Server/WorldGen/StructureV2/Prefabs/Hut.json", rule ? "{\"Id\":\"Hut\",\"Prefab\":\"T.Hut\","
                + "\"Pattern\":{\"GridGenerator\":{\"Spacing\":32}},\"SpawnRules\":{\"TerrainChecks\":false}}" : null,
        };
        // Steps by two so files[i] is always a path and files[i + 1] its content.
        for (int i = 0; i < files.length; i += 2) {
            if (files[i + 1] != null) {
                // Parent folders are created per file because the paths reach different depths
                // under root.
                Files.createDirectories(root.resolve(files[i]).getParent());
                Files.writeString(root.resolve(files[i]), files[i + 1]);
            }
        }
        return root;
    }

    /**
     * Builds one prefab block entry; a null components leaves the key out.
     */
    static String block(int x, int y, int z, String name, String components) {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + ",\"name\":\"" + name + "\""
                + (components == null ? "}" : ",\"components\":" + components + "}");
    }

    /** Six blocks of {@code name} in a row along x. */
    static String rail(String name) {
        // Covers x 0 to 5, so a rail child placed at x + 1 spans x + 1 to x + 6.
        return String.join(",", IntStream.range(0, 6).mapToObj(x -> block(x, 0, 0, name, null)).toList());
    }

    /**
     * Every entity gets model Sheep whatever its role, which is why the island test looks for
     * "model Sheep role Bandit".
     */
    static String npc(double x, double y, double z, String role) {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + ",\"model\":\"Sheep\",\"role\":\"" + role + "\"}";
    }

    @BeforeAll
    static void boot() throws Exception {
        // The settings file must exist before boot so the plugin reads it at startup.
        Path data = StandInServer.dataDir(dir);
        Files.createDirectories(data);
        Files.writeString(data.resolve("settings.json"), "{\"schemaVersion\":8,\"structures\":{\"ambientFaunaSoftCap\":2}}");
        // The pack is written without the worldgen rule, so only explicit pastes place huts.
        server = StandInServer.boot(dir, pack(dir.resolve("pack"), false));
        server.console("join Bob");
        // Bob is made op so the "as Bob sv2 ..." commands are allowed.
        server.console("op Bob");
        // The provider handles only keys containing Sky_Island, refuses Guard entities and records
        // the role of each NPC it is told about.
        StructureV2Api.get().orElseThrow().registerProvider(new StructureContentProvider() {
            public String id() {
                return "test";
            }

            public boolean handles(String key) {
                return key != null && key.contains("Sky_Island");
            }

            public boolean acceptPrefabEntity(String claimName, String npcRole) {
                // Refusing Guard is why the island's Guard never appears among the island roles.
                return !"Guard".equals(npcRole);
            }

            public void onPrefabNpcSpawned(World world, Ref<EntityStore> ref, Store<EntityStore> store, NPCComponent npc) {
                spawnedNpcs.add(npc.getRoleName());
            }
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Sends the block verb and returns only the newest report for that cell: lastIndexOf skips
     * earlier reports of the same cell, and the cut ends at the next newline.
     */
    static String block(int x, int y, int z) {
        String line = "block " + x + " " + y + " " + z + ":";
        server.console("block " + x + " " + y + " " + z);
        String out = server.output();
        return out.substring(out.lastIndexOf(line), out.indexOf('\n', out.lastIndexOf(line)));
    }

    /** Waits up to 20 s (the plugin's startup gate takes 5) until {@code done} holds. */
    static void until(Supplier<Boolean> done) throws InterruptedException {
        // Polls every 200 ms until the deadline, then checks once more so a late success still
        // passes and a timeout fails the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.get() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(done.get(), "timed out");
    }

    static List<String> entities(String filter) {
        server.console("entities");
        String out = server.output();
        // Cutting from the last "entities in default" header keeps only the listing just requested
        // before the lines are filtered by substring.
        return out.substring(out.lastIndexOf("entities in default")).lines().filter(l -> l.contains(filter)).toList();
    }

    /** /sv2 spawn at (x, z), again while the area around the teleported player is still loading. */
    static void spawnAt(int x, int z, String prefab) throws InterruptedException {
        // Bob stands at y 70; the spawn is retried until the reply names the paste at y 64 (for
        // example " at 100 64 100."), because earlier tries land while the area is still loading.
        server.console("tp Bob " + x + " 70 " + z);
        until(() -> {
            server.console("as Bob sv2 spawn " + prefab);
            return server.output().contains(" at " + x + " 64 " + z + ".");
        });
    }

    static <T> T onWorld(Supplier<T> call) {
        World world = Universe.get().getWorld("default");
        // World serves as the executor, so the call runs on the world thread, as pasteImmediate
        // requires; join blocks the test until it returns.
        return CompletableFuture.supplyAsync(call, world).join();
    }

    @Test
    void prefabSpawnerPastesItsWeightedChildAtTerrainHeightOnce() throws Exception {
        spawnAt(100, 100, "T.Hut");
        // The hut has no block of its own at (0, 0, 0), so Rock_Stone at 100 64 100 can only be
        // the KidB child fitted down to ground level from its spawner at y 67.
        until(() -> block(100, 64, 100).contains("Rock_Stone"));
        assertTrue(block(100, 67, 100).contains("Empty"), "the marker cell stays empty");
        // Exactly one prefabspawner record at this x and z shows the child was pasted once, not
        // once per chunk or per retry.
        List<SpawnRecord> children = StructureV2Api.get().orElseThrow().spawns()
                .find("default", r -> r.entryId().equals("prefabspawner") && r.x() == 100 && r.z() == 100);
        assertEquals(1, children.size());
        // KidA has weight 0 and KidB weight 1, so KidB must be the pick.
        assertTrue(children.get(0).prefabKey().contains("KidB"), children.get(0).prefabKey());
    }

    @Test
    void aChildPrefabIsOneVariantInEveryChunkItReachesAndForItsEntities() throws Exception {
        // Each rail runs from x + 1 to x + 6, across the chunk border at x + 4.
        spawnAt(60, 900, "T.Bridge");
        onWorld(() -> StructureV2Api.get().orElseThrow().paste()
                .pasteImmediate(Universe.get().getWorld("default"), 252, 64, 900, "T.Bridge", false, false));
        for (int x : new int[] {60, 252}) {
            // RailA's man stands at x + 1.5, RailB's at x + 3.5.
            String manA = String.format(" at %d.50 66.00 900.50", x + 1);
            String manB = String.format(" at %d.50 66.00 900.50", x + 3);
            // Waits for the rail's far end at x + 6, past the chunk border, and for at least one
            // man before judging which variant won.
            until(() -> !block(x + 6, 65, 900).contains("Empty") && entities(manA).size() + entities(manB).size() > 0);
            // The first rail cell decides which variant was rolled; every later cell and the man
            // must agree with it.
            boolean railA = block(x + 1, 65, 900).contains("Soil_Dirt");
            for (int i = 1; i <= 6; i++) {
                assertTrue(block(x + i, 65, 900).contains(railA ? "Soil_Dirt" : "Rock_Stone"), x + i + " " + railA);
            }
            // Exactly one man of the chosen variant and none of the other shows that the entities
            // followed the same roll as the blocks.
            assertEquals(List.of(1, 0), List.of(entities(railA ? manA : manB).size(), entities(railA ? manB : manA).size()));
        }
    }

    @Test
    void blockSpawnerRollsALootChestExceptInCreative() throws Exception {
        // The hut's block spawner at (0, 1, 0) sits at 200 65 100 and rolls the Loot entry, whose
        // chest carries the Drops_Ruin droplist.
        spawnAt(200, 100, "T.Hut");
        until(() -> block(200, 65, 100).contains("Chest_Small"));
        assertTrue(block(200, 65, 100).contains("\"Droplist\": \"Drops_Ruin\""));
        server.console("gamemode Creative");
        spawnAt(300, 100, "T.Hut");
        // The KidB block at y 64 shows this second paste has landed before the cell above it is
        // checked for a chest.
        until(() -> block(300, 64, 100).contains("Rock_Stone"));
        // Adventure is restored before the assertion, so later tests roll loot whatever its
        // outcome.
        server.console("gamemode Adventure");
        assertTrue(block(300, 65, 100).contains("Empty"), "no roll in Creative");
    }

    @Test
    void anInheritingBlockSpawnerTakesTheYawOfTheBlockItReplaces() throws Exception {
        var paste = StructureV2Api.get().orElseThrow().paste();
        World world = Universe.get().getWorld("default");
        // The block verb loads the chunk, so both pastes write at once.
        block(800, 63, 100);
        // Post must go first: its Log_Oak with rotation 1 fills 800 65 100, the same cell as the
        // Shrine's Inherit spawner, which takes its yaw from that block.
        onWorld(() -> paste.pasteImmediate(world, 800, 64, 100, "T.Post", false, true));
        onWorld(() -> paste.pasteImmediate(world, 800, 64, 100, "T.Shrine", false, true));
        until(() -> block(800, 65, 100).contains("Chest_Small"));
        assertTrue(block(800, 65, 100).contains("rotation 1 "), block(800, 65, 100));
    }

    @Test
    void aboutOneChestInEightGetsACompass() throws Exception {
        spawnAt(400, 100, "T.Vault");
        // i = 31, the last of the 32 spawners, sits at 407 64 103.
        until(() -> block(407, 64, 103).contains("Chest_Small"));
        int compasses = 0;
        for (int i = 0; i < 32; i++) {
            // Maps i back to the vault grid; for example, i = 9 is 401 64 101.
            String chest = block(400 + i % 8, 64, 100 + i / 8);
            assertTrue(chest.contains("Chest_Small"), chest);
            compasses += chest.contains("Sv2_Structure_Compass x1") ? 1 : 0;
        }
        // One in eight of 32 chests averages 4 compasses; the bounds 1 to 10 leave room for random
        // rolls.
        assertTrue(compasses >= 1 && compasses <= 10, compasses + " of 32");
    }

    @Test
    void entitiesAreRotatedBoundedCappedAndSeenByTheProvider() throws Exception {
        // The queued paste is turned 90 degrees at 500 64 100; a present result means it was
        // accepted into the queue.
        assertTrue(onWorld(() -> StructureV2Api.get().orElseThrow().paste()
                .queuePaste(Universe.get().getWorld("default"), "api", "T.Sky_Island", 500, 64, 100, "ROTATION_90", false))
                .isPresent());
        // Sheep and Guard are dropped because they are the hut's roles, recorded by pastes in
        // other tests.
        Supplier<List<String>> island = () -> spawnedNpcs.stream().filter(r -> !r.equals("Sheep") && !r.equals("Guard")).sorted().toList();
        until(() -> island.get().size() == 3);
        assertEquals(List.of("Bandit", "Cow", "Cow"), island.get());
        // Only three entity lines with a role fall within x 495 to 505.
        assertEquals(3, entities("role").stream().filter(l -> l.matches(".* at (49[5-9]|50[0-5])\\..*")).count());
        // (4.5, 2.5) in the last column turns to (-1.5, 4.5); yaw -90
        assertEquals(1, entities("at 498.50 65.00 104.50 yaw -90 model Sheep role Bandit").size());
    }

    @Test
    void pasteApiPlacesContentAndBlocksOnlySkipsEntities() throws Exception {
        var paste = StructureV2Api.get().orElseThrow().paste();
        World world = Universe.get().getWorld("default");
        // The full paste at 600 should place the Guard at 601.5 65 101.5, while the blocks-only
        // paste at 700 must place none.
        onWorld(() -> paste.pasteImmediate(world, 600, 64, 100, "T.Hut", false, false));
        onWorld(() -> paste.pasteImmediate(world, 700, 64, 100, "T.Hut", false, true));
        until(() -> entities("at 601.50 65.00 101.50").size() == 1);
        until(() -> block(700, 64, 100).contains("Rock_Stone"));
        assertTrue(block(700, 65, 100).contains("Chest_Small"));
        // The pause gives any entity from the 700 paste time to appear before checking that none
        // is listed with x in the 700s.
        Thread.sleep(500);
        assertEquals(0, entities(" at 70").size(), "blocks only");
    }
}
