/*
 * Stand-in for Questlines Claims' AdminRegion: a world and inclusive block bounds in x and z.
 */
package net.evilcraft.questlinesclaims.data;

import javax.annotation.Nonnull;

/** A protected region. */
public final class AdminRegion {

    private final String worldName;
    private final int minX, minZ, maxX, maxZ;

    public AdminRegion(@Nonnull String worldName, int minX, int minZ, int maxX, int maxZ) {
        this.worldName = worldName;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
    }

    @Nonnull
    public String getWorldName() {
        return worldName;
    }

    public int getBoundsMinX() {
        return minX;
    }

    public int getBoundsMaxX() {
        return maxX;
    }

    public int getBoundsMinZ() {
        return minZ;
    }

    public int getBoundsMaxZ() {
        return maxZ;
    }
}
