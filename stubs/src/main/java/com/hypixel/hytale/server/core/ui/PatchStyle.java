/*
 * Stand-in for the Hytale server's UI PatchStyle: a background made of a colour or a texture
 * (with an optional nine-patch border), set on an element's Background property.
 */
package com.hypixel.hytale.server.core.ui;

import java.util.Objects;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A colour or texture background. */
public class PatchStyle {
    @Nullable private Value<String> color;
    @Nullable private Value<String> texturePath;
    @Nullable private Value<Integer> border;

    /** A colour such as {@code "#FF8A7A"}. */
    @Nonnull
    public PatchStyle setColor(@Nonnull Value<String> color) {
        this.color = color;
        return this;
    }

    /** A texture path under Common/UI/Custom. */
    @Nonnull
    public PatchStyle setTexturePath(@Nonnull Value<String> texturePath) {
        this.texturePath = texturePath;
        return this;
    }

    /** The nine-patch border in pixels. */
    @Nonnull
    public PatchStyle setBorder(@Nonnull Value<Integer> border) {
        this.border = border;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PatchStyle p && Objects.equals(color, p.color)
                && Objects.equals(texturePath, p.texturePath) && Objects.equals(border, p.border);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, texturePath, border);
    }

    /** Written like a .ui tuple, e.g. {@code (Color: "#FF8A7A")}. */
    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(", ", "(", ")");
        if (color != null) j.add("Color: " + color);
        if (texturePath != null) j.add("TexturePath: " + texturePath);
        if (border != null) j.add("Border: " + border);
        return j.toString();
    }
}
