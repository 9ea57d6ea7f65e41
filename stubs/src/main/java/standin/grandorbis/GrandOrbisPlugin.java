/*
 * Stand-in for the Grand Orbis world generation mod, which StructureV2 knows only by its biome
 * names ("WGO_..."): when a world is added it wraps the world's flat generator so that every
 * column west of x = 0 lies in the biome named by biome.txt in its data folder (default
 * "WGO_AzureHall_East"); the east keeps its biome. Its package is the stand-in's own, as the
 * plugin never names one.
 */
package standin.grandorbis;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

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
        getEventRegistry().registerGlobal(AddWorldEvent.class, e -> {
            ChunkStore chunks = e.getWorld().getChunkStore();
            if (chunks.getGenerator() instanceof ChunkGenerator base) {
                chunks.setGenerator(new West(base, biome));
            }
        });
    }

    /** The base terrain; columns west of x = 0 in the Grand Orbis biome. */
    private static final class West extends ChunkGenerator {
        private final ChunkGenerator base;
        private final ZoneBiomeResult west;

        West(@Nonnull ChunkGenerator base, @Nonnull String biome) {
            super(base.getHeight(0, 0, 0), base.getZoneBiomeResultAt(0, 0, 0).getZoneResult().getZone().name(),
                    new Biome(biome, new WaterContainer()));
            this.base = base;
            this.west = super.getZoneBiomeResultAt(0, 0, 0);
        }

        @Nonnull
        @Override
        public ZoneBiomeResult getZoneBiomeResultAt(int seed, int x, int z) {
            return x < 0 ? west : base.getZoneBiomeResultAt(seed, x, z);
        }
    }
}
