/*
 * The public API called as a companion plugin would, through StructureV2Api.get() after the
 * plugin's setup: the spawn registry, content providers, settings sections and rule overrides, dev
 * mode, and admin links with openAdminPage.
 */
package com.jalrator.structurev2.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompanionApiTest {

    @TempDir
    Path dir;

    /**
     * orElseThrow fails the test if the API was not published by the plugin's setup.
     */
    private static StructureV2Api api() {
        return StructureV2Api.get().orElseThrow();
    }

    private Path ledger() {
        return dir.resolve("universe/worlds/default/structurev2-spawns.json");
    }

    private JsonObject settingsFile() throws Exception {
        // Reads the settings file from the plugin's data folder under this server root.
        return JsonParser.parseString(Files.readString(StandInServer.dataDir(dir).resolve("settings.json"))).getAsJsonObject();
    }

    /**
     * Polls at most 250 × 20 ms = 5 s and returns quietly on timeout; the caller's assertion then
     * fails.
     */
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    private static SpawnRecord rec(String id, int x, int z) {
        // The footprint spans x to x + 9, y 64 to 70 and z to z + 9. The entry id and the prefab
        // key are the same string.
        return SpawnRecord.of(id, id, "default", x, 64, z, "Plains", BlockBox.of(x, 64, z, x + 9, 70, z + 9));
    }

    /** A rule "tower" 64 blocks apart from its own kind, so an enforced claim nearer is refused. */
    private Path pack() throws Exception {
        Path pack = dir.resolve("pack");
        Files.createDirectories(pack.resolve("Server/WorldGen/StructureV2/Prefabs"));
        Files.createDirectories(pack.resolve("Server/Prefabs"));
        Files.writeString(pack.resolve("Server/Prefabs/tower.prefab.json"),
                "{\"version\":1,\"blocks\":[{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"}]}");
        Files.writeString(pack.resolve("manifest.json"), "{\"Group\":\"test\",\"Name\":\"Pack\",\"Version\":\"1.0.0\"}");
        Files.writeString(pack.resolve("Server/WorldGen/StructureV2/Prefabs/tower.json"),
                "{\"Id\":\"tower\",\"Prefab\":\"tower\",\"MinDistanceBetweenStructures\":64,"
                        + "\"Pattern\":{\"GridGenerator\":{\"Spacing\":64}}}");
        return pack;
    }

    @Test
    void spawnRegistryClaimsQueriesAndPersists() throws Exception {
        try (StandInServer server = StandInServer.boot(dir, pack())) {
            SpawnRegistry spawns = api().spawns();
            // With the rules enforced, the repeat of the same record is a DUPLICATE. The tower at
            // x 20 is within 64 of the one at 0, so it is refused. The hut has no rule, so it is
            // accepted. The nether world is not loaded.
            assertEquals(ClaimResult.ACCEPTED, spawns.claim(rec("tower", 0, 0), true));
            assertEquals(ClaimResult.DUPLICATE, spawns.claim(rec("tower", 0, 0), true));
            assertEquals(ClaimResult.REJECTED_BY_RULES, spawns.claim(rec("tower", 20, 0), true));
            assertEquals(ClaimResult.ACCEPTED, spawns.claim(rec("hut", 200, 0), true));
            assertEquals(ClaimResult.WORLD_NOT_READY, spawns.claim(SpawnRecord.of("hut", "hut", "nether", 0, 0, 0, "", BlockBox.EMPTY), false));

            assertEquals(2, spawns.spawnsIn("default").size());
            assertEquals(List.of("hut"), spawns.find("default", r -> r.x() > 100).stream().map(SpawnRecord::entryId).toList());
            assertTrue(spawns.findAt("default", 0, 64, 0, "tower").isPresent());
            // From x 15, a radius of 6 reaches the tower's footprint edge at x 9 but not its
            // origin, so the distance is measured to the footprint.
            assertEquals(1, spawns.spawnsNear("default", 15, 5, 6).size(), "tower's footprint ends at x 9");
            // The box starts at x 12, 3 blocks from the tower's edge at x 9: a margin of 3 touches
            // it, a margin of 2 does not.
            assertTrue(spawns.overlapsAny("default", BlockBox.of(12, 64, 0, 14, 64, 2), 3));
            assertFalse(spawns.overlapsAny("default", BlockBox.of(12, 64, 0, 14, 64, 2), 2));
            assertTrue(spawns.reservedBounds("default").isEmpty());

            // Widens the hut's box to maxX 230, removes the tower, and marks the world for saving.
            assertTrue(spawns.update(rec("hut", 200, 0).withBounds(BlockBox.of(200, 64, 0, 230, 70, 30))));
            assertTrue(spawns.remove(rec("tower", 0, 0)));
            spawns.markDirty("default");
        }
        String saved = Files.readString(ledger());
        assertFalse(saved.contains("\"tower\""), saved);
        assertTrue(saved.contains("230"), saved);
    }

    /** A companion's content provider: its ledger section is loaded and saved, and it hears of worlds and claims. */
    static final class Provider implements StructureContentProvider {
        /**
         * The callbacks arrive on the world thread while the test thread reads the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Holds the section handed in by loadWorldData and returns it on save, so the test's edits
         * show up in the ledger.
         */
        JsonObject data = new JsonObject();

        @Override
        public String id() {
            return "test:Companion";
        }

        @Override
        public boolean handles(String key) {
            // Only keys beginning with tower reach this provider, so tower pastes raise onClaimed.
            return key != null && key.startsWith("tower");
        }

        @Override
        public void loadWorldData(String worldName, JsonObject d) {
            calls.add("load " + worldName + " " + d);
            data = d;
        }

        @Override
        public JsonObject saveWorldData(String worldName) {
            return data;
        }

        @Override
        public void onWorldLoaded(World world, List<SpawnRecord> spawns) {
            calls.add("loaded " + world.getName() + " " + spawns.size());
        }

        @Override
        public void onClaimed(World world, SpawnRecord record) {
            calls.add("claimed " + record.prefabKey());
        }
    }

    @Test
    void providerGetsItsWorldSectionAndCallbacks() throws Exception {
        Files.createDirectories(ledger().getParent());
        // Seeds the provider's own section {"n":1} under its id, to be handed back on load.
        Files.writeString(ledger(), "{\"version\":3,\"spawns\":[],\"providers\":{\"test:Companion\":{\"n\":1}}}");
        Provider provider = new Provider();
        try (StandInServer server = StandInServer.boot(dir, pack())) {
            // Registered on the world thread, after the world-start notification it queued.
            CompletableFuture.runAsync(() -> api().registerProvider(provider), Universe.get().getWorld("default")).join();
            // The first two calls are the load of the section and the world-loaded notice.
            until(() -> provider.calls.size() == 2);
            assertEquals(List.of("load default {\"n\":1}", "loaded default 0"), provider.calls);
            // Changed here, it should be saved on shutdown and handed back on the next boot.
            provider.data.addProperty("n", 2);
            server.console("join Ann");
            server.console("op Ann");
            spawnTower(server, "0 64 0");
            assertEquals(List.of("claimed tower"), provider.calls.subList(2, provider.calls.size()));
            server.console("tp Ann 40 64 0");
            // The fourth call and the 2 spawns counted on the next boot show that this paste, 40
            // blocks from the first, is claimed too.
            spawnTower(server, "40 64 0");
        }
        assertEquals(4, provider.calls.size(), provider.calls.toString());
        // Clearing leaves only the next boot's calls to compare.
        provider.calls.clear();
        try (StandInServer server = StandInServer.boot(dir, pack())) {
            // Registered on the world thread, after the world-start notification it queued.
            CompletableFuture.runAsync(() -> api().registerProvider(provider), Universe.get().getWorld("default")).join();
            until(() -> provider.calls.size() == 2);
            // Unregistered once its two start calls are in, so the paste at 80 0 adds no call.
            api().unregisterProvider(provider);
            server.console("join Ann");
            server.console("op Ann");
            server.console("tp Ann 80 64 0");
            spawnTower(server, "80 64 0");
        }
        // The section saved with n 2 comes back, and the world still holds the two towers from the
        // first boot.
        assertEquals(List.of("load default {\"n\":2}", "loaded default 2"), provider.calls);
    }

    /** Ann types /sv2 spawn tower until it is pasted (the area around her may still be loading). */
    private static void spawnTower(StandInServer server, String at) throws InterruptedException {
        // Tries up to 30 times, 200 ms apart, and does not assert; the callers check the outcome.
        for (int i = 0; i < 30 && !server.output().contains("[chat Ann] Pasted tower at " + at); i++) {
            server.console("as Ann sv2 spawn tower");
            Thread.sleep(200);
        }
    }

    @Test
    void rulesOfTheDungeonBossesProviderAreListedAsBoss() throws Exception {
        try (StandInServer server = StandInServer.boot(dir, pack())) {
            // A provider with this id handling the tower key marks that rule as a boss on the
            // Prefabs tab.
            api().registerProvider(new StructureContentProvider() {
                @Override
                public String id() {
                    return "examplemods:DungeonBosses";
                }

                @Override
                public boolean handles(String key) {
                    return "tower".equals(key);
                }
            });
            server.console("join Ann");
            server.console("op Ann");
            server.console("as Ann sv2 admin");
            server.console("click Ann #Sv2Tabs Prefabs");
            server.console("screen Ann");
            assertTrue(server.await("#Badge").contains("#Badge TextSpans=\"BOSS  ON\""), server.output());
        }
    }

    @Test
    void providerHearsOfItsPasteAndItsSpawners() throws Exception {
        Path pack = pack();
        // Defines spawner Test_Spawn; the prefab's second block, at x 1, carries that spawner's
        // component.
        Files.createDirectories(pack.resolve("Server/BlockSpawners"));
        Files.writeString(pack.resolve("Server/BlockSpawners/Test_Spawn.json"), "{\"Entries\": [{\"Name\": \"Soil_Dirt\"}]}");
        Files.writeString(pack.resolve("Server/Prefabs/tower.prefab.json"), "{\"version\":1,\"blocks\":["
                + "{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},"
                + "{\"x\":1,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\",\"components\":{\"blockspawner\":{\"BlockSpawnerId\":\"Test_Spawn\"}}}]}");
        List<String> calls = new CopyOnWriteArrayList<>();
        try (StandInServer server = StandInServer.boot(dir, pack)) {
            api().registerProvider(new StructureContentProvider() {
                @Override
                public String id() {
                    return "test:Guards";
                }

                @Override
                public boolean handles(String key) {
                    return "tower".equals(key);
                }

                @Override
                public void onPrefabSpawnerResolved(World world, String spawnerId, int x, int y, int z) {
                    calls.add("spawner " + spawnerId + " " + x + " " + y + " " + z);
                }

                @Override
                public void onPasteComplete(World world, PasteInfo paste) {
                    calls.add("complete");
                }
            });
            server.console("join Ann");
            server.console("op Ann");
            spawnTower(server, "0 64 0");
            until(() -> calls.contains("complete"));
        }
        // Pasted at 0 64 0, the spawner block resolves at 1 64 0 before the paste completes.
        // subList ignores any later calls.
        assertEquals(List.of("spawner Test_Spawn 1 64 0", "complete"), calls.subList(0, 2));
    }

    @Test
    void settingsSectionsAndRuleOverridesAreSaved() throws Exception {
        try (StandInServer server = StandInServer.boot(dir, pack())) {
            JsonObject mine = new JsonObject();
            mine.addProperty("level", 3);
            api().putSettingsSection("companion", mine);
            assertEquals(3, api().settingsSection("companion").get("level").getAsInt());
            // The saved values read 1.0, 0 and 2: the chance 1.5 is stored as 1.0 and -4 as 0.
            api().setRuleOverride("tower", 1.5, -4, 2);
            server.console("sv2 entries");
            // Waits for an answer before shutdown, so the command queue has been handled when the
            // files are written.
            server.await("[console]   /sv2 spawn tower");
        }
        JsonObject root = settingsFile();
        assertEquals(3, root.getAsJsonObject("companion").get("level").getAsInt());
        String tower = root.getAsJsonObject("structures").toString();
        assertTrue(tower.contains("\"tower\""), tower);
        assertTrue(tower.contains("1.0") && tower.contains(":0") && tower.contains(":2"), tower);
    }

    @Test
    void devModeListenerAndDevLogReachTheOwner() throws Exception {
        try (StandInServer server = StandInServer.boot(dir)) {
            List<Boolean> seen = new CopyOnWriteArrayList<>();
            api().addDevModeListener(seen::add);
            // The owner check is tied to this UUID, while a random one is not the owner.
            server.console("join Dev 0860c172-1d5d-44d6-826b-96db5ff420dc");
            assertTrue(api().isDevOwner(UUID.fromString("0860c172-1d5d-44d6-826b-96db5ff420dc")));
            assertFalse(api().isDevOwner(UUID.randomUUID()));
            server.console("as Dev sv2devmode");
            // Waits for any chat reply to the toggle.
            server.await("[chat Dev]");
            // One toggle gives exactly one listener call, with the value true.
            assertEquals(List.of(true), seen);
            assertTrue(api().isDevModeEnabled());
            // With dev mode on, devLog text reaches the owner's chat.
            api().devLog("companion says hi");
            assertTrue(server.await("companion says hi").contains("[chat Dev] companion says hi"), server.output());
        }
    }

    @Test
    void adminLinksShowOnTheAdminPageAndOpen() throws Exception {
        try (StandInServer server = StandInServer.boot(dir)) {
            List<String> opened = new CopyOnWriteArrayList<>();
            // The handler records the username of whoever clicks the link.
            api().registerAdminLink(new AdminLink("test:one", "structurev2.ui.tab.overview", (r, s, p) -> opened.add(p.getUsername())));
            api().registerAdminLink(new AdminLink("test:gone", "structurev2.ui.tab.overview", (r, s, p) -> false));
            api().unregisterAdminLink("test:gone");
            assertEquals(List.of("test:one"), api().adminLinks().stream().map(AdminLink::id).toList());
            server.console("join Ann");
            server.console("op Ann");
            // Only one player has joined, so the first is that player.
            PlayerRef ann = Universe.get().getPlayers().iterator().next();
            Ref<EntityStore> ref = ann.getReference();
            World world = Universe.get().getWorld("default");
            // openAdminPage runs on the world's executor and must report true within 10 seconds.
            assertTrue(CompletableFuture.supplyAsync(() -> api().openAdminPage(ref, ref.getStore(), ann), world)
                    .get(10, TimeUnit.SECONDS));
            // Clicking the link button runs the remaining link's handler.
            server.console("click Ann #Sv2AdminLink");
            until(() -> !opened.isEmpty());
            assertEquals(List.of("Ann"), opened);
        }
    }
}
