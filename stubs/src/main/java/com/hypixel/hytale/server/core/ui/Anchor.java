/*
 * Stand-in for the Hytale server's UI Anchor: an element's placement (edge offsets and size),
 * set on an element's Anchor property. Unset parts stay null.
 */
package com.hypixel.hytale.server.core.ui;

import java.util.Objects;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Element placement: edge offsets and size. */
public class Anchor {
    @Nullable private Value<Integer> left;
    @Nullable private Value<Integer> right;
    @Nullable private Value<Integer> top;
    @Nullable private Value<Integer> bottom;
    @Nullable private Value<Integer> width;
    @Nullable private Value<Integer> height;

    public void setLeft(@Nonnull Value<Integer> left) {
        this.left = left;
    }

    public void setRight(@Nonnull Value<Integer> right) {
        this.right = right;
    }

    public void setTop(@Nonnull Value<Integer> top) {
        this.top = top;
    }

    public void setBottom(@Nonnull Value<Integer> bottom) {
        this.bottom = bottom;
    }

    public void setWidth(@Nonnull Value<Integer> width) {
        this.width = width;
    }

    public void setHeight(@Nonnull Value<Integer> height) {
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Anchor a && Objects.equals(left, a.left) && Objects.equals(right, a.right)
                && Objects.equals(top, a.top) && Objects.equals(bottom, a.bottom)
                && Objects.equals(width, a.width) && Objects.equals(height, a.height);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right, top, bottom, width, height);
    }

    /** Written like a .ui tuple, e.g. {@code (Left: 16, Top: 118, Width: 334, Height: 118)}. */
    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(", ", "(", ")");
        if (left != null) j.add("Left: " + left);
        if (right != null) j.add("Right: " + right);
        if (top != null) j.add("Top: " + top);
        if (bottom != null) j.add("Bottom: " + bottom);
        if (width != null) j.add("Width: " + width);
        if (height != null) j.add("Height: " + height);
        return j.toString();
    }
}
