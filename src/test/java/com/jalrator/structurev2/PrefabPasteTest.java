/*
 * The paste pipeline: /sv2 spawn answers every result and its paste stands
 * in the world and the ledger; the paste API as a companion plugin calls it; a paste larger than
 * the loaded area stays pending until its chunks load, and pending clear stops it; a paste pending
 * at stop is saved and finishes after a restart. All on a pack made here.
 */
package com.jalrator.structurev2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.api.PasteService;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.api.StructureV2Api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrefabPasteTest {

    @TempDir
    Path dir;

    /** A row of {@code n} blocks along x, as prefab block entries. */
    private static String row(int n, int y, int z, String name) {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < n; x++) {
            sb.append(x == 0 ? "" : ",").append("{\"x\":").append(x).append(",\"y\":").append(y)
                    .append(",\"z\":").append(z).append(",\"name\":\"").append(name).append("\"}");
        }
        return sb.toString();
    }

    /**
     * The pack: Tower (a column with a marker at +2 x, so a turn shows), Long (300 blocks, wider
     * than the loaded area), Yard (a floor with a turned Tower child and an 80 long wall child that
     * crosses chunk borders), a broken prefab, one with a block no pack defines, and rules.
     */
    private Path pack() throws Exception {
        Path pack = dir.resolve("pack");
        Path prefabs = pack.resolve("Server/Prefabs/Test");
        Path rules = pack.resolve("Server/WorldGen/StructureV2/Prefabs");
        Files.createDirectories(prefabs.resolve("Ruins"));
        Files.createDirectories(rules);
        Files.writeString(pack.resolve("manifest.json"), "{\"Group\":\"tester\",\"Name\":\"TestPack\",\"Version\":\"1.0.0\"}");
        String tower = row(1, 0, 0, "Rock_Stone") + "," + row(1, 1, 0, "Rock_Stone") + "," + row(1, 2, 0, "Rock_Stone")
                + ",{\"x\":2,\"y\":0,\"z\":0,\"name\":\"Soil_Dirt\"}";
        Files.writeString(prefabs.resolve("Tower.prefab.json"), "{\"version\":1,\"blocks\":[" + tower + "]}");
        Files.writeString(prefabs.resolve("Wall.prefab.json"), "{\"version\":1,\"blocks\":[" + row(80, 0, 0, "Rock_Stone") + "]}");
        Files.writeString(prefabs.resolve("Long.prefab.json"), "{\"version\":1,\"blocks\":[" + row(300, 0, 0, "Rock_Stone") + "]}");
        Files.writeString(prefabs.resolve("Yard.prefab.json"), "{\"version\":1,\"blocks\":[" + row(4, 0, 0, "Soil_Grass")
                + "],\"childPrefabs\":[{\"x\":0,\"y\":1,\"z\":2,\"path\":\"Test.Tower\",\"rotation\":\"ROTATION_90\"},"
                + "{\"x\":2,\"y\":1,\"z\":4,\"path\":\"Test.Wall\"}]}");
        Files.writeString(prefabs.resolve("Alien.prefab.json"), "{\"version\":1,\"blocks\":[" + row(1, 0, 0, "Othermod_Crystal") + "]}");
        Files.writeString(prefabs.resolve("Broken.prefab.json"), "{\"version\":1,\"blocks\":[{");
        Files.writeString(prefabs.resolve("Ruins/Good.prefab.json"), "{\"version\":1,\"blocks\":[" + row(1, 0, 0, "Soil_Dirt") + "]}");
        Files.writeString(prefabs.resolve("Ruins/Bad.prefab.json"), "{");
        Files.writeString(rules.resolve("Towers.json"), "{\"AdminName\":\"Stone Towers\",\"Prefab\":[\"Test.Tower\"],\"Pattern\":{}}");
        Files.writeString(rules.resolve("Ruins.json"), "{\"Prefab\":[\"Test.Ruins.*\"],\"Pattern\":{}}");
        Files.writeString(rules.resolve("Pair.json"), "{\"Prefab\":[\"Test.Tower\",\"Test.Ruins.Good\"],\"Pattern\":{}}");
        Files.writeString(rules.resolve("Isles.json"), "{\"Prefab\":[\"Test.Tower\"],\"Pattern\":"
                + "{\"GridGenerator\":{\"Spacing\":2048},\"Rotations\":[\"ROTATION_0\"]}}");
        Files.writeString(rules.resolve("Yards.json"), "{\"Prefab\":[\"Test.Yard\"],\"Pattern\":"
                + "{\"GridGenerator\":{\"Spacing\":1536},\"Rotations\":[\"ROTATION_0\"]}}");
        return pack;
    }

    /** Types {@code line} and waits until what follows it holds {@code expect}; returns what followed. */
    private static String say(StandInServer server, String line, String expect) throws InterruptedException {
        int mark = server.output().length();
        server.console(line);
        until(() -> server.output().indexOf(expect, mark) >= 0);
        String after = server.output().substring(mark);
        assertTrue(after.contains(expect), line + " should print " + expect + ", printed:\n" + after);
        return after;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Reads the block at {@code xyz} until it is {@code type} (a paste lands over ticks). */
    private static void blockIs(StandInServer server, String xyz, String type) throws InterruptedException {
        String want = "block " + xyz + ": " + type;
        for (int i = 0; i < 300 && !server.output().contains(want); i++) {
            server.console("block " + xyz);
            Thread.sleep(50);
        }
        assertTrue(server.output().contains(want), want);
    }

    private static boolean nonePending() {
        return StructureV2Api.get().orElseThrow().paste().pending("default").isEmpty();
    }

    /** Boots, joins op bob at the spawn and loads the spawn chunk (the view loads the rest next tick). */
    private static StandInServer bootWithOp(Path dir, Path pack) throws Exception {
        StandInServer server = StandInServer.boot(dir, pack);
        server.console("join bob");
        server.console("op bob");
        say(server, "block 0 63 0", "Soil_Grass");
        return server;
    }

    @Test
    void spawnAnswersEachResultAndThePasteStandsInWorldAndLedger() throws Exception {
        try (StandInServer server = bootWithOp(dir, pack())) {
            server.console("tp bob 0.5 80 0.5");
            say(server, "as bob sv2 spawn Test.Tower", "[chat bob] Pasted Tower at 0 64 0.");
            // A variant of a two-prefab rule named by its file name is pasted as named, not rolled.
            server.console("tp bob 20.5 80 0.5");
            say(server, "as bob sv2 spawn Good", "[chat bob] Pasted Good at 20 64 0.");
            server.console("tp bob 0.5 80 0.5");
            say(server, "as bob sv2 spawn xTowersx", "[chat bob] Did you mean: Towers");
            say(server, "as bob sv2 spawn nothingatall", "[chat bob] Use /sv2 entries to see every structure ID.");
            say(server, "as bob sv2 paste Test.Alien", "[chat bob] This structure needs the Dungeon Bosses companion mod.");
            say(server, "as bob sv2 spawn Test.Broken", "[chat bob] The prefab Test.Broken could not be loaded.");
            say(server, "as bob sv2 spawn \" \"", "[chat bob] Give a structure ID: /sv2 spawn <id>");
            // The rule's wildcard is rolled again by the paste: a roll on the broken file fails it.
            String failed = "[chat bob] The structure could not be pasted here.";
            for (int i = 0; i < 60 && !server.output().contains(failed); i++) {
                say(server, "as bob sv2 spawn Ruins", "[chat bob] ");
            }
            assertTrue(server.output().contains(failed));
            String unloaded = "[chat bob] The area is not loaded yet.";
            for (int i = 1; i < 5 && !server.output().contains(unloaded); i++) {
                server.console("tp bob " + 5000 * i + " 80 0");
                say(server, "as bob sv2 spawn Test.Tower", "[chat bob] ");
            }
            assertTrue(server.output().contains(unloaded));

            server.console("tp bob 0.5 64 0.5");
            blockIs(server, "0 66 0", "Rock_Stone");
            blockIs(server, "2 64 0", "Soil_Dirt");
            blockIs(server, "20 64 0", "Soil_Dirt");
            say(server, "as bob sv2 list", "manual Tower @ default 0 64 0");
            say(server, "as bob sv2 nearby", "manual Tower @ 0 64 0");
            say(server, "as bob sv2 tp 0", "[chat bob] Teleported to manual at 0 64 0.");
        }
    }

    @Test
    void pasteApiAsACompanionPluginCallsIt() throws Exception {
        try (StandInServer server = bootWithOp(dir, pack())) {
            PasteService api = StructureV2Api.get().orElseThrow().paste();
            World world = Universe.get().getWorld("default");
            assertTrue(api.prefabPath("Test.Tower").orElseThrow().endsWith("Test/Tower.prefab.json"));
            assertTrue(api.prefabPath("Test.Nothing").isEmpty());
            assertEquals(3, api.prefab("Test.Tower", false).getMaxY() + 1);
            // On the world thread, an immediate paste writes at once (chunks near bob are loaded).
            assertEquals(4, CompletableFuture.supplyAsync(
                    () -> api.pasteImmediate(world, 8, 64, 8, "Test.Tower", false, true), world).get());
            assertEquals(-1, CompletableFuture.supplyAsync(
                    () -> api.pasteImmediate(world, 8, 64, 8, "Test.Nothing", false, true), world).get());
            say(server, "block 10 64 8", "Soil_Dirt");

            PasteInfo queued = api.queuePaste(world, "", "Test.Tower", 3000, 64, 3000, "ROTATION_90", false).orElseThrow();
            assertEquals("ROTATION_90", queued.rotation());
            assertEquals("Test.Tower", api.pending("default").get(0).prefabKey());
            assertTrue(api.isPasteIncomplete("default", 3000, 64, 3000));

            // A companion that materialises its structures lazily: the rule's grid point far from
            // bob is reserved as latent once its chunk generates.
            StructureV2Api.get().orElseThrow().registerProvider(new StructureContentProvider() {
                @Nonnull
                @Override
                public String id() {
                    return "tester:isles";
                }

                @Override
                public boolean handles(@Nullable String key) {
                    return "Test.Tower".equals(key) || "Isles".equals(key);
                }

                @Override
                public boolean lazyMaterialize(@Nullable String prefabKey) {
                    return true;
                }
            });
            server.console("block 1024 64 1024");
            server.console("block 3000 64 3000");
            until(() -> !api.latent("default").isEmpty() && api.pending("default").isEmpty());
            assertFalse(api.isPasteIncomplete("default", 3000, 64, 3000));
            blockIs(server, "3000 64 3002", "Soil_Dirt");
            PasteInfo latent = api.latent("default").get(0);
            assertEquals(1024, latent.anchorX());
            assertTrue(api.isLatent("default", 1024, latent.anchorY(), 1024));
            server.console("tp bob 1030 80 1030");
            until(() -> api.latent("default").isEmpty() && api.pending("default").isEmpty());
            assertFalse(api.isLatent("default", 1024, latent.anchorY(), 1024));
            blockIs(server, "1026 " + latent.anchorY() + " 1024", "Soil_Dirt");
        }
    }

    @Test
    void slicedPasteIsPendingUntilItsChunksLoadAndPendingClearStopsIt() throws Exception {
        try (StandInServer server = bootWithOp(dir, pack())) {
            say(server, "as bob sv2 spawn Test.Yard", "Pasted");
            say(server, "as bob sv2 spawn Test.Long", "Pasted");
            say(server, "as bob sv2 pending", "[chat bob] World default: 2 pending pastes");
            // The child wall runs from x 2 to 81, across three chunks; Long reaches past x 159.
            blockIs(server, "81 65 4", "Rock_Stone");
            blockIs(server, "0 65 4", "Soil_Dirt");
            blockIs(server, "150 64 0", "Rock_Stone");
            say(server, "as bob sv2 pending", "[pending] Test.Long @ 0 64 0");
            server.console("tp bob 290 80 0.5");
            blockIs(server, "299 64 0", "Rock_Stone");
            until(PrefabPasteTest::nonePending);

            say(server, "as bob sv2 spawn Test.Long", "Pasted Long at 290 65 0.");
            say(server, "as bob sv2 pending clear", "[chat bob] Cleared 1 pending");
            server.console("tp bob 580 80 0");
            Thread.sleep(1000);
            say(server, "block 589 65 0", "Empty");
            // Worldgen places a Yard at the grid point 768 768; its child wall crosses chunks too.
            server.console("tp bob 768 80 768");
            blockIs(server, "849 65 772", "Rock_Stone");
        }
    }

    @Test
    void pastePendingAtStopIsSavedAndFinishesAfterRestart() throws Exception {
        Path pack = pack();
        try (StandInServer server = bootWithOp(dir, pack)) {
            say(server, "as bob sv2 spawn Test.Long", "Pasted");
            blockIs(server, "150 64 0", "Rock_Stone");
        }
        JsonObject ledger = JsonParser.parseString(Files.readString(
                dir.resolve("universe/worlds/default/structurev2-spawns.json"))).getAsJsonObject();
        assertEquals("Test.Long", ledger.getAsJsonArray("pending").get(0).getAsJsonObject().get("claimName").getAsString());
        try (StandInServer server = bootWithOp(dir, pack)) {
            say(server, "as bob sv2 list", "manual Long @ default 0 64 0");
            until(() -> !nonePending());
            say(server, "as bob sv2 pending", "[pending] Test.Long @ 0 64 0");
            say(server, "block 299 64 0", "Empty");
            server.console("tp bob 290 80 0");
            blockIs(server, "299 64 0", "Rock_Stone");
            until(PrefabPasteTest::nonePending);
            assertTrue(nonePending());
        }
    }
}
