/*
 * Stand-in for the Questlines Claims mod (found by StructureV2 by its class names): at setup it
 * reads claims.json from its data folder, {"Chunks": [{"World": "default", "X": 0, "Z": 0,
 * "Owner": "Ann"}], "Regions": [{"World", "MinX", "MinZ", "MaxX", "MaxZ"}], "GuildHalls": [same]},
 * and serves them through getInstance().getApi() until it shuts down.
 */
package net.evilcraft.questlinesclaims;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import net.evilcraft.questlinesclaims.api.QuestLinesClaimsApi;
import net.evilcraft.questlinesclaims.data.AdminRegion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The Questlines Claims plugin. */
public final class QuestLinesClaimsPlugin extends JavaPlugin {

    @Nullable
    private static volatile QuestLinesClaimsPlugin instance;

    private final QuestLinesClaimsApi api = new QuestLinesClaimsApi();

    public QuestLinesClaimsPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /** The set-up plugin, or null. */
    @Nullable
    public static QuestLinesClaimsPlugin getInstance() {
        return instance;
    }

    @Nonnull
    public QuestLinesClaimsApi getApi() {
        return api;
    }

    @Override
    protected void setup() {
        Path file = getDataDirectory().resolve("claims.json");
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                for (JsonElement e : array(root, "Chunks")) {
                    JsonObject c = e.getAsJsonObject();
                    api.claimChunk(c.get("World").getAsString(), c.get("X").getAsInt(), c.get("Z").getAsInt(),
                            c.has("Owner") ? c.get("Owner").getAsString() : "?");
                }
                api.getAllRegions().addAll(regions(root, "Regions"));
                api.getAllGuildHallRegions().addAll(regions(root, "GuildHalls"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        instance = this;
    }

    @Override
    protected void shutdown() {
        instance = null;
    }

    @Nonnull
    private static JsonArray array(@Nonnull JsonObject root, @Nonnull String key) {
        return root.has(key) ? root.getAsJsonArray(key) : new JsonArray();
    }

    @Nonnull
    private static List<AdminRegion> regions(@Nonnull JsonObject root, @Nonnull String key) {
        List<AdminRegion> out = new ArrayList<>();
        for (JsonElement e : array(root, key)) {
            JsonObject r = e.getAsJsonObject();
            out.add(new AdminRegion(r.get("World").getAsString(), r.get("MinX").getAsInt(), r.get("MinZ").getAsInt(),
                    r.get("MaxX").getAsInt(), r.get("MaxZ").getAsInt()));
        }
        return out;
    }
}
