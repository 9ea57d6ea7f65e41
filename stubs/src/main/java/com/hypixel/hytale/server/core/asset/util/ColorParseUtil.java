/*
 * Stand-in for the Hytale server's ColorParseUtil: colour conversions (protocol Color to a packed
 * ARGB int, and "#rrggbb" text to a Color for the stand-in's asset files).
 */
package com.hypixel.hytale.server.core.asset.util;

import com.hypixel.hytale.protocol.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Colour conversions. */
public final class ColorParseUtil {
    private ColorParseUtil() {
    }

    /** The colour as 0xAARRGGBB with alpha 0xFF; null gives 0. */
    public static int colorToARGBInt(@Nullable Color color) {
        if (color == null) {
            return 0;
        }
        return 0xFF000000 | (color.red & 0xFF) << 16 | (color.green & 0xFF) << 8 | (color.blue & 0xFF);
    }

    /** Host side: parses "#rrggbb" (or "rrggbb"); null when the text is not such a colour. */
    @Nullable
    public static Color parseHex(@Nullable String text) {
        if (text == null) {
            return null;
        }
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.length() != 6) {
            return null;
        }
        try {
            int rgb = Integer.parseInt(hex, 16);
            return fromRgb(rgb);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Host side: a Color from 0xRRGGBB. */
    @Nonnull
    public static Color fromRgb(int rgb) {
        return new Color((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
    }
}
