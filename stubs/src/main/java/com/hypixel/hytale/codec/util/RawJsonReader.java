/*
 * Stand-in for the Hytale codec library's RawJsonReader: a reader over the raw JSON text of one
 * asset. Here it only wraps the characters and parses them as a BSON document on request.
 */
package com.hypixel.hytale.codec.util;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

/** Raw JSON text of one asset. */
public final class RawJsonReader {

    private final char[] buffer;

    private RawJsonReader(@Nonnull char[] buffer) {
        this.buffer = buffer;
    }

    /** A reader over {@code buffer} (not copied). */
    @Nonnull
    public static RawJsonReader fromBuffer(@Nonnull char[] buffer) {
        return new RawJsonReader(buffer);
    }

    /**
     * Host side: parses the text as a JSON object.
     *
     * @throws org.bson.json.JsonParseException when it is not one
     */
    @Nonnull
    public BsonDocument readDocument() {
        return BsonDocument.parse(new String(buffer));
    }
}
