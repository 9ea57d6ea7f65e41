/*
 * The admin page (/sv2 admin, or StructureV2Api.openAdminPage) on a world with recorded
 * structures: the header and each tab driven through the stand-in client's click and read with
 * screen. No command may target an element its .ui document lacks (the stand-in prints ui-error).
 */
package com.jalrator.structurev2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.PlayerSessions;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.AdminLink;
import com.jalrator.structurev2.api.StructureV2Api;
import com.jalrator.structurev2.support.DiscordInvite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test boots its own server from the world built by world, keeps it in server, and drives
 * Al's admin page through console lines; the shared teardown closes that server and fails the test
 * if any ui-error line was printed.
 */
class AdminPageTest {

    /**
     * JUnit gives each test a fresh empty directory here, so every world build and every settings
     * file starts from nothing.
     */
    @TempDir
    Path dir;

    /**
     * Set by each test before it drives the page; if world throws first, it stays null and the
     * teardown skips both the close and the ui-error check.
     */
    private StandInServer server;

    /**
     * Boots with a pack of two rules (Tower: Test/Tower; Hut: Test/Hut and Test/Tower) and a ledger
     * holding a Hut at 100 64 -60 and Towers at -50 64 80 and -60 64 90; Al joins as an operator.
     */
    static StandInServer world(Path dir) throws Exception {
        // The pack root holds a manifest, the rule file and the prefab files that the rules name.
        Path pack = dir.resolve("pack");
        Files.createDirectories(pack.resolve("Server/WorldGen/StructureV2/Prefabs"));
        Files.createDirectories(pack.resolve("Server/Prefabs/Test"));
        Files.writeString(pack.resolve("manifest.json"), "{\"Group\": \"test\", \"Name\": \"Towers\", \"Version\": \"1.0.0\"}");
        // Hut names two prefabs, so it has two variants; this is why the Prefabs tab shows "Hut
        // ×2" and the preview label reads "1 / 2".
        Files.writeString(pack.resolve("Server/WorldGen/StructureV2/Prefabs/Towers.json"),
                "[{\"Id\": \"Tower\", \"Prefab\": \"Test/Tower\", \"Pattern\": {}},"
                        + "{\"Id\": \"Hut\", \"Prefab\": [\"Test/Hut\", \"Test/Tower\"], \"Pattern\": {}}]");
        // ring(3, 2) gives 8 edge columns of 2 blocks, 16 blocks in all, and ring(5, 6) gives 16
        // edge columns of 6 blocks, 96 in all; the preview assertions wait for exactly these
        // counts.
        Files.writeString(pack.resolve("Server/Prefabs/Test/Hut.prefab.json"), ring(3, 2));
        Files.writeString(pack.resolve("Server/Prefabs/Test/Tower.prefab.json"), ring(5, 6));
        Path worldDir = Files.createDirectories(dir.resolve("universe/worlds/default"));
        // Three recorded spawns, so the admin header's spawn stat reads 3; each entry's box comes
        // from spawn's size argument.
        Files.writeString(worldDir.resolve("structurev2-spawns.json"), "{\"version\": 3, \"spawns\": ["
                + spawn("Test.Hut", 100, -60, 2) + "," + spawn("Test.Tower", -50, 80, 4) + ","
                + spawn("Test.Tower", -60, 90, 4) + "]}");
        StandInServer s = StandInServer.boot(dir, pack);
        // Al must be online before op can target him, and every later page command is sent as Al.
        s.console("join Al");
        s.console("op Al");
        return s;
    }

    /** A prefab: a hollow square of stone, w wide and h high. */
    private static String ring(int w, int h) {
        // The anchor sits at the prefab's corner, and the block list is written by hand as JSON.
        StringBuilder sb = new StringBuilder("{\"anchorX\": 0, \"anchorY\": 0, \"anchorZ\": 0, \"blocks\": [");
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < w; z++) {
                // For interior columns the y loop runs zero times, so only cells with x or z equal
                // to 0 or w - 1 get blocks; w must be at least 2, since w = 1 makes w - 1 a zero
                // divisor and throws ArithmeticException once h is above 0.
                for (int y = 0; y < h && (x % (w - 1) == 0 || z % (w - 1) == 0); y++) {
                    // A comma goes before every block except the first, which is found by the
                    // builder still ending in the opening bracket.
                    sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                            .append("{\"x\":").append(x).append(",\"y\":").append(y).append(",\"z\":").append(z)
                            .append(",\"name\":\"Rock_Stone\"}");
                }
            }
        }
        return sb.append("]}").toString();
    }

    /**
     * Builds one ledger entry at y 64 whose box runs from (x, 64, z) to (x + size, 70, z + size);
     * for example, the Hut at 100, -60 with size 2 spans up to 102, 70, -58.
     */
    private static String spawn(String prefab, int x, int z, int size) {
        return "{\"entryId\": \"manual\", \"prefabName\": \"" + prefab + "\", \"worldName\": \"default\", \"x\": " + x
                + ", \"y\": 64, \"z\": " + z + ", \"biomeName\": \"Plains\", \"timestampMs\": 1, \"minX\": " + x
                + ", \"minY\": 64, \"minZ\": " + z + ", \"maxX\": " + (x + size) + ", \"maxY\": 70, \"maxZ\": " + (z + size) + "}";
    }

    /** Runs the console lines and returns what they printed. */
    static String run(StandInServer s, String... lines) {
        // Only text printed after this mark is returned, so earlier output from the same server
        // does not leak into a caller's check.
        int mark = s.output().length();
        for (String line : lines) {
            s.console(line);
        }
        return s.output().substring(mark);
    }

    /** Repeats {@code screen Al} (up to 5 s) until it shows {@code text}; returns the last screen. */
    static String screenUntil(StandInServer s, String text) throws InterruptedException {
        String screen = "";
        // At most 50 reads with 100 ms sleeps between them, about 4.9 s; if the text never shows,
        // the last screen is still returned and the caller's assertion fails.
        for (int i = 0; i < 50 && !screen.contains(text); i++) {
            // The first read happens at once, so a screen that is already current costs no wait.
            Thread.sleep(i == 0 ? 0 : 100);
            screen = run(s, "screen Al");
        }
        return screen;
    }

    @AfterEach
    void noUiErrors() {
        if (server != null) {
            // Closing first lets the check see everything the server printed, including lines
            // written during shutdown.
            server.close();
            assertFalse(server.output().contains("[ui-error"), "no command or binding misses its element");
        }
    }

    @Test
    void headerAndOverview() throws Exception {
        server = world(dir);
        // The invite click is read in the same screen dump, so its status line is still the latest
        // one shown.
        String out = run(server, "as Al sv2 admin", "click Al #Sv2DiscordButton", "screen Al");
        assertTrue(out.contains("[page Al] open Sv2AdminPage"));
        assertTrue(out.contains("#Sv2StatSpawns TextSpans=\"3\""));
        assertTrue(out.contains("#Sv2StatusLine TextSpans=\"Discord invite sent to your chat: " + DiscordInvite.URL + "\""));
        assertTrue(run(server, "click Al #Sv2Wiki").contains("[chat Al] StructureV2 wiki: https://"));
        // Both rules resolve all their prefab files, so validation finds 2 rules and nothing
        // missing.
        assertTrue(run(server, "click Al #Sv2QuickValidate", "screen Al")
                .contains("#Sv2ValidateResult Visible=true TextSpans=\"Validation: 2 rules OK, 0 prefabs missing."));
        // Only the world "default" exists, hence the count of 1.
        assertTrue(run(server, "click Al #Sv2QuickFlush", "screen Al").contains("Saving structure data of 1 worlds."));
        run(server, "click Al #Sv2QuickReload");
        // The reload message can appear after the click returns, so the screen is polled until it
        // shows.
        assertTrue(screenUntil(server, "Reloaded 2 structure rules.").contains("Reloaded 2 structure rules."));
        // Clearing pending pastes asks first; No must hide the confirm panel, and only Yes runs
        // the clear.
        assertTrue(run(server, "click Al #Sv2QuickClearPending", "screen Al").contains("#Sv2ConfirmPage Visible=true"));
        assertTrue(run(server, "click Al #Sv2ConfirmNo", "screen Al").contains("#Sv2ConfirmPage Visible=false"));
        out = run(server, "click Al #Sv2QuickClearPending", "click Al #Sv2ConfirmYes", "screen Al");
        // Nothing has been pasted yet, so the clear reports 0.
        assertTrue(out.contains("Cleared 0 pending and latent pastes in world default."));
        assertTrue(run(server, "click Al #Sv2CloseButton").contains("[page Al] closed Sv2AdminPage"));
    }

    @Test
    void prefabsTabSearchesFiltersPreviewsPlacesAndEdits() throws Exception {
        server = world(dir);
        // No rule is disabled, so the disabled filter leaves none of the 2 rules listed.
        run(server, "as Al sv2 admin", "click Al #Sv2Tabs Prefabs", "click Al #Sv2PrefabFilter disabled");
        assertTrue(run(server, "screen Al").contains("#Sv2PrefabCount TextSpans=\"0 of 2 structures\""));
        // With the filter back to all, the search "hu" matches Hut but not Tower.
        run(server, "click Al #Sv2PrefabFilter all", "click Al #Sv2PrefabSearch hu");
        assertTrue(screenUntil(server, "1 of 2 structures").contains("#Label TextSpans=\"Hut  ·  Hut ×2\""));
        run(server, "click Al #Sv2PrefabList[0] #SelectButton");
        // Selecting a row sends a preview of the first variant, the 16-block Hut, and the output
        // must also show the switch to Creative.
        assertTrue(server.await("BuilderToolPrefabPreview blocks=16 ").contains("[packet Al] SetGameMode gameMode=Creative"));
        String out = run(server, "screen Al");
        assertTrue(out.contains("#Sv2PrefabName TextSpans=\"Hut  ·  Hut ×2\""));
        assertTrue(out.contains("#Value TextSpans=\"/sv2 spawn Hut[:variant]\""));
        assertTrue(out.contains("#Sv2PreviewVariantLabel TextSpans=\"1 / 2\""));
        // The next variant is the Tower prefab, so the preview grows to 96 blocks and the title
        // changes.
        run(server, "click Al #Sv2PreviewNext");
        server.await("BuilderToolPrefabPreview blocks=96 ");
        assertTrue(run(server, "screen Al").contains("#Sv2PreviewTitle TextSpans=\"TOWER\""));
        run(server, "click Al #Sv2PrefabPlace");
        // Placing runs after the click returns, so the screen is polled for the paste status.
        assertTrue(screenUntil(server, "Pasted Hut").contains("#Sv2StatusLine TextSpans=\"Pasted Hut -> "));
        // Edit leaves the preview, which is why Adventure mode comes back, and opens the settings
        // structures page with Hut filled in.
        out = run(server, "click Al #Sv2PrefabEdit", "screen Al");
        assertTrue(out.contains("[packet Al] SetGameMode gameMode=Adventure"));
        assertTrue(out.contains("#Sv2SPageStructures Visible=true"));
        assertTrue(out.contains("Value=\"Hut\""));
    }

    @Test
    void spawnsTabGuidesTeleportsRemovesAndClears() throws Exception {
        server = world(dir);
        // Sort by name, a mod filter and the search "hut" narrow the three recorded spawns to the
        // single Hut.
        run(server, "as Al sv2 admin", "click Al #Sv2Tabs Spawns", "click Al #Sv2SpawnSort name",
                "click Al #Sv2SpawnMod StructureV2", "click Al #Sv2SpawnSearch hut");
        String out = screenUntil(server, "1 of 3 spawns");
        assertTrue(out.contains("#Label TextSpans=\"#0  manual  ·  Hut\""));
        // 117 is the rounded horizontal distance √(100² + 60²) ≈ 116.6 from x 0, z 0 to the Hut at
        // 100, -60.
        assertTrue(out.contains("#Badge TextSpans=\"117 m\""));
        // Selecting a spawn row sets the compass target; holding the compass then brings up its
        // HUD card.
        run(server, "click Al #Sv2SpawnList[0] #SelectButton", "hold Al Sv2_Structure_Compass");
        assertTrue(run(server, "screen Al").contains("Your compass now points to Hut."));
        assertTrue(screenUntil(server, "117 blocks north-east").contains("#Sv2CompassHudTarget TextSpans=\"Hut\""));
        // ActionA teleports to the spawn and also closes the admin page, so the page is reopened
        // before the next step.
        out = run(server, "click Al #Sv2SpawnList[0] #ActionA");
        assertTrue(out.contains("[chat Al] Teleported to #0 manual."));
        assertTrue(out.contains("[page Al] closed Sv2AdminPage"));
        run(server, "as Al sv2 admin", "click Al #Sv2Tabs Spawns", "click Al #Sv2SpawnSearch hut");
        screenUntil(server, "1 of 3 spawns");
        // ActionB only asks; the entry stays in the record until Yes is clicked.
        run(server, "click Al #Sv2SpawnList[0] #ActionB");
        assertTrue(run(server, "screen Al").contains("Remove spawn #0 (manual) at 100 64 -60 from the record?"));
        out = run(server, "click Al #Sv2ConfirmYes", "screen Al");
        // The search "hut" is still applied, so after the removal no row matches, and only the two
        // Towers remain.
        assertTrue(out.contains("Removed spawn manual.") && out.contains("0 of 2 spawns"));
        // Clear all removes both Towers, leaving nothing, so its button is disabled.
        out = run(server, "click Al #Sv2SpawnClearAll", "click Al #Sv2ConfirmYes", "screen Al");
        assertTrue(out.contains("Cleared 2 recorded spawns in world default."));
        assertTrue(out.contains("#Sv2SpawnClearAll Disabled=true"));
    }

    @Test
    void settingsTabValidatesSavesAndResets() throws Exception {
        server = world(dir);
        // 300 lies outside the accepted range of 0 to 256, so saving must show the fauna error.
        run(server, "as Al sv2 admin", "click Al #Sv2Tabs Settings", "click Al #Sv2SetFauna 300",
                "click Al #Sv2GlobalSave");
        assertTrue(run(server, "screen Al").contains("#Sv2ErrFauna Visible=true TextSpans=\"Enter a whole number from 0 to 256.\""));
        // The status from a save must still show after moving to another category.
        run(server, "click Al #Sv2SetFauna 20", "click Al #Sv2GlobalSave", "click Al #Sv2SCatCompat");
        String out = run(server, "screen Al");
        assertTrue(out.contains("#Sv2SPageCompat Visible=true") && out.contains("Settings saved."));
        // Each value breaks one rule: chance 2, minimum distance -1, biome limit 100001 and slope
        // 65, so all four error labels must show at once.
        run(server, "click Al #Sv2SCatStructures", "click Al #Sv2StructEntry Tower", "click Al #Sv2StructChance 2",
                "click Al #Sv2StructMinOther -1", "click Al #Sv2StructMaxBiome 100001", "click Al #Sv2StructSlope 65",
                "click Al #Sv2StructSave");
        out = run(server, "screen Al");
        for (String error : new String[]{"#Sv2ErrChance Visible=true", "#Sv2ErrDistance Visible=true",
                "#Sv2ErrLimits Visible=true", "#Sv2ErrSlope Visible=true"}) {
            assertTrue(out.contains(error), error);
        }
        // With every value in range, the override saves and the effective chance shows 0.25.
        run(server, "click Al #Sv2StructChance 0.25", "click Al #Sv2StructMinOther 0", "click Al #Sv2StructMaxBiome 3",
                "click Al #Sv2StructSlope 8", "click Al #Sv2StructSave");
        assertTrue(run(server, "screen Al").contains("#Effective TextSpans=\"0.25\""));
        // Gives the save time to reach disk before the test reads settings.json directly.
        server.console("wait 300");
        JsonObject structures = JsonParser.parseString(Files.readString(server.dataDir().resolve("settings.json")))
                .getAsJsonObject().getAsJsonObject("structures");
        // The fauna field is stored as structures.ambientFaunaSoftCap, and Tower's override under
        // structures.overrides.Tower.
        assertEquals(20, structures.get("ambientFaunaSoftCap").getAsInt());
        assertEquals(0.25, structures.getAsJsonObject("overrides").getAsJsonObject("Tower").get("spawnChance").getAsDouble());
        assertTrue(run(server, "click Al #Sv2StructClear", "screen Al").contains("Override for Tower cleared."));
        // Both resets go through a confirm; after the global reset the fauna field shows its
        // default of 12.
        out = run(server, "click Al #Sv2StructResetAll", "click Al #Sv2ConfirmYes", "click Al #Sv2SCatGeneral",
                "click Al #Sv2GlobalReset", "click Al #Sv2ConfirmYes", "screen Al");
        assertTrue(out.contains("Global options reset to defaults.") && out.contains("#Sv2SetFauna Value=12"));
    }

    @Test
    void guideTabAndAdminLinksThroughTheApi() throws Exception {
        server = world(dir);
        StructureV2Api api = StructureV2Api.get().orElseThrow();
        // The link reuses the guide tab's label key, so its button reads "Guide"; its handler
        // answers in chat and returns true.
        api.registerAdminLink(new AdminLink("quests", "structurev2.structurev2.adm.tab.guide", (ref, store, p) -> {
            p.sendMessage(com.hypixel.hytale.server.core.Message.raw("link opened"));
            return true;
        }));
        PlayerRef al = PlayerSessions.online("Al");
        Ref<EntityStore> ref = al.getReference();
        // openAdminPage is run on the world, passed as the executor, and the future's result must
        // be true.
        assertTrue(CompletableFuture.supplyAsync(() -> api.openAdminPage(ref, ref.getStore(), al),
                ref.getStore().getExternalData().getWorld()).get());
        String out = run(server, "click Al #Sv2Tabs Guide", "screen Al");
        assertTrue(out.contains("#Sv2PanelGuide Visible=true"));
        assertTrue(out.contains("#Sv2GuideBody TextSpans=\"StructureV2 places structures"));
        assertTrue(out.contains("#Sv2AdminLink Visible=true Text=\"Guide\""));
        // The click runs the registered handler, whose chat line proves the link reached it.
        assertTrue(run(server, "click Al #Sv2AdminLink").contains("[chat Al] link opened"));
    }
}
