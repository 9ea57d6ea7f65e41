/*
 * Stand-in for the Grand Orbis world generation mod, which StructureV2 knows only by its biome
 * names ("WGO_..."): when a world is added it replaces the world's flat generator with one whose
 * biome is named by biome.txt in its data folder (default "WGO_AzureHall_East"). Its package is
 * the stand-in's own, as the plugin never names one.
 */
package standin.grandorbis;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/** The Grand Orbis plugin: a world in one of its biomes. */
public final class GrandOrbisPlugin extends JavaPlugin {

    public GrandOrbisPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        Path file = getDataDirectory().resolve("biome.txt");
        String biome;
        try {
            biome = Files.isRegularFile(file) ? Files.readString(file).strip() : "WGO_AzureHall_East";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        getEventRegistry().registerGlobal(AddWorldEvent.class, e -> e.getWorld().getChunkStore().setGenerator(
                new ChunkGenerator(ChunkGenerator.DEFAULT_HEIGHT, ChunkGenerator.DEFAULT_ZONE,
                        new Biome(biome, new WaterContainer()))));
    }
}
