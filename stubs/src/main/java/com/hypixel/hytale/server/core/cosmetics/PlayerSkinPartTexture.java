/*
 * Stand-in for the Hytale server's PlayerSkinPartTexture: one flat-coloured texture of a
 * cosmetic part (chosen by a colour id).
 */
package com.hypixel.hytale.server.core.cosmetics;

import javax.annotation.Nonnull;

/** A flat-coloured texture of a cosmetic part. */
public class PlayerSkinPartTexture {
    @Nonnull
    private final String texture;

    public PlayerSkinPartTexture(@Nonnull String texture) {
        this.texture = texture;
    }

    /** The texture path. */
    @Nonnull
    public String getTexture() {
        return texture;
    }
}
