/*
 * Stand-in for the Hytale server's CosmeticsModule: owns the cosmetic registry and checks player
 * skins against it. The stand-in's registry is the small fixed table built below (one or a few
 * parts per slot, with greyscale+gradient parts, flat-texture parts, a part with variants, half-
 * and fully-covering head accessories and generic haircuts); defaultSkin() is a valid skin made
 * of it, for stand-in players.
 */
package com.hypixel.hytale.server.core.cosmetics;

import com.hypixel.hytale.protocol.PlayerSkin;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The cosmetics registry and skin validation. */
public class CosmeticsModule {

    /** A skin that names a cosmetic the registry does not have. */
    public static class InvalidSkinException extends RuntimeException {
        public InvalidSkinException(@Nonnull String message) {
            super(message);
        }
    }

    private static final CosmeticsModule INSTANCE = new CosmeticsModule();

    @Nonnull
    private final CosmeticRegistry registry = new CosmeticRegistry();

    private CosmeticsModule() {
        fill(registry);
    }

    /** The module. */
    @Nullable
    public static CosmeticsModule get() {
        return INSTANCE;
    }

    /** The registry. */
    @Nullable
    public CosmeticRegistry getRegistry() {
        return registry;
    }

    /**
     * Checks that the skin has a body and that every set slot names a part of its slot
     * ("partId[.colorId[.variantId]]"; only the part id is checked).
     *
     * @throws InvalidSkinException naming the first bad slot
     */
    public void validateSkin(@Nonnull PlayerSkin skin) {
        if (skin.bodyCharacteristic == null || skin.bodyCharacteristic.isBlank()) {
            throw new InvalidSkinException("no body characteristic");
        }
        check("bodyCharacteristic", registry.getBodyCharacteristics(), skin.bodyCharacteristic);
        check("underwear", registry.getUnderwear(), skin.underwear);
        check("face", registry.getFaces(), skin.face);
        check("eyes", registry.getEyes(), skin.eyes);
        check("ears", registry.getEars(), skin.ears);
        check("mouth", registry.getMouths(), skin.mouth);
        check("facialHair", registry.getFacialHairs(), skin.facialHair);
        check("haircut", registry.getHaircuts(), skin.haircut);
        check("eyebrows", registry.getEyebrows(), skin.eyebrows);
        check("pants", registry.getPants(), skin.pants);
        check("overpants", registry.getOverpants(), skin.overpants);
        check("undertop", registry.getUndertops(), skin.undertop);
        check("overtop", registry.getOvertops(), skin.overtop);
        check("shoes", registry.getShoes(), skin.shoes);
        check("headAccessory", registry.getHeadAccessories(), skin.headAccessory);
        check("faceAccessory", registry.getFaceAccessories(), skin.faceAccessory);
        check("earAccessory", registry.getEarAccessories(), skin.earAccessory);
        check("skinFeature", registry.getSkinFeatures(), skin.skinFeature);
        check("gloves", registry.getGloves(), skin.gloves);
        check("cape", registry.getCapes(), skin.cape);
    }

    /** Host side: a valid skin made of the stand-in's cosmetics. */
    @Nonnull
    public static PlayerSkin defaultSkin() {
        PlayerSkin s = new PlayerSkin();
        s.bodyCharacteristic = "Default.02";
        s.underwear = "Boxers.White";
        s.face = "Face_Neutral";
        s.eyes = "Plain_Eyes.Blue";
        s.ears = "Default";
        s.mouth = "Mouth_Default";
        s.haircut = "Short.Brown";
        s.eyebrows = "Medium.Brown";
        s.pants = "Jeans.Blue";
        s.undertop = "Shirt.Green.Long";
        s.shoes = "Boots.Brown";
        s.headAccessory = "Cap.Red";
        return s;
    }

    private static void check(String slot, Map<String, PlayerSkinPart> parts, @Nullable String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        String partId = id.split("\\.", -1)[0];
        if (!parts.containsKey(partId)) {
            throw new InvalidSkinException(slot + " " + id + " is not a known cosmetic");
        }
    }

    // ------------------------------------------------------------------ the fixed table

    private static void fill(CosmeticRegistry r) {
        gradients(r, "Skin", "01", "02", "03", "04");
        gradients(r, "Hair", "Brown", "Black", "Blonde", "Red");
        gradients(r, "Eyes", "Blue", "Green", "Brown");
        gradients(r, "Fabric", "White", "Red", "Green", "Blue", "Brown");

        tinted(r.getBodyCharacteristics(), "Default", "Characters/Player.blockymodel", "Characters/Body_Greyscale.png", "Skin");
        tinted(r.getUnderwear(), "Boxers", "Cosmetics/Underwear/Boxers.blockymodel", "Cosmetics/Underwear/Boxers_Greyscale.png", "Fabric");
        tinted(r.getFaces(), "Face_Neutral", "Cosmetics/Face/Face.blockymodel", "Cosmetics/Face/Face_Neutral.png", null);
        tinted(r.getEars(), "Default", "Cosmetics/Ears/Ears.blockymodel", "Cosmetics/Ears/Ears_Greyscale.png", null);
        tinted(r.getMouths(), "Mouth_Default", "Cosmetics/Mouth/Mouth.blockymodel", "Cosmetics/Mouth/Mouth_Default.png", null);
        tinted(r.getEyes(), "Plain_Eyes", "Cosmetics/Eyes/Eyes.blockymodel", "Cosmetics/Eyes/Plain_Eyes_Greyscale.png", "Eyes");
        tinted(r.getEyebrows(), "Medium", "Cosmetics/Eyebrows/Medium.blockymodel", "Cosmetics/Eyebrows/Medium_Greyscale.png", "Hair");
        haircut(r, "Short", "Short", true);
        haircut(r, "Long", "Long", true);
        haircut(r, "Mohawk", "Short", false);
        haircut(r, "GenericShort", "Short", false);
        haircut(r, "GenericLong", "Long", false);
        tinted(r.getFacialHairs(), "Beard", "Cosmetics/FacialHair/Beard.blockymodel", "Cosmetics/FacialHair/Beard_Greyscale.png", "Hair");
        flat(r.getPants(), "Jeans", "Cosmetics/Pants/Jeans.blockymodel", "Blue", "Black");
        tinted(r.getOverpants(), "Kilt", "Cosmetics/Overpants/Kilt.blockymodel", "Cosmetics/Overpants/Kilt_Greyscale.png", "Fabric");
        Map<String, PlayerSkinPart.Variant> shirt = new LinkedHashMap<>();
        shirt.put("Short", new PlayerSkinPart.Variant("Cosmetics/Undertop/Shirt_Short.blockymodel",
                "Cosmetics/Undertop/Shirt_Short_Greyscale.png", null));
        shirt.put("Long", new PlayerSkinPart.Variant("Cosmetics/Undertop/Shirt_Long.blockymodel", null, null));
        r.getUndertops().put("Shirt", new PlayerSkinPart("Shirt", "Cosmetics/Undertop/Shirt.blockymodel",
                "Cosmetics/Undertop/Shirt_Greyscale.png", "Fabric", null, shirt,
                PlayerSkinPart.HeadAccessoryType.Simple, null, false));
        tinted(r.getOvertops(), "Jacket", "Cosmetics/Overtop/Jacket.blockymodel", "Cosmetics/Overtop/Jacket_Greyscale.png", "Fabric");
        flat(r.getShoes(), "Boots", "Cosmetics/Shoes/Boots.blockymodel", "Brown", "Black");
        tinted(r.getGloves(), "Gloves", "Cosmetics/Gloves/Gloves.blockymodel", "Cosmetics/Gloves/Gloves_Greyscale.png", "Fabric");
        accessory(r, "Cap", PlayerSkinPart.HeadAccessoryType.HalfCovering);
        accessory(r, "Helmet", PlayerSkinPart.HeadAccessoryType.FullyCovering);
        accessory(r, "Headband", PlayerSkinPart.HeadAccessoryType.Simple);
        tinted(r.getFaceAccessories(), "Glasses", "Cosmetics/FaceAccessory/Glasses.blockymodel", "Cosmetics/FaceAccessory/Glasses_Greyscale.png", "Fabric");
        tinted(r.getEarAccessories(), "Earring", "Cosmetics/EarAccessory/Earring.blockymodel", "Cosmetics/EarAccessory/Earring_Greyscale.png", null);
        tinted(r.getSkinFeatures(), "Freckles", "Cosmetics/SkinFeature/Freckles.blockymodel", "Cosmetics/SkinFeature/Freckles.png", null);
        tinted(r.getCapes(), "Cape", "Cosmetics/Cape/Cape.blockymodel", "Cosmetics/Cape/Cape_Greyscale.png", "Fabric");
    }

    private static void gradients(CosmeticRegistry r, String set, String... ids) {
        Map<String, String> g = new LinkedHashMap<>();
        for (String id : ids) {
            g.put(id, "Cosmetics/Gradients/" + set + "/" + id + ".png");
        }
        r.getGradientSets().put(set, new PlayerSkinGradientSet(set, g));
    }

    private static void tinted(Map<String, PlayerSkinPart> slot, String id, String model, String greyscale,
                               @Nullable String gradientSet) {
        slot.put(id, new PlayerSkinPart(id, model, greyscale, gradientSet, null, null,
                PlayerSkinPart.HeadAccessoryType.Simple, null, false));
    }

    private static void flat(Map<String, PlayerSkinPart> slot, String id, String model, String... colors) {
        Map<String, PlayerSkinPartTexture> textures = new LinkedHashMap<>();
        for (String c : colors) {
            textures.put(c, new PlayerSkinPartTexture(model.replace(".blockymodel", "_" + c + ".png")));
        }
        slot.put(id, new PlayerSkinPart(id, model, null, null, textures, null,
                PlayerSkinPart.HeadAccessoryType.Simple, null, false));
    }

    private static void haircut(CosmeticRegistry r, String id, String hairType, boolean requiresGeneric) {
        r.getHaircuts().put(id, new PlayerSkinPart(id, "Cosmetics/Haircut/" + id + ".blockymodel",
                "Cosmetics/Haircut/" + id + "_Greyscale.png", "Hair", null, null,
                PlayerSkinPart.HeadAccessoryType.Simple, hairType, requiresGeneric));
    }

    private static void accessory(CosmeticRegistry r, String id, PlayerSkinPart.HeadAccessoryType type) {
        r.getHeadAccessories().put(id, new PlayerSkinPart(id, "Cosmetics/HeadAccessory/" + id + ".blockymodel",
                "Cosmetics/HeadAccessory/" + id + "_Greyscale.png", "Fabric", null, null, type, null, false));
    }
}
