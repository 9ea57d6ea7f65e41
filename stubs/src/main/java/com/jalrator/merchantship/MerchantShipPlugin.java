/*
 * Stand-in for the MerchantShip mod (found by StructureV2 by its API class name): at setup it reads
 * ports.json from its data folder, [{"World": "default", "Id": "p1", "Role": "ABANDONED" | "ACTIVE",
 * "Title": "Old Harbour", "X": 0, "Y": 64, "Z": 0, "Radius": 16}], and serves them through
 * MerchantShipApi until it shuts down.
 */
package com.jalrator.merchantship;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.jalrator.merchantship.api.MerchantShipApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/** The MerchantShip plugin. */
public final class MerchantShipPlugin extends JavaPlugin {

    public MerchantShipPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        Path file = getDataDirectory().resolve("ports.json");
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                MerchantShipApi.addPort(p.get("World").getAsString(), new MerchantShipApi.Port(
                        p.get("Id").getAsString(), p.get("Role").getAsString(), p.get("Title").getAsString(),
                        p.get("X").getAsInt(), p.get("Y").getAsInt(), p.get("Z").getAsInt(),
                        p.get("Radius").getAsInt()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void shutdown() {
        MerchantShipApi.clear();
    }
}
