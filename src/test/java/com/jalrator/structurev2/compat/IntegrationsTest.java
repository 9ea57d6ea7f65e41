/*
 * The other mods, each through its stand-in (stubs/target/mods): land claims and Hylamity keep
 * worldgen placement off their ground, Grand Orbis biomes (and rules a provider requires but nobody
 * serves) are refused, MerchantShip's abandoned ports appear on the compass page (Lootr: LootrTest);
 * without the claim mods none is found. The plugin finds claim mods and MerchantShip by class name,
 * so those tests load it as a mod (bootAsMod) and watch the output and files.
 */
package com.jalrator.structurev2.compat;

import com.google.gson.JsonParser;
import com.jalrator.structurev2.StandInServer;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.api.StructureV2Api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IntegrationsTest {

    @TempDir
    Path dir;

    static Path mod(String name) {
        return Path.of("stubs", "target", "mods", name);
    }

    /** Writes {@code text} to {@code file} under the server folder, making its folders. */
    static void write(Path dir, String file, String text) throws Exception {
        Path p = dir.resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    /** A pack with a one-chest prefab per name, each a rule on a 64-block grid when {@code grid}. */
    static Path pack(Path dir, boolean grid, String... names) throws Exception {
        write(dir, "pack/manifest.json", "{\"Group\":\"test\",\"Name\":\"Pack\",\"Version\":\"1.0.0\"}");
        write(dir, "pack/Server/Item/Block/Blocks/Test_Chest.json", "{\"BlockEntity\": {\"ItemContainer\": {\"Capacity\": 9}}}");
        for (String n : names) {
            write(dir, "pack/Server/WorldGen/StructureV2/Prefabs/" + n + ".json", "{\"Id\":\"" + n + "\",\"Prefab\":\"" + n
                    + "\",\"Pattern\":{" + (grid ? "\"GridGenerator\":{\"Spacing\":64}" : "") + "}}");
            write(dir, "pack/Server/Prefabs/" + n + ".prefab.json", "{\"version\":1,\"blocks\":[{\"x\":0,\"y\":0,\"z\":0,"
                    + "\"name\":\"Test_Chest\",\"components\":{\"ItemContainer\":{\"Capacity\":9,\"Droplist\":\"Loot_Basic\"}}}]}");
        }
        return dir.resolve("pack");
    }

    /**
     * Waits until {@code count} structures are placed in world default and a second more (25 grid
     * points lie around Ann at 0 0, nearest first), then stops the server; "id x z" of each in its ledger.
     */
    private List<String> placed(StandInServer server, int count) throws Exception {
        for (int i = 0; i < 150 && !server.output().contains(count + " recorded spawns"); i++) {
            server.console("sv2 list");
            Thread.sleep(100);
        }
        Thread.sleep(1_000);
        server.close();
        return JsonParser.parseString(Files.readString(dir.resolve("universe/worlds/default/structurev2-spawns.json")))
                .getAsJsonObject().getAsJsonArray("spawns").asList().stream().map(e -> e.getAsJsonObject())
                .map(o -> o.get("entryId").getAsString() + " " + o.get("x") + " " + o.get("z")).toList();
    }

    @Test
    void claimedLandAndHylamityStructuresAreKeptClear() throws Exception {
        write(dir, "mods/EvilCraft_QuestLinesClaims/claims.json", "{\"Chunks\": [{\"World\": \"default\", \"X\": 5, \"Z\": 5}],"
                + " \"Regions\": [{\"World\": \"default\", \"MinX\": 150, \"MinZ\": -40, \"MaxX\": 170, \"MaxZ\": -20}]}");
        write(dir, "mods/Buuz135_SimpleClaims/claims.json", "{\"Chunks\": [{\"World\": \"default\", \"X\": -3, \"Z\": -3}]}");
        write(dir, "mods/HylamityTeam_Hylamity/structures.json", "[{\"Name\": \"ruin\", \"MinX\": 90, \"MinZ\": 90, \"MaxX\": 100, \"MaxZ\": 100}]");
        try (StandInServer server = StandInServer.bootAsMod(dir, pack(dir, true, "tower"), mod("QuestLinesClaims"),
                mod("SimpleClaims"), mod("Hylamity"))) {
            server.console("join Ann");
            assertTrue(settingsTab(server).contains("Claim mods found: Questlines Claims, SimpleClaims"));
            List<String> at = placed(server, 21);
            assertEquals(21, at.size(), at.toString());
            assertTrue(at.contains("tower 160 96") && at.contains("tower -96 -32"), at.toString());
            for (String skipped : List.of("160 160", "-96 -96", "160 -32", "96 96")) {
                assertFalse(at.contains("tower " + skipped), skipped + " in " + at);
            }
        }
    }

    @Test
    void withoutTheClaimModsNoneIsFound() throws Exception {
        try (StandInServer server = StandInServer.bootAsMod(dir, mod("Hylamity"))) {
            server.console("join Ann");
            String out = settingsTab(server);
            assertTrue(out.contains("No supported land claim mod found."), out);
            assertFalse(out.contains("Questlines Claims found") || out.contains("SimpleClaims found"), out);
        }
    }

    /** Ann, an operator, opens the Settings tab of the admin page; the output once it shows. */
    private static String settingsTab(StandInServer server) throws InterruptedException {
        server.console("op Ann");
        server.console("as Ann sv2 admin");
        server.console("click Ann #Sv2Tabs Settings");
        server.console("screen Ann");
        return server.await("#Sv2ClaimsStatus");
    }

    @Test
    void grandOrbisBiomesAndRulesWithoutTheirProviderAreRefused() throws Exception {
        try (StandInServer server = StandInServer.boot(dir, pack(dir, true, "tower", "hall"), mod("GrandOrbis"))) {
            StructureV2Api api = StructureV2Api.get().orElseThrow();
            api.registerProvider(new StructureContentProvider() {
                @Override
                public String id() {
                    return "test:Halls";
                }

                @Override
                public boolean handles(String key) {
                    return false;
                }

                @Override
                public boolean requiresProvider(String key) {
                    return "hall".equals(key);
                }
            });
            server.console("join Ann");
            List<String> at = placed(server, 15);
            assertEquals(15, at.size(), "only the 15 grid points east of x 0: " + at);
            assertTrue(at.stream().allMatch(p -> p.startsWith("tower ") && !p.startsWith("tower -")), at.toString());
            assertTrue(server.output().contains("Skipping worldgen of hall - it needs a companion mod"));
        }
    }

    @Test
    void abandonedMerchantPortsShowOnTheCompassPage() throws Exception {
        write(dir, "mods/jalrator_MerchantShip/ports.json", "[{\"World\": \"default\", \"Id\": \"p1\", \"Role\": \"ABANDONED\","
                + " \"Title\": \"Old Harbour\", \"X\": 100, \"Y\": 64, \"Z\": 0, \"Radius\": 16}, {\"World\": \"default\","
                + " \"Id\": \"p2\", \"Role\": \"ACTIVE\", \"Title\": \"Busy Dock\", \"X\": 0, \"Y\": 64, \"Z\": 300, \"Radius\": 16}]");
        try (StandInServer server = StandInServer.bootAsMod(dir, mod("MerchantShip"))) {
            server.console("join Ann");
            server.console("hold Ann Sv2_Structure_Compass");
            server.console("use Ann");
            server.console("screen Ann");
            String out = server.await("#Badge");
            assertTrue(out.contains("#Sub TextSpans=\"x1  ·  100 64 0\""), out);
            assertTrue(out.contains("#Sv2cCount TextSpans=\"1 of 1 kinds\""), out);
        }
    }
}
