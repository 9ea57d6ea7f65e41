/*
 * Interaction handlers: an item whose Use interaction is StructureV2:VoidiceIceWall or
 * StructureV2:VoidiceRepairKit runs the handler a companion plugin registered for that type.
 */
package com.jalrator.structurev2.api;

import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.jalrator.structurev2.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoidiceInteractionTest {

    @TempDir
    Path dir;

    @Test
    void usingAVoidiceItemRunsTheRegisteredHandler() throws Exception {
        // The pack holds a manifest and two items; each item's Use interaction names the handler
        // type that the test registers further down.
        Path pack = dir.resolve("pack");
        Files.createDirectories(pack.resolve("Server/Item/Items"));
        Files.writeString(pack.resolve("manifest.json"), "{\"Group\":\"test\",\"Name\":\"Voidice\",\"Version\":\"1.0.0\"}");
        Files.writeString(pack.resolve("Server/Item/Items/Voidice_Wall.json"),
                "{\"Interactions\": {\"Use\": \"StructureV2:VoidiceIceWall\"}}");
        Files.writeString(pack.resolve("Server/Item/Items/Voidice_Kit.json"),
                "{\"Interactions\": {\"Use\": \"StructureV2:VoidiceRepairKit\"}}");
        // Handlers append here as uses run, and the test reads the list at the end; the final
        // check depends on the order: wall, then kit.
        List<String> ran = new CopyOnWriteArrayList<>();
        try (StandInServer server = StandInServer.boot(dir, pack)) {
            StructureV2Api api = StructureV2Api.get().orElseThrow();
            // The wall handler reads the position of the using entity from the buffer, so the
            // recorded x shows it got the right entity: after the teleport to 7 64 3 it records
            // "wall at x 7.0".
            api.registerInteractionHandler("StructureV2:VoidiceIceWall", (context, buffer, ref) ->
                    ran.add("wall at x " + buffer.getComponent(ref, TransformComponent.getComponentType()).getPosition().x));
            api.registerInteractionHandler("StructureV2:VoidiceRepairKit", (context, buffer, ref) -> ran.add("kit"));
            server.console("join Ann");
            server.console("tp Ann 7 64 3");
            server.console("hold Ann Voidice_Wall");
            server.console("use Ann");
            server.console("hold Ann Voidice_Kit");
            server.console("use Ann");
            // Registering null for the kit type comes before the third use, and the assertion
            // expects exactly two entries, so that use must reach no handler.
            api.registerInteractionHandler("StructureV2:VoidiceRepairKit", null);
            server.console("use Ann");
            // The host line checks the logged use and interaction type, apart from what the
            // handlers recorded.
            assertTrue(server.output().contains("[host] Ann used Voidice_Wall (StructureV2:VoidiceIceWall)"), server.output());
            assertEquals(List.of("wall at x 7.0", "kit"), ran);
        }
    }
}
