/*
 * The /sv2 commands typed at the stand-in console or in chat by a joined player answer in
 * rendered text: the info commands, the ledger queries over a hand-placed structurev2-spawns.json,
 * clear/confirm and pending/clear, and the refusals (console, missing permission, non-owner).
 */
package com.jalrator.structurev2;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Sv2CommandsTest {

    @TempDir
    Path dir;

    /**
     * Blocks in server.await until the output holds the text, then asserts on what await returned,
     * so a timeout fails with the missing line named in the message.
     */
    private static void expect(StandInServer server, String text) throws InterruptedException {
        assertTrue(server.await(text).contains(text), "missing: " + text);
    }

    /**
     * Scans the whole output so far: a message key with this doubled prefix that reaches the
     * console or chat unrendered fails the test.
     */
    private static void noRawKeys(StandInServer server) {
        assertFalse(server.output().contains("structurev2.structurev2."), "a key was not rendered");
    }

    /** Places a ledger: {@code near} spawns 10 apart by the origin, {@code far} far off, 1 pending, 2 latent. */
    private void ledger(int near, int far) throws Exception {
        // Worked example for ledger(20, 35): indices 0 to 19 are ruins at x = 10 * i, z 5, prefab
        // Ruins/Small_i; indices 20 to 54 are towers at x = 3000 + i, z 3000. The last one, index
        // 54, sits at 3054 64 3000.
        StringBuilder spawns = new StringBuilder();
        for (int i = 0; i < near + far; i++) {
            boolean n = i < near;
            // Puts a comma before every element except the first, so the array stays valid JSON.
            spawns.append(i == 0 ? "" : ",").append(String.format(
                    "{\"entryId\":\"%s\",\"prefabName\":\"%s\",\"x\":%d,\"y\":64,\"z\":%d,\"biomeName\":\"Plains\"}",
                    n ? "ruins" : "tower", n ? "Ruins/Small_" + i : "Tower/Tall", n ? 10 * i : 3000 + i, n ? 5 : 3000));
        }
        // %1$d fills both anchorZ and minZ, and %2$d fills maxZ. The template ends with the
        // closing brace of the object it is appended into, so each pending or latent entry opens
        // its own brace and the box closes it.
        String box = "\"anchorX\":5000,\"anchorY\":60,\"anchorZ\":%1$d,\"minX\":5000,\"minY\":60,\"minZ\":%1$d,"
                + "\"maxX\":5010,\"maxY\":70,\"maxZ\":%2$d}";
        // StandInServer.boot(dir) uses dir as the server root, so the ledger has to sit under
        // universe/worlds/default to be read for world default.
        Path world = dir.resolve("universe").resolve("worlds").resolve("default");
        Files.createDirectories(world);
        // This gives one pending paste at z 5000 and two latent islands at z 5200 and z 5400.
        // Those counts produce the later "1 pending pastes, 2 latent" and the isle1 row at 5000 60
        // 5400.
        Files.writeString(world.resolve("structurev2-spawns.json"), "{\"version\":3,\"spawns\":[" + spawns
                + "],\"pending\":[{\"prefabPath\":\"Tower/Tall\",\"claimName\":\"tower\"," + box.formatted(5000, 5010)
                + "],\"latentBossIslands\":[{\"claimName\":\"isle0\"," + box.formatted(5200, 5210)
                + ",{\"claimName\":\"isle1\"," + box.formatted(5400, 5410) + "]}");
    }

    @Test
    void infoCommandsAnswerFromConsoleAndPlayer() throws Exception {
        // The pack's single rule points at a prefab that does not exist. That is why reload counts
        // 1 rule and validate reports 0 OK and 1 missing.
        Path pack = dir.resolve("pack");
        Path rules = pack.resolve("Server/WorldGen/StructureV2/Prefabs");
        Files.createDirectories(rules);
        Files.writeString(pack.resolve("manifest.json"), "{\"Group\":\"t\",\"Name\":\"Pack\",\"Version\":\"1.0.0\"}");
        Files.writeString(rules.resolve("ruin.json"), "{\"Id\":\"Ruin\",\"Prefab\":\"Missing/Ruin\",\"Pattern\":{}}");
        // The server root and the pack are separate folders here, so the pack is not also read as
        // a world directory.
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), pack)) {
            server.console("sv2");
            expect(server, "[console] Usage: /sv2 <admin | reload | list");
            server.console("sv2 reload");
            expect(server, "[console] Reloaded 1 structure rules.");
            // The structv2 alias reaches the same command tree as sv2.
            server.console("structv2 flush");
            expect(server, "[console] Saving structure data of 1 worlds.");
            server.console("sv2 validate");
            expect(server, "[console] Rule Ruin: prefab Missing/Ruin was not found.");
            expect(server, "[console] Validation done: 0 rules OK, 1 prefabs missing.");
            // The player has to be op before the player-only commands answer; the refusals test
            // shows a non-op getting a permission error.
            server.console("join Alice");
            server.console("op Alice");
            server.console("as Alice /sv2 entries");
            expect(server, "[chat Alice] 1 structure rules:");
            expect(server, "[chat Alice]   /sv2 spawn Ruin  \u2192 Missing/Ruin  chance=1.0");
            noRawKeys(server);
        }
    }

    @Test
    void listTpAndNearbyReadAHandPlacedLedger() throws Exception {
        // The 55 records span two pages, and the first page points to the second.
        ledger(20, 35);
        try (StandInServer server = StandInServer.boot(dir)) {
            server.console("sv2 list");
            expect(server, "[console] 55 recorded spawns in world default (page 1 of 2):");
            expect(server, "[console] More on the next page: /sv2 list 2 (of 2)");
            server.console("sv2 list 2 --world default");
            // This is index 54, the last tower traced in ledger(): x 3000 + 54 = 3054, z 3000.
            expect(server, "[console]   [54] tower Tall @ default 3054 64 3000 (Plains)");
            server.console("sv2 list --world nope");
            expect(server, "[console] No recorded spawns in world nope.");
            server.console("join Alice");
            server.console("op Alice");
            server.console("as Alice /sv2 nearby");
            expect(server, "[chat Alice]   ruins Small 19 @ 190 64 5 (~190m)");
            // Index 3 is a ruins record at x 10 * 3 = 30, z 5.
            server.console("as Alice /sv2 tp 3");
            expect(server, "[chat Alice] Teleported to ruins at 30 64 5.");
            // This gives the teleport time to apply, so the next radius query is measured from 30
            // 64 5.
            server.console("wait 200");
            server.console("as Alice /sv2 nearby --radius 15");
            // From x 30, a radius of 15 reaches the ruins at x 20, 30 and 40, which are 10 blocks
            // apart. That makes 3 hits.
            expect(server, "[chat Alice] 3 recorded spawns within 15 blocks:");
            assertFalse(server.output().contains("list shortened"), "exactly 20 hits were all shown");
            server.console("as Alice /sv2 tp 55");
            // The 55 records carry indices 0 to 54, so 55 is one past the end.
            expect(server, "[chat Alice] No spawn with that index. The highest index is 54.");
            server.console("as Alice /sv2 tp x");
            // The argument parser rejects a non-integer before the command body runs.
            expect(server, "[chat Alice] 'x' is not a valid integer.");
            noRawKeys(server);
        }
    }

    @Test
    void pendingClearAndClearConfirmForgetTheLedger() throws Exception {
        ledger(2, 0);
        try (StandInServer server = StandInServer.boot(dir)) {
            // Waits until the world's ledger has been restored, so pending and clear act on the
            // placed records.
            server.await("[StructureV2] World default restore");
            server.console("join Alice");
            server.console("op Alice");
            // A confirm is accepted only after a /sv2 clear in the same world; with no earlier
            // clear it is refused.
            server.console("as Alice /sv2 clear confirm");
            expect(server, "[chat Alice] Nothing to confirm. Run /sv2 clear in this world first.");
            server.console("as Alice /sv2 pending");
            expect(server, "[chat Alice] World default: 1 pending pastes, 2 latent.");
            expect(server, "[chat Alice]   [latent] isle1 @ 5000 60 5400 ROTATION_0");
            server.console("as Alice /sv2 pending clear");
            // 1 pending plus 2 latent gives the 3 cleared.
            expect(server, "[chat Alice] Cleared 3 pending and latent pastes in world default.");
            server.console("as Alice /sv2 clear");
            expect(server, "[chat Alice] This forgets all 2 recorded structure spawns in world default.");
            server.console("as Alice /sv2 clear confirm");
            expect(server, "[chat Alice] Cleared 2 recorded spawns in world default.");
            server.console("sv2 list");
            expect(server, "[console] No recorded spawns yet.");
            noRawKeys(server);
        }
        // The server was closed, so this reads the ledger as saved on shutdown. Whitespace is
        // stripped because the file is written pretty-printed.
        String saved = Files.readString(dir.resolve("universe/worlds/default/structurev2-spawns.json"));
        assertTrue(saved.replaceAll("\\s", "").contains("\"spawns\":[],\"pending\":[],\"latentBossIslands\":[]"), saved);
    }

    @Test
    void refusalsAreReadable() throws Exception {
        try (StandInServer server = StandInServer.boot(dir)) {
            // The admin page needs a player, so the console is refused.
            server.console("sv2 admin");
            expect(server, "[console] This command can only be used by a player.");
            server.console("sv2 exportskin other Nobody");
            expect(server, "[console] No player named 'Nobody' is online.");
            server.console("join Bob");
            // This player never got op, so permission-gated commands are refused.
            server.console("as Bob /sv2 list");
            expect(server, "[chat Bob] You do not have permission to use this command.");
            // Unlike list, this command answers a player without op.
            server.console("as Bob /sv2dc");
            expect(server, "[chat Bob] [StructureV2] Discord: https://");
            expect(server, "[chat Bob] Click the link above to join the StructureV2 Discord");
            // The player's UUID does not match the owner, so dev mode is refused.
            server.console("as Bob /sv2devmode");
            expect(server, "[chat Bob] Developer mode is only for the plugin owner.");
            noRawKeys(server);
        }
    }
}
