/*
 * Stand-in for the Hytale protocol's Color: an RGB colour sent to clients, one byte per channel
 * (read them unsigned with {@code & 0xFF}).
 */
package com.hypixel.hytale.protocol;

/** An RGB colour, one byte per channel. */
public class Color {
    public byte red;
    public byte green;
    public byte blue;

    public Color() {
    }

    public Color(byte red, byte green, byte blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.red == red && c.green == green && c.blue == blue;
    }

    @Override
    public int hashCode() {
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }

    @Override
    public String toString() {
        return String.format("#%06x", hashCode());
    }
}
