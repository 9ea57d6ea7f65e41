/*
 * Stand-in for Questlines Claims' API: the claimed chunks (owner per world and chunk) and the
 * admin and guild hall regions.
 */
package net.evilcraft.questlinesclaims.api;

import net.evilcraft.questlinesclaims.data.AdminRegion;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Claims and regions. */
public final class QuestLinesClaimsApi {

    private final Map<String, String> chunks = new ConcurrentHashMap<>();
    private final List<AdminRegion> regions = new CopyOnWriteArrayList<>();
    private final List<AdminRegion> guildHalls = new CopyOnWriteArrayList<>();

    /** The owner of chunk (cx, cz) in {@code world}, or null when unclaimed. */
    @Nullable
    public String getClaimAtChunk(@Nonnull String world, int cx, int cz) {
        return chunks.get(world + "/" + cx + "/" + cz);
    }

    /** Claims chunk (cx, cz) in {@code world} for {@code owner}. */
    public void claimChunk(@Nonnull String world, int cx, int cz, @Nonnull String owner) {
        chunks.put(world + "/" + cx + "/" + cz, owner);
    }

    /** The admin regions (live list). */
    @Nonnull
    public List<AdminRegion> getAllRegions() {
        return regions;
    }

    /** The guild hall regions (live list). */
    @Nonnull
    public List<AdminRegion> getAllGuildHallRegions() {
        return guildHalls;
    }
}
