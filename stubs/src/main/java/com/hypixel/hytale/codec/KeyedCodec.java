/*
 * Stand-in for the Hytale server's KeyedCodec: a codec bound to a key of a key/value map. Keys
 * starting with '@' name values the client reads from page elements when an event fires.
 */
package com.hypixel.hytale.codec;

import javax.annotation.Nonnull;

/** A {@link Codec} bound to the key its value is stored under. */
public class KeyedCodec<T> {

    @Nonnull
    private final String key;
    @Nonnull
    private final Codec<T> codec;

    public KeyedCodec(@Nonnull String key, @Nonnull Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    /** The key this value is stored under. */
    @Nonnull
    public String getKey() {
        return key;
    }

    /** The codec of the value. */
    @Nonnull
    public Codec<T> getChildCodec() {
        return codec;
    }
}
