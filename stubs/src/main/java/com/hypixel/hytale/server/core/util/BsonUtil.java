/*
 * Stand-in for the Hytale server's BsonUtil: reads a JSON file into an org.bson BsonDocument on the
 * calling thread (the "Now" form of a document read).
 */
package com.hypixel.hytale.server.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/** BSON file helpers. */
public final class BsonUtil {

    private BsonUtil() {
    }

    /**
     * Reads and parses the JSON object in {@code path}. Returns null for an empty (or blank) file.
     *
     * @throws UncheckedIOException when the file cannot be read
     * @throws org.bson.json.JsonParseException when the text is not a JSON object
     */
    @Nullable
    public static BsonDocument readDocumentNow(@Nonnull Path path) {
        String text;
        try {
            text = Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + path, e);
        }
        if (text.isBlank()) {
            return null;
        }
        return BsonDocument.parse(text);
    }
}
