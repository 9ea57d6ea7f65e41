/*
 * Stand-in for the Hytale server's UI Value: either a plain value or a reference to a named value
 * ("@Name = ...;") declared in a .ui document. The stand-in client checks that a referenced name
 * exists in that document.
 */
package com.hypixel.hytale.server.core.ui;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A UI property value: literal or document reference. */
public final class Value<T> {
    @Nullable
    private final T value;
    @Nullable
    private final String document;
    @Nullable
    private final String name;

    private Value(@Nullable T value, @Nullable String document, @Nullable String name) {
        this.value = value;
        this.document = document;
        this.name = name;
    }

    /** A literal value. */
    @Nonnull
    public static <T> Value<T> of(@Nonnull T value) {
        return new Value<>(value, null, null);
    }

    /** The named value {@code @name} of the document at {@code document} (a Common/UI/Custom path). */
    @Nonnull
    public static <T> Value<T> ref(@Nonnull String document, @Nonnull String name) {
        return new Value<>(null, document, name);
    }

    /** The literal, or null for a reference. */
    @Nullable
    public T getValue() {
        return value;
    }

    /** The referenced document, or null for a literal. */
    @Nullable
    public String getDocument() {
        return document;
    }

    /** The referenced name, or null for a literal. */
    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value<?> v && Objects.equals(value, v.value)
                && Objects.equals(document, v.document) && Objects.equals(name, v.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, document, name);
    }

    @Override
    public String toString() {
        return name != null ? "@" + name + " (" + document + ")"
                : value instanceof String s ? "\"" + s + "\"" : String.valueOf(value);
    }
}
