/*
 * Stand-in for the Hytale server's Codec. Here a codec only turns the text a client sends in a
 * page event (one value of the event's key/value map) into a Java value; the three primitive
 * codecs the plugin uses are the constants below.
 */
package com.hypixel.hytale.codec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Turns the text form of a value into a Java value. */
@FunctionalInterface
public interface Codec<T> {

    /** Plain text, as sent. */
    Codec<String> STRING = text -> text;

    /** {@code true}/{@code false} (case-insensitive); anything else is an error. */
    Codec<Boolean> BOOLEAN = text -> {
        String t = text.trim();
        if (t.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (t.equalsIgnoreCase("false")) return Boolean.FALSE;
        throw new IllegalArgumentException("not a boolean: " + text);
    };

    /** A decimal number. */
    Codec<Double> DOUBLE = text -> Double.valueOf(text.trim());

    /**
     * Decodes one value.
     *
     * @throws IllegalArgumentException when the text is not a value of this type
     */
    @Nullable
    T decode(@Nonnull String text);
}
