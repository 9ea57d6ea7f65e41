/*
 * Stand-in for the SimpleClaims mod (found by StructureV2 by its class names): at setup it reads
 * claims.json from its data folder, {"Chunks": [{"World": "default", "X": 0, "Z": 0, "Owner":
 * "Ann"}]}, into the ClaimManager, which it serves until it shuts down.
 */
package com.buuz135.simpleclaims;

import com.buuz135.simpleclaims.claim.ClaimManager;
import com.buuz135.simpleclaims.claim.chunk.ChunkInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/** The SimpleClaims plugin. */
public final class SimpleClaimsPlugin extends JavaPlugin {

    public SimpleClaimsPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        ClaimManager manager = new ClaimManager();
        Path file = getDataDirectory().resolve("claims.json");
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                for (JsonElement e : root.getAsJsonArray("Chunks")) {
                    JsonObject c = e.getAsJsonObject();
                    manager.claim(c.get("World").getAsString(), new ChunkInfo(c.get("X").getAsInt(),
                            c.get("Z").getAsInt(), c.has("Owner") ? c.get("Owner").getAsString() : "?"));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        ClaimManager.install(manager);
    }

    @Override
    protected void shutdown() {
        ClaimManager.install(null);
    }
}
