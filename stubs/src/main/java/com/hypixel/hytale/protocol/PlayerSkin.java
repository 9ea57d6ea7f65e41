/*
 * Stand-in for the Hytale protocol's PlayerSkin: a player's character look, one cosmetic id per
 * slot, each written "partId[.colorId[.variantId]]" (null or blank = empty slot).
 */
package com.hypixel.hytale.protocol;

import javax.annotation.Nonnull;

/** The cosmetic ids of a player's character, one per slot. */
public class PlayerSkin {
    public String bodyCharacteristic;
    public String underwear;
    public String face;
    public String eyes;
    public String ears;
    public String mouth;
    public String facialHair;
    public String haircut;
    public String eyebrows;
    public String pants;
    public String overpants;
    public String undertop;
    public String overtop;
    public String shoes;
    public String headAccessory;
    public String faceAccessory;
    public String earAccessory;
    public String skinFeature;
    public String gloves;
    public String cape;

    public PlayerSkin() {
    }

    /** A copy of {@code other}. */
    public PlayerSkin(@Nonnull PlayerSkin other) {
        this.bodyCharacteristic = other.bodyCharacteristic;
        this.underwear = other.underwear;
        this.face = other.face;
        this.eyes = other.eyes;
        this.ears = other.ears;
        this.mouth = other.mouth;
        this.facialHair = other.facialHair;
        this.haircut = other.haircut;
        this.eyebrows = other.eyebrows;
        this.pants = other.pants;
        this.overpants = other.overpants;
        this.undertop = other.undertop;
        this.overtop = other.overtop;
        this.shoes = other.shoes;
        this.headAccessory = other.headAccessory;
        this.faceAccessory = other.faceAccessory;
        this.earAccessory = other.earAccessory;
        this.skinFeature = other.skinFeature;
        this.gloves = other.gloves;
        this.cape = other.cape;
    }
}
