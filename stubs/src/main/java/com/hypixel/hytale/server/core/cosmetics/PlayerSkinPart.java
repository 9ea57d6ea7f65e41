/*
 * Stand-in for the Hytale server's PlayerSkinPart: one cosmetic part (a haircut, a shirt ...):
 * its model, a greyscale texture tinted by its gradient set and/or flat textures by colour id,
 * optional variants (each with its own model and textures), and for head accessories how much
 * they cover, for haircuts the hair type and whether a covering accessory needs the generic cut.
 */
package com.hypixel.hytale.server.core.cosmetics;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One cosmetic part. */
public class PlayerSkinPart {

    /** How much of the head a head accessory covers. */
    public enum HeadAccessoryType {
        Simple,
        HalfCovering,
        FullyCovering
    }

    /** A variant of a part: its own model and textures. */
    public static class Variant {
        @Nullable
        private final String model;
        @Nullable
        private final String greyscaleTexture;
        @Nullable
        private final Map<String, PlayerSkinPartTexture> textures;

        public Variant(@Nullable String model, @Nullable String greyscaleTexture,
                       @Nullable Map<String, PlayerSkinPartTexture> textures) {
            this.model = model;
            this.greyscaleTexture = greyscaleTexture;
            this.textures = textures;
        }

        @Nullable
        public String getModel() {
            return model;
        }

        @Nullable
        public String getGreyscaleTexture() {
            return greyscaleTexture;
        }

        @Nullable
        public Map<String, PlayerSkinPartTexture> getTextures() {
            return textures;
        }
    }

    @Nonnull
    private final String id;
    @Nullable
    private final String model;
    @Nullable
    private final String greyscaleTexture;
    @Nullable
    private final String gradientSet;
    @Nullable
    private final Map<String, PlayerSkinPartTexture> textures;
    @Nullable
    private final Map<String, Variant> variants;
    @Nonnull
    private final HeadAccessoryType headAccessoryType;
    @Nullable
    private final String hairType;
    private final boolean requiresGenericHaircut;

    public PlayerSkinPart(@Nonnull String id, @Nullable String model, @Nullable String greyscaleTexture,
                          @Nullable String gradientSet, @Nullable Map<String, PlayerSkinPartTexture> textures,
                          @Nullable Map<String, Variant> variants, @Nonnull HeadAccessoryType headAccessoryType,
                          @Nullable String hairType, boolean requiresGenericHaircut) {
        this.id = id;
        this.model = model;
        this.greyscaleTexture = greyscaleTexture;
        this.gradientSet = gradientSet;
        this.textures = textures;
        this.variants = variants;
        this.headAccessoryType = headAccessoryType;
        this.hairType = hairType;
        this.requiresGenericHaircut = requiresGenericHaircut;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    @Nullable
    public String getGreyscaleTexture() {
        return greyscaleTexture;
    }

    /** The gradient set tinting the greyscale texture, or null. */
    @Nullable
    public String getGradientSet() {
        return gradientSet;
    }

    /** Flat textures by colour id, or null. */
    @Nullable
    public Map<String, PlayerSkinPartTexture> getTextures() {
        return textures;
    }

    /** Variants by id, or null when the part has none. */
    @Nullable
    public Map<String, Variant> getVariants() {
        return variants;
    }

    /** For head accessories: how much of the head it covers ({@code Simple} otherwise). */
    @Nonnull
    public HeadAccessoryType getHeadAccessoryType() {
        return headAccessoryType;
    }

    /** For haircuts: the hair type (the generic cut is "Generic" + this). */
    @Nullable
    public String getHairType() {
        return hairType;
    }

    /** For haircuts: whether a half-covering accessory swaps it for the generic cut. */
    public boolean doesRequireGenericHaircut() {
        return requiresGenericHaircut;
    }
}
