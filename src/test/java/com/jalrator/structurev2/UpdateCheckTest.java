/*
 * The update check asks the stand-in update service (on the loopback port the build sets in
 * structurev2.updateApi) about StructureV2 and, when it is loaded, the DungeonBosses add-on. The
 * checks' last runs outlive a boot, so the one-minute gap orders the tests.
 */
package com.jalrator.structurev2;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateApiService;

import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateCheckTest {

    @TempDir
    Path dir;

    /** The add-on the check also watches; here a plugin that does nothing. */
    public static final class Bosses extends JavaPlugin {
        /**
         * The plugin loader constructs the add-on's Main class through this constructor.
         */
        public Bosses(@Nonnull JavaPluginInit init) {
            super(init);
        }
    }

    /** Boots with the add-on loaded from a folder holding its manifest. */
    private StandInServer bootWithBosses() throws Exception {
        // The manifest's Main names Bosses, so this folder loads as the add-on at version 1.2.0,
        // which the update lines report.
        Path bosses = Files.createDirectories(dir.resolve("bosses"));
        Files.writeString(bosses.resolve("manifest.json"), "{\"Group\": \"modauthor\", \"Name\": \"DungeonBosses\","
                + " \"Version\": \"1.2.0\", \"Main\": \"" + Bosses.class.getName() + "\"}");
        return StandInServer.boot(dir.resolve("srv"), bosses);
    }

    @Test
    @Order(1)
    void adminButtonWithTheServiceDownShowsFailedAndWaitsAMinute() throws Exception {
        try (StandInServer server = bootWithBosses()) {
            server.console("join Ann");
            server.console("op Ann");
            // Opens the admin page, then presses the add-on's update-check button.
            server.console("as Ann sv2 admin");
            server.console("click Ann #Sv2UpdDb");
            // Gives the failing request time to complete before the screen is dumped.
            Thread.sleep(1500);
            server.console("screen Ann");
            String out = server.await("#Sv2UpdDbText ");
            // Nothing listens on the update port yet, so the fail icon is shown and the latest
            // version prints as "-".
            assertTrue(out.contains("#Sv2UpdDbIcoFail Visible=true"));
            assertTrue(out.contains("Dungeon Bosses 1.2.0 - update check failed (latest: -)"));
            // A second press within a minute is refused instead of checking again.
            server.console("click Ann #Sv2UpdDb");
            server.console("screen Ann");
            assertTrue(server.await("ran less than a minute ago").contains("ran less than a minute ago"));
        }
    }

    @Test
    @Order(2)
    void checkAfterStartReportsBothPluginsAndTellsAJoiningOp() throws Exception {
        // Maps project file ids to jar names. The service offers StructureV2 9.0.0, newer than the
        // installed one, and DungeonBosses 1.2.0, equal to the installed one.
        Path files = Files.writeString(dir.resolve("files.properties"),
                "1445396=StructureV2-9.0.0.jar\n1746457=DungeonBosses-1.2.0.jar\n");
        // The port is taken from the same system property the plugin reads, so the check reaches
        // this service.
        HttpServer api = UpdateApiService.start(URI.create(System.getProperty("structurev2.updateApi")).getPort(), files);
        try (StandInServer server = bootWithBosses()) {
            // Leaves the check run after start time to finish before its log lines are awaited.
            Thread.sleep(19_000);
            String out = server.await("DungeonBosses up to date (1.2.0)");
            assertTrue(out.contains("[StructureV2] StructureV2 9.0.0 is on CurseForge (installed "));
            assertTrue(out.contains("[StructureV2] DungeonBosses up to date (1.2.0)"));
            // Granting op before the join means the joining player gets the new-version notice.
            server.console("op Bob");
            server.console("join Bob");
            assertTrue(server.await("[chat Bob] [StructureV2] Version 9.0.0 is available").contains("[chat Bob] [StructureV2] Version 9.0.0"));
        } finally {
            // stop(0) runs in finally, so the port is freed even when an assertion fails.
            api.stop(0);
        }
    }
}
