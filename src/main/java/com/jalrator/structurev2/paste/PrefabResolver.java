/*
 * Turns prefab keys into prefab files and loaded buffers. A key names a file below
 * Server/Prefabs/ of an asset pack, written dotted ("Structure.Ruins.Tower"), as a path
 * ("Structure/Ruins/Tower.prefab.json"), optionally with a pack qualifier ("Pack::...") that limits
 * the search to that pack, or with '*' wildcards ('*' within one folder, '**' across folders).
 * Packs are searched in asset-pack order and the first match wins. Key lookups, wildcard
 * expansions and loaded buffers are cached; a buffer is read once per file and the same
 * ResolvedPrefab comes back from loadAt, peekAt and peekPersisted until a fresh load or
 * releaseRetained drops it. Files that are missing or fail to read are remembered as failed, so
 * they are not read again until then. Loads of different files may run on several threads at once;
 * loads of one file are serialised on a per-file lock.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.prefab.PrefabWeights;
import com.hypixel.hytale.server.core.prefab.selection.buffer.BsonPrefabBufferDeserializer;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.util.BsonUtil;
import com.jalrator.structurev2.api.PrefabKeys;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Prefab key to file to buffer, with caching and remembered failures.
 *
 * <p>Keys and wildcards are resolved against the live asset packs
 * ({@link AssetModule#getAssetPacks()}); buffers are read with {@link BsonUtil#readDocumentNow} and
 * {@link BsonPrefabBufferDeserializer}. Nothing here touches a world.</p>
 */
public final class PrefabResolver {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Folder of prefab files inside an asset pack. */
    private static final String PREFABS_FOLDER = "Server/Prefabs";
    /** File suffix of a prefab. */
    private static final String SUFFIX = ".prefab.json";
    /** Separates a pack qualifier from the key. */
    private static final String QUALIFIER = "::";

    /**
     * A loaded prefab: the shared buffer, the file it came from, and the dotted key of that file
     * below Server/Prefabs/, which is the name spawns and pastes are recorded under.
     */
    public record ResolvedPrefab(@Nonnull IPrefabBuffer buffer, @Nonnull Path path, @Nonnull String claimName) {
    }

    /** Loaded prefabs by file; held until a fresh load of that file or releaseRetained. */
    private final Map<Path, ResolvedPrefab> retained = new ConcurrentHashMap<>();
    /** Files that were missing or failed to read. */
    private final Set<Path> failed = ConcurrentHashMap.newKeySet();
    /** Per-file load locks, so one file is read once even when two threads ask at once. */
    private final Map<Path, Object> loadLocks = new ConcurrentHashMap<>();
    /** Spawner children warmed for a root, dropped together with the root on a fresh load. */
    private final Map<Path, List<Path>> children = new ConcurrentHashMap<>();
    /** Key to file; an empty Optional remembers a key that names no file. */
    private final Map<String, Optional<Path>> keyPaths = new ConcurrentHashMap<>();
    /** Wildcard key to its matching files, in pack order then path order. */
    private final Map<String, List<Path>> wildcardPaths = new ConcurrentHashMap<>();
    /** "claimName|prefabPath" of a persisted paste to its file. */
    private final Map<String, Optional<Path>> persistedPaths = new ConcurrentHashMap<>();

    // ================================================================== key syntax

    /** True when the key holds a '*' wildcard and so may name several files. */
    public static boolean isWildcard(@Nullable String key) {
        return key != null && key.indexOf('*') >= 0;
    }

    /**
     * The key as a slash path below Server/Prefabs/, without pack qualifier or suffix, case kept.
     * Dots become folders only when the key has no slash: "Pack::Structure.Ruins.Tower" and
     * "Structure/Ruins/Tower.prefab.json" both give "Structure/Ruins/Tower", while "a/b.c" keeps its
     * dot.
     */
    @Nonnull
    public static String sanitize(@Nullable String key) {
        if (key == null || key.isBlank()) return "";
        String k = key.trim().replace('\\', '/');
        int qualifier = k.lastIndexOf(QUALIFIER);
        if (qualifier >= 0) {
            k = k.substring(qualifier + QUALIFIER.length());
        }
        if (k.regionMatches(true, 0, PREFABS_FOLDER + "/", 0, PREFABS_FOLDER.length() + 1)) {
            k = k.substring(PREFABS_FOLDER.length() + 1);
        }
        String lower = k.toLowerCase(Locale.ROOT);
        for (String suffix : new String[] {SUFFIX, ".prefab", ".json"}) {
            if (lower.endsWith(suffix)) {
                k = k.substring(0, k.length() - suffix.length());
                break;
            }
        }
        if (!k.contains("/")) {
            k = k.replace('.', '/');
        }
        while (k.startsWith("/")) k = k.substring(1);
        return k;
    }

    // ============================================================ key to file

    /**
     * The file a plain key names, or null. The first pack holding it wins. A key mixing dots and
     * slashes ("Structure.Ships/ship1") is also tried with every dot as a folder.
     */
    @Nullable
    public Path resolvePath(@Nullable String key) {
        if (key == null || key.isBlank() || isWildcard(key)) return null;
        String k = key.trim();
        Optional<Path> known = keyPaths.get(k);
        if (known != null) return known.orElse(null);
        Path found = findFile(k);
        // A miss is remembered only once the asset packs exist, so an early lookup is not stuck.
        if (found != null || AssetModule.get() != null) {
            keyPaths.put(k, Optional.ofNullable(found));
        }
        return found;
    }

    /** Every file a wildcard key matches, in pack order and then path order; empty when none. */
    @Nonnull
    public List<Path> resolveWildcardPaths(@Nonnull String key) {
        String k = key.trim();
        List<Path> known = wildcardPaths.get(k);
        if (known != null) return known;
        List<Path> found = findWildcard(k);
        if (!found.isEmpty() || AssetModule.get() != null) {
            wildcardPaths.put(k, found);
        }
        return found;
    }

    /** {@link #pickPath(String, PrefabWeights, Random)} without weights. */
    @Nullable
    public Path pickPath(@Nonnull String key, @Nonnull Random random) {
        return pickPath(key, null, random);
    }

    /**
     * Picks one file for a key: every match of a wildcard, else the key's own file, else the files
     * the weight keys name. Candidates listed in {@code weights} use that weight and others weigh 1.
     * Exactly one number is drawn from {@code random} whenever a candidate exists, so callers that
     * share one Random see the same sequence whichever branch was taken.
     */
    @Nullable
    public Path pickPath(@Nonnull String key, @Nullable PrefabWeights weights, @Nonnull Random random) {
        List<Path> candidates = candidates(key, weights);
        if (candidates.isEmpty()) return null;
        double roll = random.nextDouble();
        if (candidates.size() == 1) return candidates.get(0);
        double[] w = new double[candidates.size()];
        double total = 0.0d;
        for (int i = 0; i < w.length; i++) {
            w[i] = Math.max(0.0d, weightOf(weights, candidates.get(i)));
            total += w[i];
        }
        // All weights zero: uniform over the candidates.
        if (total <= 0.0d) {
            return candidates.get(Math.min(candidates.size() - 1, (int) (roll * candidates.size())));
        }
        double target = roll * total;
        double acc = 0.0d;
        for (int i = 0; i < w.length; i++) {
            acc += w[i];
            if (target < acc) return candidates.get(i);
        }
        return candidates.get(candidates.size() - 1);
    }

    // =========================================================== file to buffer

    /** The buffer for a key, reusing a loaded one; null when the key names nothing loadable. */
    @Nullable
    public IPrefabBuffer buffer(@Nonnull String key) {
        return buffer(key, false);
    }

    /** The buffer for a key; {@code fresh} re-reads the file (and drops its warmed children). */
    @Nullable
    public IPrefabBuffer buffer(@Nonnull String key, boolean fresh) {
        ResolvedPrefab r = resolve(key, null, null, fresh);
        return r == null ? null : r.buffer();
    }

    /** The buffer for a spawner or child path with its weights, picked with {@code random}. */
    @Nullable
    public IPrefabBuffer buffer(@Nonnull String path, @Nullable PrefabWeights weights, @Nonnull Random random) {
        ResolvedPrefab r = resolve(path, weights, random, false);
        return r == null ? null : r.buffer();
    }

    /**
     * Picks a file for the key (see {@link #pickPath(String, PrefabWeights, Random)}; a null
     * {@code random} uses a fresh one) and loads it. {@code fresh} re-reads the file even when it
     * is cached or failed before.
     */
    @Nullable
    public ResolvedPrefab resolve(@Nonnull String key, @Nullable PrefabWeights weights,
                                  @Nullable Random random, boolean fresh) {
        if (key.isBlank()) return null;
        Path path = pickPath(key, weights, random != null ? random : new Random());
        if (path == null) return null;
        if (fresh) {
            forget(path);
        }
        return loadAt(path);
    }

    /**
     * The loaded prefab of a file, reading it on first use. Returns null for a file that is missing
     * or failed before, without reading it again.
     */
    @Nullable
    public ResolvedPrefab loadAt(@Nonnull Path path) {
        ResolvedPrefab known = retained.get(path);
        if (known != null) return known;
        if (failed.contains(path)) return null;
        synchronized (loadLocks.computeIfAbsent(path, p -> new Object())) {
            // Another thread may have finished the same file while this one waited.
            known = retained.get(path);
            if (known != null) return known;
            if (failed.contains(path)) return null;
            ResolvedPrefab loaded = read(path);
            if (loaded == null) {
                failed.add(path);
                return null;
            }
            retained.put(path, loaded);
            return loaded;
        }
    }

    /** The loaded prefab of a file if it is already in memory; never reads. */
    @Nullable
    public ResolvedPrefab peekAt(@Nonnull Path path) {
        return retained.get(path);
    }

    /** True when the file was missing or failed to read, so loadAt will not try it again. */
    public boolean isFailed(@Nonnull Path path) {
        return failed.contains(path);
    }

    /**
     * Loads the prefab a persisted paste names: the recorded file when it still exists in a pack,
     * else whatever file the claim name resolves to now.
     */
    @Nullable
    public ResolvedPrefab resolvePersisted(@Nonnull String claimName, @Nonnull String prefabPath) {
        Path path = persistedPath(claimName, prefabPath);
        return path == null ? null : loadAt(path);
    }

    /** {@link #resolvePersisted} when already in memory; never reads a prefab. */
    @Nullable
    public ResolvedPrefab peekPersisted(@Nonnull String claimName, @Nonnull String prefabPath) {
        Path path = persistedPath(claimName, prefabPath);
        return path == null ? null : peekAt(path);
    }

    /** Records the spawner children warmed for a root, so a fresh load of the root re-reads them too. */
    public void linkChildren(@Nonnull Path rootPath, @Nonnull List<Path> linked) {
        children.put(rootPath, List.copyOf(linked));
    }

    /**
     * Drops every loaded prefab, remembered failure and cached lookup, so the next use reads the
     * asset packs and files again (after an asset reload).
     */
    public void releaseRetained() {
        int released = retained.size();
        retained.clear();
        failed.clear();
        children.clear();
        keyPaths.clear();
        wildcardPaths.clear();
        persistedPaths.clear();
        LOGGER.atFine().log("[StructureV2] Released %d retained prefab(s)", released);
    }

    // ================================================================= internals

    /** Drops a file and the children warmed for it, so they are read again. */
    private void forget(@Nonnull Path path) {
        retained.remove(path);
        failed.remove(path);
        List<Path> linked = children.remove(path);
        if (linked != null) {
            for (Path child : linked) {
                retained.remove(child);
                failed.remove(child);
            }
        }
    }

    @Nullable
    private ResolvedPrefab read(@Nonnull Path path) {
        if (!Files.isRegularFile(path)) {
            LOGGER.atWarning().log("[StructureV2] Prefab file missing: %s", path);
            return null;
        }
        long t0 = System.nanoTime();
        try {
            IPrefabBuffer buffer = BsonPrefabBufferDeserializer.INSTANCE
                    .deserialize(path, BsonUtil.readDocumentNow(path))
                    .newAccess();
            LOGGER.atFine().log("[StructureV2] Read prefab %s in %d ms", path,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
            return new ResolvedPrefab(buffer, path, claimNameOf(path));
        } catch (Exception e) {
            // Any read or decode failure leaves the file failed; the caller skips the prefab.
            LOGGER.atWarning().withCause(e).log("[StructureV2] Failed to read prefab %s", path);
            return null;
        }
    }

    /** Candidates for a pick, in the order the weights walk them. */
    @Nonnull
    private List<Path> candidates(@Nonnull String key, @Nullable PrefabWeights weights) {
        if (isWildcard(key)) {
            return resolveWildcardPaths(key);
        }
        Path direct = resolvePath(key);
        if (direct != null) {
            return List.of(direct);
        }
        List<Path> out = new ArrayList<>();
        if (weights != null) {
            for (Map.Entry<String, Double> e : weights.entrySet()) {
                Path p = resolvePath(e.getKey());
                if (p != null && !out.contains(p)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** The weight a candidate gets: the entry naming its file (or its leaf name), else 1. */
    private double weightOf(@Nullable PrefabWeights weights, @Nonnull Path candidate) {
        if (weights == null) return 1.0d;
        String stem = PrefabKeys.stem(candidate.getFileName().toString());
        for (Map.Entry<String, Double> e : weights.entrySet()) {
            if (e.getValue() != null && (candidate.equals(resolvePath(e.getKey()))
                    || stem.equals(PrefabKeys.stem(e.getKey())))) {
                return e.getValue();
            }
        }
        return 1.0d;
    }

    @Nullable
    private Path findFile(@Nonnull String key) {
        String rel = sanitize(key);
        if (rel.isEmpty()) return null;
        List<String> tries = new ArrayList<>(2);
        tries.add(rel);
        if (rel.contains("/") && rel.contains(".")) {
            tries.add(rel.replace('.', '/'));
        }
        for (Path prefabs : prefabFolders(qualifierOf(key))) {
            for (String t : tries) {
                Path file = prefabs.resolve(t + SUFFIX);
                if (Files.isRegularFile(file)) {
                    return file;
                }
            }
        }
        return null;
    }

    @Nonnull
    private List<Path> findWildcard(@Nonnull String key) {
        String pattern = sanitize(key);
        if (pattern.isEmpty()) return List.of();
        // Folders before the first wildcard segment are fixed, so only that subtree is walked.
        int star = pattern.indexOf('*');
        int fixedEnd = pattern.lastIndexOf('/', star);
        String fixed = fixedEnd >= 0 ? pattern.substring(0, fixedEnd) : "";
        Pattern glob = glob(pattern);
        List<Path> out = new ArrayList<>();
        for (Path prefabs : prefabFolders(qualifierOf(key))) {
            Path start = fixed.isEmpty() ? prefabs : prefabs.resolve(fixed);
            if (!Files.isDirectory(start)) continue;
            List<Path> matches = new ArrayList<>();
            try (Stream<Path> files = Files.walk(start)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    String rel = relative(prefabs, file);
                    if (rel.toLowerCase(Locale.ROOT).endsWith(SUFFIX)
                            && glob.matcher(rel.substring(0, rel.length() - SUFFIX.length())).matches()) {
                        matches.add(file);
                    }
                });
            } catch (IOException | UncheckedIOException e) {
                LOGGER.atWarning().withCause(e).log("[StructureV2] Could not list prefabs for %s under %s", key, start);
            }
            matches.sort((a, b) -> relative(prefabs, a).compareTo(relative(prefabs, b)));
            out.addAll(matches);
        }
        if (out.isEmpty()) {
            LOGGER.atFine().log("[StructureV2] Wildcard %s matches no prefab", key);
        }
        return List.copyOf(out);
    }

    /** '*' matches within one folder and '**' across folders; the rest is literal, case ignored. */
    @Nonnull
    private static Pattern glob(@Nonnull String pattern) {
        StringBuilder re = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '*') {
                literal.append(c);
                continue;
            }
            if (literal.length() > 0) {
                re.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
            }
            if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
                re.append(".*");
                i++;
            } else {
                re.append("[^/]*");
            }
        }
        if (literal.length() > 0) {
            re.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
    }

    @Nullable
    private Path persistedPath(@Nonnull String claimName, @Nonnull String prefabPath) {
        return persistedPaths.computeIfAbsent(claimName + "|" + prefabPath, k -> {
            if (!prefabPath.isBlank()) {
                // The recorded path is the file's own path string, so it is looked up on each
                // pack's file system (a folder or a zip).
                for (Path root : packRoots(null)) {
                    Path file = root.getFileSystem().getPath(prefabPath);
                    if (file.startsWith(root) && Files.isRegularFile(file)) {
                        return Optional.of(file);
                    }
                }
            }
            return Optional.ofNullable(claimName.isBlank() ? null : resolvePath(claimName));
        }).orElse(null);
    }

    /** Dotted key of a file below its pack's Server/Prefabs/, or of its file name when in no pack. */
    @Nonnull
    private static String claimNameOf(@Nonnull Path file) {
        for (Path prefabs : prefabFolders(null)) {
            if (file.getFileSystem().equals(prefabs.getFileSystem()) && file.startsWith(prefabs)) {
                return PrefabKeys.canonical(relative(prefabs, file));
            }
        }
        return PrefabKeys.canonical(file.getFileName().toString());
    }

    /** Path of a file below a folder, with '/' separators on every file system. */
    @Nonnull
    private static String relative(@Nonnull Path folder, @Nonnull Path file) {
        return folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
    }

    /** The qualifier before "::", or null for an unqualified key. */
    @Nullable
    private static String qualifierOf(@Nonnull String key) {
        int at = key.lastIndexOf(QUALIFIER);
        return at > 0 ? key.substring(0, at).trim() : null;
    }

    /** Server/Prefabs/ of every pack (or of the packs the qualifier names) that has that folder. */
    @Nonnull
    private static List<Path> prefabFolders(@Nullable String qualifier) {
        List<Path> out = new ArrayList<>();
        for (Path root : packRoots(qualifier)) {
            Path prefabs = root.resolve(PREFABS_FOLDER);
            if (Files.isDirectory(prefabs)) {
                out.add(prefabs);
            }
        }
        return out;
    }

    /**
     * Roots of the live asset packs in pack order. A qualifier keeps only packs whose name, the
     * name's part after "Group:", or manifest name equals it, ignoring case.
     */
    @Nonnull
    private static List<Path> packRoots(@Nullable String qualifier) {
        AssetModule assets = AssetModule.get();
        if (assets == null) return List.of();
        List<Path> out = new ArrayList<>();
        for (AssetPack pack : assets.getAssetPacks()) {
            Path root = pack.getRoot();
            if (root != null && (qualifier == null || packNamed(pack, qualifier))) {
                out.add(root);
            }
        }
        return out;
    }

    private static boolean packNamed(@Nonnull AssetPack pack, @Nonnull String qualifier) {
        String name = pack.getName();
        if (name != null && (name.equalsIgnoreCase(qualifier)
                || name.substring(name.indexOf(':') + 1).equalsIgnoreCase(qualifier))) {
            return true;
        }
        String manifestName = pack.getManifest() != null ? pack.getManifest().getName() : null;
        return manifestName != null && manifestName.equalsIgnoreCase(qualifier);
    }
}
