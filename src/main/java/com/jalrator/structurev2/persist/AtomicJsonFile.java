/*
 * Reads, writes and sets aside single JSON files on disk for the persist layer. read parses a
 * path, returning null when it is absent and throwing JsonParseException when it is blank or
 * malformed; quarantine renames such a file aside, and readBackup parses the .bak sibling and
 * swallows its failures. write puts the content in a temp file, lets backupCurrent copy the
 * current file to .bak only if it still parses, then moves the temp over the target. Callers are
 * expected to quarantine a corrupt file before writing, because write's backup step skips an
 * unparsable file and the move then replaces it.
 */
package com.jalrator.structurev2.persist;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The one place in StructureV2 that touches raw sidecar-style JSON files: parsing, crash-safe
 * writing, and corruption handling. Everything above it deals in objects, never in paths and bytes.
 *
 * <ul>
 *   <li>{@linkplain #write writes} go through a same-directory temp file plus an atomic move, so a
 *       crash mid-save truncates a temp file instead of the data; the previous good copy is kept
 *       as a {@code .bak} sibling first.</li>
 *   <li>An unparsable file is {@linkplain #quarantine quarantined} (timestamped {@code .corrupt-*})
 *       rather than overwritten, and {@linkplain #read only} the {@link JsonParseException} case is
 *       recoverable &mdash; an {@link IOException} (permissions, IO error) propagates so the caller
 *       never mistakes "unreadable" for "there were simply no spawns".</li>
 * </ul>
 */
public final class AtomicJsonFile {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private static final Gson PRETTY = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private AtomicJsonFile() {
    }

    /**
     * The sibling copy kept next to {@code file}: {@code name.ext.bak}.
     *
     * <p>Note this is <em>not</em> {@link Path#resolveSibling(String)} with an extension swap &mdash;
     * that would turn {@code spawns.json} into {@code spawns.bak}, silently changing the file's type.
     */
    @Nonnull
    public static Path backupOf(@Nonnull Path file) {
        return file.resolveSibling(file.getFileName().toString() + ".bak");
    }

    /** Pretty-printed JSON of {@code json}; no trailing newline. */
    @Nonnull
    public static String toPrettyJson(@Nonnull JsonElement json) {
        return PRETTY.toJson(json);
    }

    /**
     * Parses {@code file}. {@code null} means there is simply no file (a fresh install); a blank file
     * counts as corrupt so it exercises the same backup/quarantine recovery as a truncated one.
     *
     * @throws JsonParseException the file is present but not valid JSON (the only exception a caller
     *     should treat as recoverable)
     * @throws IOException        the file exists but cannot be read
     */
    @Nullable
    public static JsonElement read(@Nonnull Path file) throws IOException {
        // isRegularFile is false for a missing path and also for a directory, so both read as "no
        // file" rather than as an error.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String raw;
        try {
            raw = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException race) {
            return null;
        }
        // Blank means empty or whitespace only, such as a file cut to zero bytes by a crash;
        // throwing here sends it down the same quarantine path as malformed JSON.
        if (raw.isBlank()) {
            throw new JsonParseException("empty file");
        }
        // Malformed text makes parseString throw JsonParseException (its syntax exception is a
        // subclass), which is the signal callers recover from.
        return JsonParser.parseString(raw);
    }

    /**
     * Parses {@link #backupOf}, or {@code null} when there is no usable backup.
     *
     * <p>A backup that is itself unreadable is reported and swallowed: there is nothing underneath to
     * protect, and losing it must not turn one bad file into a crash loop.
     */
    @Nullable
    public static JsonElement readBackup(@Nonnull Path file) {
        Path bak = backupOf(file);
        try {
            // Reuses read, so a missing .bak returns null quietly while a blank or malformed one
            // lands in the catch below.
            return read(bak);
        } catch (IOException | JsonParseException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Backup %s is not usable", bak);
            return null;
        }
    }

    /**
     * Moves an unparsable {@code file} aside as {@code name.corrupt-<millis>} and returns the new
     * path, so it can be inspected or hand-repaired; the next successful {@link #write} replaces the
     * original.
     *
     * @throws IOException when the move fails &mdash; the caller must then NOT write, or the bad bytes
     *     are silently lost and still in the way
     */
    @Nonnull
    public static Path quarantine(@Nonnull Path file) throws IOException {
        // The new name keeps the full file name, e.g. spawns.json.corrupt-<millis>, so each
        // quarantined copy sorts next to its original.
        Path target = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
        // If that name is taken, for example by two quarantines in the same millisecond, a -1, -2,
        // ... suffix is added and the clock is re-read on each try until a free name is found.
        for (int n = 1; Files.exists(target); n++) {
            target = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis() + "-" + n);
        }
        // The move has no REPLACE_EXISTING, so an existing target makes it fail rather than
        // overwrite an earlier quarantined copy.
        Files.move(file, target);
        return target;
    }

    /**
     * Writes {@code content} to {@code file} crash-safely: create the target's directory, write a
     * temp file beside it, keep the current copy as {@link #backupOf}, then move the temp onto the
     * target (atomically where the filesystem allows).
     *
     * <p>A failed {@code .bak} is logged and ignored (a stale backup must not block a fresh save); a
     * failed {@code file} write <b>throws</b>, since losing the new data is the one error worth surfacing.
     */
    public static void write(@Nonnull Path file, @Nonnull String content) throws IOException {
        // Making the path absolute first gives even a bare file name a parent directory, which is
        // both created and used to hold the temp file.
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        // The temp sits in the target's directory so the final move stays on one filesystem; its
        // name starts with the target's name plus a dot and ends in .tmp.
        Path tmp = Files.createTempFile(dir, file.getFileName().toString() + ".", ".tmp");
        try {
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            // The backup is taken after the new content is on disk in the temp and before the
            // target is replaced, so at the moment of the swap the last readable version already
            // exists as .bak.
            backupCurrent(file);
            try {
                // With ATOMIC_MOVE, readers see either the old file or the new one, never a
                // partial file; if the filesystem refuses atomic moves, the plain replacing move
                // below is used instead.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicUnsupported) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp is gone and this does nothing; after a failure
            // above, it removes the leftover temp while the original exception keeps propagating.
            Files.deleteIfExists(tmp);
        }
    }

    /** Keeps the existing {@code file} as {@link #backupOf}, but only when it is readable &mdash; never overwrite a good backup with a corrupt file. */
    private static void backupCurrent(@Nonnull Path file) {
        // A missing target, as on the first save, has nothing to back up.
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            // read returns null here only if the file vanished since the check above; a blank or
            // malformed file throws instead and is logged below, which leaves the old .bak
            // untouched.
            if (read(file) == null) {
                return;
            }
            // REPLACE_EXISTING lets each save refresh .bak to the last readable version.
            Files.copy(file, backupOf(file), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | JsonParseException e) {
            LOGGER.atWarning().log("[StructureV2] Not backing up %s (%s)", file, e.getMessage());
        }
    }
}
