/*
 * Rules from an asset pack place structures in newly generated chunks of the
 * stand-in world (ledger, blocks, sidecar), survive a restart without being placed twice, are
 * picked up again by /sv2 reload and an asset reload, and are held latent for a lazy provider until
 * a player comes near; then the rule branches that reject a candidate.
 */
package com.jalrator.structurev2;

import com.google.gson.JsonParser;
import com.jalrator.structurev2.api.StructureContentProvider;
import com.jalrator.structurev2.api.StructureV2Api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldgenPlacementTest {

    /**
     * Captures the entry id, x and z of rows at y 64 in world default; the second \w+ skips the
     * prefab name.
     */
    private static final Pattern ROW = Pattern.compile("\\] (\\w+) \\w+ @ default (-?\\d+) 64 (-?\\d+)");

    @TempDir
    Path dir;

    /** A pack with prefabs Test/Hut (two stone blocks side by side, one above) and Test/Tower (three dirt blocks high). */
    private Path pack(String rules) throws Exception {
        Path pack = dir.resolve("pack");
        Files.createDirectories(pack.resolve("Server/Prefabs/Test"));
        Files.createDirectories(pack.resolve("Server/WorldGen/StructureV2/Prefabs"));
        Files.writeString(pack.resolve("manifest.json"), "{\"Group\":\"t\",\"Name\":\"Pack\",\"Version\":\"1.0.0\"}");
        Files.writeString(pack.resolve("Server/Prefabs/Test/Hut.prefab.json"), "{\"version\":1,\"blocks\":["
                + "{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},{\"x\":1,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},"
                + "{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Rock_Stone\"}]}");
        Files.writeString(pack.resolve("Server/Prefabs/Test/Tower.prefab.json"), "{\"version\":1,\"blocks\":["
                + "{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Soil_Dirt\"},{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Soil_Dirt\"},"
                + "{\"x\":0,\"y\":2,\"z\":0,\"name\":\"Soil_Dirt\"}]}");
        // The rules file is written on its own, so a test can replace it on a running server.
        rules(pack, rules);
        return pack;
    }

    private static void rules(Path pack, String rules) throws Exception {
        Files.writeString(pack.resolve("Server/WorldGen/StructureV2/Prefabs/rules.json"), rules);
    }

    /**
     * extra is pasted after the Pattern object, so it has to begin with a comma; the prefab always
     * resolves under Test/.
     */
    private static String rule(String id, String prefab, int spacing, String extra) {
        return "{\"Id\":\"" + id + "\",\"Prefab\":\"Test/" + prefab + "\",\"Pattern\":{\"GridGenerator\":{\"Spacing\":"
                + spacing + "}}" + extra + "}";
    }

    /** Hut on a 128 grid (points 64 + 128 k), Tower on a 256 grid (points 128 + 256 k). */
    private static final String TWO = "[" + rule("Hut", "Hut", 128, "") + "," + rule("Tower", "Tower", 256, "") + "]";

    /**
     * The path is relative to dir, and parents are created. This is used to place settings or
     * worldgen files before a boot.
     */
    private void file(String path, String text) throws Exception {
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), text);
    }

    /** Types {@code line} until the output holds {@code text} (15 s at most); returns the output. */
    private static String poll(StandInServer server, String line, String text) throws InterruptedException {
        // Retypes the command every 300 ms, because an early answer can come before the placement
        // has happened.
        long end = System.currentTimeMillis() + 15_000;
        while (!server.output().contains(text) && System.currentTimeMillis() < end) {
            server.console(line);
            Thread.sleep(300);
        }
        assertTrue(server.output().contains(text), "missing: " + text);
        return server.output();
    }

    /** The rows of the last /sv2 list answer: entry id and x, z. */
    private static List<String> lastList(StandInServer server) {
        String out = server.output();
        // Starts at the last list header, so rows from earlier answers are not counted.
        Matcher m = ROW.matcher(out.substring(out.lastIndexOf("recorded spawns in world default")));
        List<String> rows = new ArrayList<>();
        while (m.find()) {
            rows.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
        }
        return rows;
    }

    @Test
    void structuresArePlacedInNewLand() throws Exception {
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), pack(TWO))) {
            server.console("join Alice");
            // Generates land around 1000, 1000. The nearest grid points there are Tower at 128 + 3
            // * 256 = 896 and Hut at 64 + 7 * 128 = 960.
            server.console("tp Alice 1000 70 1000");
            poll(server, "sv2 list", "Tower Tower @ default 896 64 896 (Plains)");
            assertTrue(server.output().contains("Hut Hut @ default 960 64 960 (Plains)"));
            // The hut's base is at y 64, so its upper stone at offset y 1 is at y 65. The tower's
            // third dirt block is at y 66.
            poll(server, "block 960 65 960", "block 960 65 960: Rock_Stone");
            poll(server, "block 896 66 896", "block 896 66 896: Soil_Dirt");
            Path sidecar = dir.resolve("srv/universe/worlds/default/structurev2-spawns.json");
            // Waits up to 4 seconds for the sidecar to be written while the server is still
            // running.
            long end = System.currentTimeMillis() + 4_000;
            while (!(Files.exists(sidecar) && Files.readString(sidecar).contains("Test/Tower"))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // The sidecar is pretty-printed, hence the space after the colon.
            assertTrue(Files.readString(sidecar).contains("\"x\": 896"), "sidecar written while running");
        }
    }

    @Test
    void placedStructuresAreNotPlacedAgainAfterRestart() throws Exception {
        Path pack = pack(TWO);
        Path world = dir.resolve("srv/universe/worlds/default");
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), pack)) {
            server.console("join Alice");
            poll(server, "sv2 list", "8 recorded spawns");
        }
        // Keeps the spawns array as a string, so the later comparison is exact, field by field.
        String spawns = JsonParser.parseString(Files.readString(world.resolve("structurev2-spawns.json")))
                .getAsJsonObject().get("spawns").toString();
        // The land is generated anew, so every chunk is scanned again at the same grid points.
        try (var chunks = Files.walk(world.resolve("chunks"))) {
            // Paths are sorted in reverse, so files and subfolders are deleted before the folders
            // holding them.
            chunks.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), pack)) {
            server.console("join Alice");
            // The two seconds after the gate opens let the regenerated chunks be scanned and any
            // repeat placement happen.
            server.await("Startup gate open");
            Thread.sleep(2_000);
        }
        assertEquals(spawns, JsonParser.parseString(Files.readString(world.resolve("structurev2-spawns.json")))
                .getAsJsonObject().get("spawns").toString(), "the same records, timestamps included");
    }

    @Test
    void reloadsPickUpAChangedRuleFile() throws Exception {
        // The server boots with a single rule, and the file is rewritten before reload.
        Path pack = pack("[" + rule("Hut", "Hut", 128, "") + "]");
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), pack)) {
            rules(pack, "[" + rule("Hut", "Hut", 128, ",\"SpawnChance\":0.5") + ","
                    + rule("Cabin", "Cabin", 128, "") + "]");
            // After the rewrite, the two rules Hut and Cabin are counted.
            server.console("sv2 reload");
            server.await("Reloaded 2 structure rules");
            server.console("sv2 entries");
            server.await("/sv2 spawn Cabin  → Test/Cabin  chance=1.0");
            assertTrue(server.output().contains("/sv2 spawn Hut  → Test/Hut  chance=0.5"));
            server.console("sv2 validate");
            // Test/Cabin has no prefab in the pack, so it is the one reported missing.
            server.await("Validation done: 1 rules OK, 1 prefabs missing.");
            assertTrue(server.output().contains("Rule Cabin: prefab Test/Cabin was not found."));
            // Entries without an Id each take the file name and their position.
            rules(pack, "[{\"Prefab\":\"Test/Tower\",\"Pattern\":{}},{\"Prefab\":\"Test/Hut\",\"Pattern\":{}}]");
            // This is a plain reload, the asset reload path, not /sv2 reload.
            server.console("reload");
            server.console("sv2 entries");
            // The file name rules plus each entry's 1-based position gives rules_1 for Tower and
            // rules_2 for Hut.
            server.await("/sv2 spawn rules_2  → Test/Hut");
            assertTrue(server.output().contains("/sv2 spawn rules_1  → Test/Tower"));
            // The provider gate knows such an entry by the same name: one that requires a provider
            // nobody serves is not placed.
            rules(pack, "[{\"Prefab\":\"Test/Hut\",\"RequiresProvider\":\"isles\",\"Pattern\":{\"GridGenerator\":{\"Spacing\":64}}}]");
            server.console("reload");
            // The join generates chunks, which brings the rule to the provider gate.
            server.console("join Alice");
            server.await("Skipping worldgen of rules_1 - it needs a companion mod");
            server.console("sv2 list");
            assertTrue(server.await("No recorded spawns yet.").contains("No recorded spawns yet."));
        }
    }

    @Test
    void lazyProviderStructuresWaitLatentUntilAPlayerComesNear() throws Exception {
        // Written before boot so the plugin reads a materialize radius of 16.
        file("srv/mods/exampleauthor_StructureV2/settings.json",
                "{\"schemaVersion\":8,\"structures\":{\"lazyBossIslandMaterializeRadius\":16}}");
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), pack(TWO))) {
            // The provider claims every Tower key as lazy. It is registered before anyone joins,
            // so Tower placements are held latent rather than pasted.
            StructureV2Api.get().orElseThrow().registerProvider(new StructureContentProvider() {
                @Override
                public String id() {
                    return "isles";
                }

                @Override
                public boolean handles(String key) {
                    return key != null && key.contains("Tower");
                }

                @Override
                public boolean lazyMaterialize(String key) {
                    return true;
                }
            });
            server.console("join Alice");
            server.console("op Alice");
            // The Tower grid point at 128, 128 is listed latent; its key shows as Test.Tower.
            poll(server, "as Alice sv2 pending", "[latent] Test.Tower @ 128 64 128");
            server.console("block 128 64 128");
            // While latent, nothing has been pasted at the origin.
            server.await("block 128 64 128: Empty");
            // Standing on the point is within the 16-block radius, so the tower is materialized
            // and its top dirt appears at y 66.
            server.console("tp Alice 128 70 128");
            poll(server, "block 128 66 128", "block 128 66 128: Soil_Dirt");
            assertTrue(server.output().contains("Materializing Test.Tower @ default 128 64 128"));
        }
    }

    @Test
    void ruleFieldsAndSettingsRejectCandidates() throws Exception {
        // In the overrides, OffRule is disabled and Overridden gets a spawn chance of 0.
        file("srv/mods/exampleauthor_StructureV2/settings.json", "{\"schemaVersion\":8,\"structures\":{\"overrides\":"
                + "{\"OffRule\":{\"enabled\":false},\"Overridden\":{\"spawnChance\":0}}}}");
        // Only Hut and Tower carry this flag, which lets them stand closer than the others
        // distance allows.
        String ignore = ",\"IgnoreDistanceFromOtherStructures\":true";
        // Hut (64 + 128 k) and Tower (100 + 200 k) stand 51 blocks apart, within the 64 others distance.
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), pack("["
                + rule("Hut", "Hut", 128, ignore) + "," + rule("Tower", "Tower", 200, ignore) + ","
                + rule("Chance0", "Hut", 128, ",\"SpawnChance\":0") + ","
                + rule("DesertOnly", "Hut", 128, ",\"BiomeMask\":[\"Desert\"]") + ","
                + rule("Zone2Only", "Hut", 128, ",\"ZoneMask\":[\"Zone2\"]") + ","
                + rule("OffRule", "Hut", 128, ",\"BiomeSpawnChance\":{\"Plains\":1}") + ","
                + rule("Overridden", "Hut", 128, "") + "]"))) {
            server.console("join Alice");
            // Only Hut and Tower can place. Chance0 and Overridden have chance 0, DesertOnly and
            // Zone2Only do not match the Plains land, and OffRule is disabled even though it sets
            // a Plains chance.
            poll(server, "sv2 list", "8 recorded spawns");
            // Waits, then lists again, so a count that keeps growing past 8 would be caught.
            Thread.sleep(1_000);
            server.console("sv2 list");
            List<String> rows = lastList(server);
            assertEquals(8, rows.size(), rows.toString());
            // 8 rows with 4 towers leaves 4 huts, so both ignoring rules placed alongside each
            // other.
            assertEquals(4, rows.stream().filter(r -> r.startsWith("Tower ")).count(), rows.toString());
        }
    }

    @Test
    void terrainSpacingAndLimitsRejectCandidates() throws Exception {
        // Desert in Zone2, with water at 70 above the y 64 surface. Wet turns terrain checks off
        // and matches both masks, so only Wet's candidates are expected to survive.
        file("srv/universe/worlds/default/worldgen.json", "{\"Biome\":\"Desert\",\"Zone\":\"Zone2\",\"WaterLevel\":70}");
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), pack("["
                + rule("Dry", "Tower", 256, "") + ","
                + rule("Wet", "Hut", 64, ",\"TerrainChecks\":false,\"BiomeMask\":[\"Desert\"],\"ZoneMask\":[\"Zone2\"],"
                        + "\"MinDistanceBetweenStructures\":100,\"MaxInstancesPerWorld\":3") + "]"))) {
            server.console("join Alice");
            // MaxInstancesPerWorld caps Wet at 3.
            poll(server, "sv2 list", "3 recorded spawns");
            Thread.sleep(1_500);
            server.console("sv2 list");
            List<String> rows = lastList(server);
            assertEquals(3, rows.size(), rows.toString());
            // d > 0 excludes each row paired with itself. Any two distinct rows must be at least
            // 100 apart, so neighbouring 64-grid points cannot both hold.
            for (String a : rows) {
                assertTrue(a.startsWith("Wet "), rows.toString());
                for (String b : rows) {
                    String[] p = a.split(" ");
                    String[] q = b.split(" ");
                    double d = Math.hypot(Integer.parseInt(p[1]) - Integer.parseInt(q[1]),
                            Integer.parseInt(p[2]) - Integer.parseInt(q[2]));
                    assertFalse(d > 0 && d < 100, rows.toString());
                }
            }
        }
    }
}
