/*
 * Measures how far each prefab key of the current rule set reaches from its anchor, caches the
 * results, and turns them into a clearing radius per rule. refresh starts a Run for a new
 * generation. It fills a fresh map from provider-gate blocks, rule hints and disk-cache entries
 * whose file fingerprint still matches, publishes that map into extents, and queues every file URI
 * it could not answer. Once the StartupGate opens, parseNext parses one queued file per pass and
 * re-schedules itself through later. When the queue is empty it folds the results into the waiting
 * keys, writes the JSON cache and runs onReady. extent and collectPad read the shared extents map
 * at any time, and a newer refresh bumps generation so an older chain stops at its next step.
 */
package com.jalrator.structurev2.place;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.core.StartupGate;
import com.jalrator.structurev2.paste.PasteGeometry;
import com.jalrator.structurev2.paste.PrefabResolver;
import com.jalrator.structurev2.persist.AtomicJsonFile;
import com.jalrator.structurev2.rules.SpawnRules;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.rules.StructureRuleRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How far a prefab KEY reaches from its anchor. It feeds the clearing radius (CollectPad) of a rule,
 * so a big prefab is cleared far enough.
 *
 * <p>Extent is measured from the parsed prefab (blocks and spawners). Parse results are persisted to
 * {@link #CACHE_FILE} keyed by the prefab file's fingerprint: later refreshes read the JSON and only
 * re-parse files that are new or changed. Rules that declare an extent hint use that hint instead.
 *
 * <p>Files not in the disk cache are parsed on the background executor, one per {@value #YIELD_MS}
 * ms, once the {@link StartupGate} opens. Until a key is measured, lookups see the conservative
 * default.
 */
public final class PrefabExtentCache {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Safety cap on the clearing radius. */
    public static final int MAX_COLLECT_PAD = 1024;

    /** Cache file below the data directory; ignored and rebuilt when unreadable. */
    public static final String CACHE_FILE = "cache/prefab-extents.json";

    /**
     * Written by saveDisk and compared by loadDisk; a cache file carrying any other value is
     * ignored as a whole.
     */
    private static final int CACHE_VERSION = 1;
    /** Lower bound of the clearing radius. */
    private static final int MIN_PAD = 64;
    /** Default extent for prefabs not (yet) measured - moderate, errs clear & far rather than overlap. */
    private static final int UNKNOWN_EXTENT = 128;
    /** Pause between parses so a one-off first scan drips instead of monopolizing a pool worker. */
    private static final long YIELD_MS = 250;
    /** Block-type registry not ready yet: re-schedule instead of guessing. */
    private static final long BLOCKS_RETRY_MS = 5_000;

    /**
     * One disk-cache record, keyed by file URI: the fingerprint the file had when measured, and
     * the extent measured from it.
     */
    private record Entry(@Nonnull String fingerprint, int extent) {}

    private final PrefabResolver resolver;
    private final PasteGeometry geometry;
    private final StartupGate gate;
    private final Path cacheFile;
    private final Executor background;

    /**
     * Prefab key to reach, read by extent and collectPad from any thread; a key absent here
     * answers UNKNOWN_EXTENT.
     */
    private final Map<String, Integer> extents = new ConcurrentHashMap<>();
    /**
     * File URI to Entry, loaded once from the cache file, grown by parseNext and written whole by
     * saveDisk; it outlives refreshes, so unchanged files are not parsed again.
     */
    private final Map<String, Entry> disk = new ConcurrentHashMap<>();
    /**
     * Each refresh takes the next value; any Run or deferred retry whose gen no longer equals it
     * stops without touching the maps.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private volatile boolean diskLoaded;

    /** Optional gate; keys of prefabs blocked by a missing provider get the default extent. */
    @Nullable
    private volatile ProviderGate providerGate;

    /** Install or clear the provider gate. */
    public void setProviderGate(@Nullable ProviderGate providerGate) {
        this.providerGate = providerGate;
    }

    /** State of one refresh run; a superseding refresh abandons its predecessor's chain. */
    private final class Run {
        final int gen;
        final long startNanos = System.nanoTime();
        final Runnable onReady;
        /**
         * File URIs still to parse, consumed front first by parseNext.
         */
        final Deque<String> toParse = new ArrayDeque<>();
        /**
         * Resolved paths per key that needed file lookups; used both to map a queued URI back to
         * its Path and to fold parse results into keys.
         */
        final Map<String, List<Path>> keyPaths = new ConcurrentHashMap<>();
        /**
         * Counters below only feed the summary line logged by finish.
         */
        int keys;
        int hints;
        int cached;
        int parsed;
        int failed;
        long parseNanos;

        Run(final int gen, @Nonnull final Runnable onReady) {
            this.gen = gen;
            this.onReady = onReady;
        }
    }

    public PrefabExtentCache(@Nonnull PrefabResolver resolver,
            @Nonnull PasteGeometry geometry,
            @Nonnull StartupGate gate,
            @Nonnull Path dataDirectory,
            @Nonnull Executor background) {
        this.resolver = resolver;
        this.geometry = geometry;
        this.gate = gate;
        this.cacheFile = dataDirectory.resolve(CACHE_FILE);
        this.background = background;
    }

    /**
     * Rebuild the extent map for the CURRENT rule set (bumps the generation so a superseding refresh
     * abandons an in-flight parse chain). The map is published up front - rule hints where declared,
     * the disk cache where the file fingerprint still matches - and it is complete when
     * {@code onReady} runs. When files are new or changed, the parse chain re-schedules itself one
     * per {@value #YIELD_MS} ms once the {@link StartupGate} opens.
     */
    public void refresh(@Nonnull StructureRuleRegistry rules, @Nonnull Runnable onReady) {
        // Taking the generation before the readiness check means even a deferred retry supersedes
        // any chain still running.
        Run run = new Run(generation.incrementAndGet(), onReady);
        if (!BlockTypeReadiness.areVanillaBlocksReady()) {
            later(BLOCKS_RETRY_MS, () -> {
                // The retry re-enters refresh only if no newer refresh was issued meanwhile; the
                // re-entry then takes its own, newer generation.
                if (run.gen == generation.get()) {
                    refresh(rules, onReady);
                }
            });
            return;
        }
        loadDisk();

        Map<String, Integer> fresh = new ConcurrentHashMap<>();
        // A LinkedHashSet keeps each URI once even when several keys (such as overlapping
        // wildcards) resolve to the same file, and keeps first-seen order, so each file is parsed
        // once per run.
        Set<String> pending = new LinkedHashSet<>();
        for (StructureRule rule : rules.rules()) {
            for (String key : rule.prefabKeys()) {
                run.keys++;
                // Blocked by a missing provider: never parsed, default extent.
                ProviderGate pg = providerGate;
                if (pg != null && pg.isBlockedPrefab(key)) {
                    fresh.put(key, UNKNOWN_EXTENT);
                    continue;
                }
                // A positive hint wins over both the disk cache and parsing, so hinted keys never
                // queue files.
                int hint = rule.extentHintFor(key);
                if (hint > 0) {
                    fresh.put(key, hint);
                    run.hints++;
                    continue;
                }
                List<Path> paths = pathsOf(key);
                run.keyPaths.put(key, paths);
                // all starts false when the key resolves to no files, which sends such a key to
                // the empty-paths branch below instead of getting extent 0.
                boolean all = !paths.isEmpty();
                int max = 0;
                for (Path p : paths) {
                    // Example: a wildcard matching three files, two cached with matching
                    // fingerprints (extents 90 and 150) and one changed, leaves all false and
                    // queues only the changed URI; had all three matched, the key would get 150.
                    Entry e = disk.get(p.toUri().toString());
                    if (e != null && e.fingerprint().equals(fingerprint(p))) {
                        max = Math.max(max, e.extent());
                    } else {
                        all = false;
                        pending.add(p.toUri().toString());
                    }
                }
                if (all) {
                    fresh.put(key, max);
                    run.cached++;
                } else if (paths.isEmpty()) {
                    fresh.put(key, UNKNOWN_EXTENT);
                    run.failed++;
                }
                // Partially cached under a wildcard: map stays empty until the parse chain resolves it.
            }
        }
        // Keys of rules no longer in the registry drop out here, after the fresh values are in, so
        // readers never see a measured key missing.
        extents.putAll(fresh);
        extents.keySet().retainAll(fresh.keySet());
        run.toParse.addAll(pending);
        // With nothing to parse, finish runs right away on the caller's thread and the disk cache
        // is not rewritten, since nothing new was measured.
        if (run.toParse.isEmpty()) {
            finish(run);
            return;
        }
        LOGGER.atInfo().log("[StructureV2] Prefab extent cache: %d prefab file(s) new or changed"
                        + " - parsing in background after startup (%s)",
                run.toParse.size(), gate.isOpen() ? "now" : "waiting for first player / 60 s");
        // parseNext runs on the background executor once the gate opens, or at once if it already
        // is open.
        gate.whenOpen(() -> parseNext(run), background);
    }

    /** Measured (or hinted) reach of {@code prefabKey} from the anchor, {@value #UNKNOWN_EXTENT} while unknown. */
    public int extent(@Nonnull StructureRule rule, @Nonnull String prefabKey) {
        // The hint is checked again here so a hinted key answers correctly even when the current
        // extents map does not hold it.
        int hint = rule.extentHintFor(prefabKey);
        if (hint > 0) {
            return hint;
        }
        Integer cached = extents.get(prefabKey);
        return cached != null ? cached : UNKNOWN_EXTENT;
    }

    /**
     * CollectPad for {@code rule}: at least {@value #MIN_PAD}, grown by the largest extent among its
     * keys and by the pattern generator's maximum size, then floored by the minimum distance between
     * structures and capped at {@value #MAX_COLLECT_PAD}.
     */
    public int collectPad(@Nonnull StructureRule rule, @Nonnull PrefabPatternGenerator pattern, @Nonnull SpawnRules rules) {
        // Example: key extents 40 and 200, pattern max size 50, minimum distance 300: max becomes
        // 200, pad becomes max(64, max(50, 200)) = 200, the distance floor lifts it to 300, and
        // the cap leaves 300.
        int max = MIN_PAD;
        for (String key : rule.prefabKeys()) {
            max = Math.max(max, extent(rule, key));
        }
        int pad = Math.max(MIN_PAD, Math.max(pattern.getMaxSize(), max));
        // The minimum distance is capped before it is compared, so it can raise the pad but never
        // push it past MAX_COLLECT_PAD.
        pad = Math.max(pad, Math.min(rules.minDistanceBetweenStructures(), MAX_COLLECT_PAD));
        return Math.min(pad, MAX_COLLECT_PAD);
    }

    private void parseNext(@Nonnull Run run) {
        if (run.gen != generation.get()) {
            return; // superseded by a newer refresh
        }
        // poll returns null once the queue is drained, which is what ends the chain.
        String uri = run.toParse.poll();
        if (uri == null) {
            completeKeys(run);
            saveDisk();
            finish(run);
            return;
        }
        // Linear scan of keyPaths; a URI no key still references yields null and counts as failed.
        Path path = pathOf(run, uri);
        long t0 = System.nanoTime();
        // A file that fails to load gets no disk entry, so it is queued again on the next refresh.
        PrefabResolver.ResolvedPrefab r = path == null ? null : resolver.loadAt(path);
        if (r != null) {
            // Spawners too, not just placed blocks.
            IPrefabBuffer buffer = r.buffer();
            // The fingerprint is taken at store time, so a later refresh matches it against the
            // file as it is then.
            disk.put(uri, new Entry(fingerprint(path), geometry.maximumExtentIncludingSpawners(buffer)));
            run.parsed++;
        } else {
            run.failed++;
        }
        // Only load and measure time accumulates here, not the YIELD_MS pauses between files.
        run.parseNanos += System.nanoTime() - t0;
        // One file per pass; the next step is scheduled rather than looped, so each parse gives
        // the executor back.
        later(YIELD_MS, () -> parseNext(run));
    }

    /** Fold freshly parsed files into the keys that were waiting on them (max over a wildcard). */
    private void completeKeys(@Nonnull Run run) {
        for (Map.Entry<String, List<Path>> e : run.keyPaths.entrySet()) {
            // Keys already published (blocked, hinted, fully cached or without files) are skipped,
            // which leaves only keys waiting on parsed files.
            if (extents.containsKey(e.getKey())) {
                continue;
            }
            int max = 0;
            boolean any = false;
            for (Path p : e.getValue()) {
                Entry d = disk.get(p.toUri().toString());
                if (d != null) {
                    max = Math.max(max, d.extent());
                    any = true;
                }
            }
            // A key none of whose files could be measured falls back to the default rather than 0.
            extents.put(e.getKey(), any ? max : UNKNOWN_EXTENT);
        }
    }

    private void finish(@Nonnull Run run) {
        // Starting at MIN_PAD means the logged maximum is never below 64, even when every extent
        // is smaller.
        int max = MIN_PAD;
        for (int v : extents.values()) {
            max = Math.max(max, v);
        }
        LOGGER.atInfo().log("[StructureV2] Prefab extent cache: %d prefabs (%d hints, %d from disk cache, %d parsed in %d ms, %d missing), max extent %d, %d ms total (background)",
                run.keys, run.hints, run.cached, run.parsed, TimeUnit.NANOSECONDS.toMillis(run.parseNanos), run.failed, max,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - run.startNanos));
        // Runs on whichever thread reached finish: the caller of refresh when nothing was parsed,
        // else the background executor.
        run.onReady.run();
    }

    @Nullable
    private static Path pathOf(@Nonnull Run run, @Nonnull String uri) {
        for (List<Path> paths : run.keyPaths.values()) {
            for (Path p : paths) {
                if (p.toUri().toString().equals(uri)) {
                    return p;
                }
            }
        }
        return null;
    }

    @Nonnull
    private List<Path> pathsOf(@Nonnull String key) {
        // A wildcard resolves to any number of files; a plain key to zero or one.
        if (PrefabResolver.isWildcard(key)) {
            return resolver.resolveWildcardPaths(key);
        }
        Path p = resolver.resolvePath(key);
        List<Path> out = new ArrayList<>(1);
        if (p != null) {
            out.add(p);
        }
        return out;
    }

    /** Cheap content fingerprint: size + zip CRC (zip-backed file) or mtime (otherwise). */
    @Nonnull
    private static String fingerprint(@Nonnull Path path) {
        // The zip:crc attribute exists only on zip file-system paths; other file systems throw,
        // and the modification time in milliseconds is used instead. A 2048-byte plain file thus
        // gives "2048:" followed by its mtime, and any failure to read the size gives "missing".
        try {
            long size = Files.size(path);
            Object stamp;
            try {
                stamp = Files.getAttribute(path, "zip:crc");
            } catch (UnsupportedOperationException | IllegalArgumentException | IOException e) {
                stamp = Files.getLastModifiedTime(path).toMillis();
            }
            return size + ":" + stamp;
        } catch (IOException e) {
            return "missing";
        }
    }

    private void loadDisk() {
        if (diskLoaded) {
            return;
        }
        // The flag is set before reading, so a failed or partial read is not retried; the catch
        // also empties disk so no half-read entries survive.
        diskLoaded = true; // read once, lazily; a failed read leaves evidence + an empty cache
        try {
            JsonElement root = AtomicJsonFile.read(cacheFile);
            if (root == null || !root.isJsonObject()) {
                return;
            }
            JsonObject o = root.getAsJsonObject();
            // A missing or different version leaves disk empty, so every file is parsed again and
            // the next save writes the current layout.
            if (!o.has("version") || o.get("version").getAsInt() != CACHE_VERSION || !o.has("entries")) {
                return; // other layout: rebuild transparently
            }
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("entries").entrySet()) {
                // Malformed entries are skipped one by one; the rest of the file still loads.
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject v = e.getValue().getAsJsonObject();
                if (v.has("fp") && v.has("extent")) {
                    disk.put(e.getKey(), new Entry(v.get("fp").getAsString(), v.get("extent").getAsInt()));
                }
            }
        } catch (IOException | JsonParseException | IllegalStateException | ClassCastException | NumberFormatException e) {
            // A broken cache only has to re-parse, never break boot.
            LOGGER.atWarning().withCause(e).log("[StructureV2] Ignoring unreadable %s (extents are recomputed)", cacheFile);
            disk.clear();
        }
    }

    private void saveDisk() {
        // Every disk entry is written, including ones for files no current rule references.
        JsonObject entries = new JsonObject();
        for (Map.Entry<String, Entry> e : disk.entrySet()) {
            JsonObject v = new JsonObject();
            v.addProperty("fp", e.getValue().fingerprint());
            v.addProperty("extent", e.getValue().extent());
            entries.add(e.getKey(), v);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", CACHE_VERSION);
        root.add("entries", entries);
        try {
            // A failed write is only logged; the in-memory disk map stays, and the files are
            // parsed again in a later session.
            AtomicJsonFile.write(cacheFile, AtomicJsonFile.toPrettyJson(root));
        } catch (IOException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Cannot save %s", cacheFile);
        }
    }

    private void later(long delayMs, @Nonnull Runnable task) {
        try {
            // Runs the task on the background executor after the delay; if scheduling is rejected
            // the task is dropped, which ends that chain.
            StructureV2Plugin.get().getTaskRegistry().schedule(task, delayMs, TimeUnit.MILLISECONDS, background);
        } catch (RejectedExecutionException e) {
            LOGGER.atFine().withCause(e).log("[StructureV2] Placement executor stopped");
        }
    }
}
