/*
 * Stand-in for the Hytale server's PlayerSkinGradientSet: a named set of colour gradients that
 * tint greyscale part textures (e.g. skin tones, hair colours), by gradient id.
 */
package com.hypixel.hytale.server.core.cosmetics;

import java.util.Map;

import javax.annotation.Nonnull;

/** Colour gradients by id. */
public class PlayerSkinGradientSet {
    @Nonnull
    private final String id;
    @Nonnull
    private final Map<String, String> gradients;

    /**
     * @param gradients gradient id to gradient texture path
     */
    public PlayerSkinGradientSet(@Nonnull String id, @Nonnull Map<String, String> gradients) {
        this.id = id;
        this.gradients = Map.copyOf(gradients);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /** Gradient id to gradient texture path. */
    @Nonnull
    public Map<String, String> getGradients() {
        return gradients;
    }
}
