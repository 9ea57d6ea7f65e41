/*
 * Runs the prefab optimizer over every .prefab.json under Server/Prefabs, taken from a directory
 * or a jar, and writes only verified rewrites into an output tree under the data directory. run
 * chooses how to open the source and delegates to runIn, which lists the matching files in sorted
 * order. For each file, runIn calls optimizeOne, which rewrites to a .tmp sibling, digests both
 * the source and the rewrite, and moves the rewrite into place only when the digests match. runIn
 * also compares the source with a copy under the originals directory when one exists, and reports
 * every step through the consumer. A failing file becomes a FileResult with verified false and is
 * counted in the Summary instead of stopping the run.
 */
package com.jalrator.structurev2.prefabopt;

import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Optimizes the bundled prefab JSON files.
 *
 * <p>Reads the game assets from one of:
 * <ul>
 *   <li>a directory (containing a {@code Server/Prefabs/} tree);</li>
 *   <li>a jar file (opened as a zip file system).</li>
 * </ul>
 * and writes an optimized copy of every {@code .prefab.json} under {@code Server/Prefabs/} into an
 * {@code optimized-prefabs/} folder under the given data directory, preserving the relative
 * {@code Server/Prefabs/<...>} path. The source files are not modified.
 *
 * <p>Nothing is accepted blind. Each rewritten file is re-read through the real prefab loader and
 * verified to be <b>identical</b> by a {@link PrefabBufferDigest} (every block, fluid, column
 * envelope, child-prefab reference and entity). Only verified files are written into the output
 * tree. When a copy exists under {@code prefabs-original/}, the source file is also compared with it
 * and any difference is reported.
 */
public final class PrefabOptimizeJob {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final String PREFABS_ROOT = "Server/Prefabs";
    private static final String SUFFIX = ".prefab.json";

    /**
     * Subdirectory under the data dir where the optimized prefabs are written, preserving the
     * game's relative {@code Server/Prefabs/...} layout underneath.
     */
    public static final String OUTPUT_DIR = "optimized-prefabs";

    /**
     * Subdirectory under the data dir that may hold untouched copies of prefabs in the same
     * {@code Server/Prefabs/...} layout; present files are compared against the source.
     */
    public static final String ORIGINALS_DIR = "prefabs-original";

    /** Outcome for one bundled prefab. */
    public record FileResult(@Nonnull String path,
                             long bytesBefore, long bytesAfter,
                             int droppedFluids, int droppedDefaults,
                             boolean verified, @Nonnull String detail) {
    }

    /** Summary of the whole run. */
    public record Summary(@Nonnull Path outputRoot,
                          @Nonnull List<FileResult> files,
                          long bytesBefore, long bytesAfter,
                          int failed) {
    }

    private PrefabOptimizeJob() {
    }

    /**
     * Runs the optimizer against {@code source} (a jar or a directory) and writes the optimized
     * copies under {@code dataDir/optimized-prefabs}.
     *
     * @param source  a jar file, or a directory containing {@code Server/Prefabs}.
     * @param dataDir the data directory (output lands at {@code dataDir/optimized-prefabs}).
     * @param out     sink for human-readable progress lines, one or two per file.
     * @throws IOException on I/O failure opening the source.
     */
    @Nonnull
    public static Summary run(@Nonnull Path source, @Nonnull Path dataDir,
                              @Nonnull Consumer<String> out) throws IOException {
        Path outRoot = dataDir.resolve(OUTPUT_DIR);
        Path originals = dataDir.resolve(ORIGINALS_DIR);
        // A directory source is used as is; anything else is opened as a zip file system.
        if (Files.isDirectory(source)) {
            return runIn(source.resolve(PREFABS_ROOT), outRoot, originals, out);
        }
        // The zip file system is closed only after runIn returns, which is required because every
        // path runIn touches belongs to it.
        try (FileSystem jar = FileSystems.newFileSystem(source)) {
            return runIn(jar.getPath(PREFABS_ROOT), outRoot, originals, out);
        } catch (ProviderNotFoundException e) {
            throw new IOException("Not a jar: " + source, e);
        }
    }

    @Nonnull
    private static Summary runIn(@Nonnull Path prefabsRoot, @Nonnull Path outRoot, @Nonnull Path originalsRoot,
                                 @Nonnull Consumer<String> out) throws IOException {
        List<Path> files = new ArrayList<>();
        // A source without a Server/Prefabs tree gives an empty file list and a zero-file Summary
        // rather than an error.
        if (Files.isDirectory(prefabsRoot)) {
            try (Stream<Path> walk = Files.walk(prefabsRoot)) {
                // getFileName is null for a root path, hence the guard. Sorting fixes the
                // processing order, and with it the order of output lines.
                walk.filter(p -> p.getFileName() != null && p.getFileName().toString().endsWith(SUFFIX))
                        .sorted()
                        .forEach(files::add);
            } catch (UncheckedIOException e) {
                // Files.walk reports I/O errors during iteration as UncheckedIOException;
                // unwrapping restores the checked IOException that run declares.
                throw e.getCause();
            }
        }
        List<FileResult> results = new ArrayList<>(files.size());
        long before = 0;
        long after = 0;
        int failed = 0;
        for (Path file : files) {
            // Use a string relative path so it resolves against the output directory's file system.
            String rel = PREFABS_ROOT + "/" + prefabsRoot.relativize(file).toString().replace('\\', '/');
            FileResult r = optimizeOne(file, outRoot.resolve(rel), rel);
            // Compare the source file with an untouched copy, if one exists.
            Path original = originalsRoot.resolve(rel);
            if (Files.isRegularFile(original)) {
                // This comparison line is reported before the file's own result line.
                out.accept(compareWithOriginal(original, file, rel));
            }
            results.add(r);
            before += r.bytesBefore();
            after += r.bytesAfter();
            // Only unverified results count as failures; a file with nothing dropped that still
            // verifies counts as OK.
            if (!r.verified()) failed++;
            out.accept(line(r));
        }
        return new Summary(outRoot, results, before, after, failed);
    }

    @Nonnull
    private static FileResult optimizeOne(@Nonnull Path file, @Nonnull Path target, @Nonnull String rel) {
        // sizeBefore stays 0 if reading fails, so a result for an unreadable file reports zero
        // sizes.
        long sizeBefore = 0;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // sizeBefore is the file's byte size, and bytesAfter below is the UTF-8 byte length of
            // the output string, so both are measured in bytes.
            sizeBefore = Files.size(file);
            PrefabJsonOptimizer.Result opt = PrefabJsonOptimizer.optimize(json);

            Files.createDirectories(target.getParent());
            // Writing to a .tmp sibling first means the target is replaced only by a verified
            // file; a rejected rewrite leaves any earlier target untouched.
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(tmp, opt.json(), StandardCharsets.UTF_8);

            PrefabBufferDigest.Digest original = PrefabBufferDigest.of(file);
            PrefabBufferDigest.Digest rewritten = PrefabBufferDigest.of(tmp);
            // Record equality compares the hash and all four counts, so a difference in either
            // rejects the rewrite.
            boolean same = original.equals(rewritten);
            if (same) {
                // The temporary file and the target share a directory, so a rename can be atomic;
                // where atomic moves are unsupported, Files.move throws an IOException that the
                // catch turns into a failed result.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } else {
                Files.deleteIfExists(tmp);
                // Never write a file whose content differs from the original.
                LOGGER.atWarning().log("[StructureV2] optimizeprefabs: %s differs after rewrite (%s vs %s) - not written",
                        rel, original, rewritten);
            }
            // For a rejected rewrite bytesAfter equals sizeBefore, so the summary counts no saving
            // for that file.
            return new FileResult(rel, sizeBefore, same ? opt.json().getBytes(StandardCharsets.UTF_8).length : sizeBefore,
                    opt.droppedFluids(), opt.droppedDefaults(), same,
                    same ? original.blocks() + " blocks, " + original.entities() + " entities"
                            : "content differs, kept original");
        } catch (IOException | RuntimeException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] optimizeprefabs: %s failed", rel);
            return new FileResult(rel, sizeBefore, sizeBefore, 0, 0, false,
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Content check between an untouched {@code prefabs-original} copy and the source
     * {@code Server/Prefabs} file. Both sides are read through the real prefab loader and compared
     * by their {@link PrefabBufferDigest}. A mismatch is reported, directing the user back to the
     * original.
     */
    @Nonnull
    private static String compareWithOriginal(@Nonnull Path original, @Nonnull Path shipped,
                                              @Nonnull String rel) {
        try {
            // Both files are loaded through the same digest path used for verification, so only
            // loaded content is compared and formatting differences are ignored.
            PrefabBufferDigest.Digest a = PrefabBufferDigest.of(original);
            PrefabBufferDigest.Digest b = PrefabBufferDigest.of(shipped);
            if (a.equals(b)) {
                return "SAME " + rel + " as original (" + a.blocks() + " blocks)";
            }
            LOGGER.atWarning().log("[StructureV2] optimizeprefabs: shipped %s differs from original (%s vs %s)",
                    rel, a, b);
            return "DIFF " + rel + " differs from original - restore it from " + ORIGINALS_DIR;
        } catch (IOException | RuntimeException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] optimizeprefabs: compare %s failed", rel);
            // A comparison error is reported as a FAIL line; it does not change the file's
            // FileResult or the failure count.
            return "FAIL " + rel + " compare: " + e.getClass().getSimpleName();
        }
    }

    @Nonnull
    private static String line(@Nonnull FileResult r) {
        long saved = r.bytesBefore() - r.bytesAfter();
        // The zero-byte guard avoids division by zero. Example: 2,000,000 bytes before and
        // 1,500,000 after give saved 500,000 and 25.0%.
        double pct = r.bytesBefore() == 0 ? 0.0 : 100.0 * saved / r.bytesBefore();
        // MB here means 1,000,000 bytes.
        return String.format("%s %s: %.2f MB -> %.2f MB (-%.1f%%, fluids -%d, defaults -%d) %s",
                r.verified() ? "OK" : "FAIL", r.path(),
                r.bytesBefore() / 1_000_000.0, r.bytesAfter() / 1_000_000.0, pct,
                r.droppedFluids(), r.droppedDefaults(), r.detail());
    }
}
