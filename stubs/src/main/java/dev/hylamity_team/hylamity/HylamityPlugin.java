/*
 * Stand-in for the Hylamity mod (found by StructureV2 by the class name of its world generator):
 * at setup it reads structures.json from its data folder, [{"Name": "ruin", "MinX": 0, "MinZ": 0,
 * "MaxX": 20, "MaxZ": 20}], and when a world is added it wraps the world's generator in a
 * HylamityStructureWorldGen that lays those structures out.
 */
package dev.hylamity_team.hylamity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import dev.hylamity_team.hylamity.features.structures.worldgen.HylamityStructureWorldGen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** The Hylamity plugin. */
public final class HylamityPlugin extends JavaPlugin {

    private final List<HylamityStructureWorldGen.Definition> definitions = new ArrayList<>();

    public HylamityPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        Path file = getDataDirectory().resolve("structures.json");
        if (Files.isRegularFile(file)) {
            try {
                for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    JsonObject d = e.getAsJsonObject();
                    definitions.add(new HylamityStructureWorldGen.Definition(d.get("Name").getAsString(),
                            d.get("MinX").getAsInt(), d.get("MinZ").getAsInt(),
                            d.get("MaxX").getAsInt(), d.get("MaxZ").getAsInt()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        getEventRegistry().registerGlobal(AddWorldEvent.class, e -> {
            ChunkStore chunks = e.getWorld().getChunkStore();
            if (chunks.getGenerator() instanceof ChunkGenerator base) {
                chunks.setGenerator(new HylamityStructureWorldGen(base, () -> List.copyOf(definitions)));
            }
        });
    }
}
