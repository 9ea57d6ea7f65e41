/*
 * Stand-in for the Hytale server's CosmeticRegistry: every cosmetic part by slot and part id,
 * plus the gradient sets by id. The stand-in's registry is a small fixed table (see
 * CosmeticsModule).
 */
package com.hypixel.hytale.server.core.cosmetics;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** Cosmetic parts by slot, and gradient sets. */
public class CosmeticRegistry {
    private final Map<String, PlayerSkinPart> bodyCharacteristics = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> underwear = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> faces = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> eyes = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> ears = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> mouths = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> facialHairs = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> haircuts = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> eyebrows = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> pants = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> overpants = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> undertops = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> overtops = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> shoes = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> headAccessories = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> faceAccessories = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> earAccessories = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> skinFeatures = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> gloves = new LinkedHashMap<>();
    private final Map<String, PlayerSkinPart> capes = new LinkedHashMap<>();
    private final Map<String, PlayerSkinGradientSet> gradientSets = new LinkedHashMap<>();

    @Nonnull public Map<String, PlayerSkinPart> getBodyCharacteristics() { return bodyCharacteristics; }
    @Nonnull public Map<String, PlayerSkinPart> getUnderwear() { return underwear; }
    @Nonnull public Map<String, PlayerSkinPart> getFaces() { return faces; }
    @Nonnull public Map<String, PlayerSkinPart> getEyes() { return eyes; }
    @Nonnull public Map<String, PlayerSkinPart> getEars() { return ears; }
    @Nonnull public Map<String, PlayerSkinPart> getMouths() { return mouths; }
    @Nonnull public Map<String, PlayerSkinPart> getFacialHairs() { return facialHairs; }
    @Nonnull public Map<String, PlayerSkinPart> getHaircuts() { return haircuts; }
    @Nonnull public Map<String, PlayerSkinPart> getEyebrows() { return eyebrows; }
    @Nonnull public Map<String, PlayerSkinPart> getPants() { return pants; }
    @Nonnull public Map<String, PlayerSkinPart> getOverpants() { return overpants; }
    @Nonnull public Map<String, PlayerSkinPart> getUndertops() { return undertops; }
    @Nonnull public Map<String, PlayerSkinPart> getOvertops() { return overtops; }
    @Nonnull public Map<String, PlayerSkinPart> getShoes() { return shoes; }
    @Nonnull public Map<String, PlayerSkinPart> getHeadAccessories() { return headAccessories; }
    @Nonnull public Map<String, PlayerSkinPart> getFaceAccessories() { return faceAccessories; }
    @Nonnull public Map<String, PlayerSkinPart> getEarAccessories() { return earAccessories; }
    @Nonnull public Map<String, PlayerSkinPart> getSkinFeatures() { return skinFeatures; }
    @Nonnull public Map<String, PlayerSkinPart> getGloves() { return gloves; }
    @Nonnull public Map<String, PlayerSkinPart> getCapes() { return capes; }

    /** Gradient sets by id. */
    @Nonnull public Map<String, PlayerSkinGradientSet> getGradientSets() { return gradientSets; }
}
