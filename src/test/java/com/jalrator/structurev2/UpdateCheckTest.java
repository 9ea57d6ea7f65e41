/*
 * J15: the update check asks the stand-in update service (on the loopback port the build sets in
 * structurev2.updateApi) about StructureV2 and, when it is loaded, the DungeonBosses add-on.
 */
package com.jalrator.structurev2;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateApiService;

import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateCheckTest {

    @TempDir
    Path dir;

    /** The add-on the check also watches; here a plugin that does nothing. */
    public static final class Bosses extends JavaPlugin {
        public Bosses(@Nonnull JavaPluginInit init) {
            super(init);
        }
    }

    @Test
    void checkAfterStartReportsBothPlugins() throws Exception {
        Path files = Files.writeString(dir.resolve("files.properties"),
                "1445396=StructureV2-9.0.0.jar\n1746457=DungeonBosses-1.2.0.jar\n");
        HttpServer api = UpdateApiService.start(URI.create(System.getProperty("structurev2.updateApi")).getPort(), files);
        Path bosses = Files.createDirectories(dir.resolve("bosses"));
        Files.writeString(bosses.resolve("manifest.json"), "{\"Group\": \"modauthor\", \"Name\": \"DungeonBosses\","
                + " \"Version\": \"1.2.0\", \"Main\": \"" + Bosses.class.getName() + "\"}");
        try (StandInServer server = StandInServer.boot(dir.resolve("srv"), bosses)) {
            Thread.sleep(19_000);
            String out = server.await("DungeonBosses up to date (1.2.0)");
            assertTrue(out.contains("[StructureV2] StructureV2 9.0.0 is on CurseForge (installed "));
            assertTrue(out.contains("[StructureV2] DungeonBosses up to date (1.2.0)"));
        } finally {
            api.stop(0);
        }
    }
}
