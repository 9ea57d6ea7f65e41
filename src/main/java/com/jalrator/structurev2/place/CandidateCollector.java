/*
 * Finds structure placement candidates for one chunk by walking each rule's pattern grid points
 * and passing each point through map, unique-prefab, zone, biome, chance, height, surface and
 * terrain checks. begin creates a ChunkScan, and advance is then called repeatedly: the first call
 * prepares per-rule data and submits a warm pass to a background thread, and later calls evaluate
 * the near points under a time deadline. The warm pass evaluates grid points far from the chunk,
 * memoizes them per chunk generator, and hands the near points back to advance. collect runs the
 * same steps to completion on the calling thread.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.container.UniquePrefabContainer;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.HashUtil;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.blocks.WorldBlocks;
import com.jalrator.structurev2.paste.PasteGeometry;
import com.jalrator.structurev2.rules.CompiledPatternCache;
import com.jalrator.structurev2.rules.SpawnRules;
import com.jalrator.structurev2.rules.StructureRule;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CandidateCollector {

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
  /**
   * Multiplier applied to the per-point hash before it seeds the Random in considerPoint, so every
   * evaluation of the same rule at the same point draws the same sequence.
   */
  private static final long RNG_MIX = 1609272495L;

  /**
   * memos is touched only from warm, which always runs on this single thread, so the
   * unsynchronized WeakHashMap is read and written by one thread only; daemon status keeps it from
   * holding the JVM open.
   */
  private static final ExecutorService WARM =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "StructureV2-Prefetch");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
          });

  private final CompiledPatternCache patterns;
  private final SpawnRulesValidator validator;
  private final PrefabExtentCache extents;
  private final ProviderGate gate;

  void checkPatterns(@Nonnull List<StructureRule> rules) {
    patterns.checkOnce(rules);
  }

  public CandidateCollector(
      @Nonnull CompiledPatternCache patterns,
      @Nonnull SpawnRulesValidator validator,
      @Nonnull PrefabExtentCache extents,
      @Nonnull ProviderGate gate) {
    this.patterns = patterns;
    this.validator = validator;
    this.extents = extents;
    this.gate = gate;
  }

  /**
   * A scan with a null world and chunkIndex Long.MIN_VALUE is what warm uses, so points it
   * evaluates are not treated as lying inside the current chunk.
   */
  private record Scan(
      @Nullable World world,
      @Nonnull ChunkGenerator chunkGen,
      int worldSeed,
      long chunkIndex,
      @Nullable UniquePrefabContainer.UniquePrefabEntry[] uniques) {}

  /**
   * Per-rule data computed once by prepareRules; xz holds near grid points as flat x,z pairs,
   * written by the warm thread and read by advance, and stays empty if warming skipped or failed
   * the rule.
   */
  private static final class RulePrep {
    final StructureRule rule;
    final SpawnRules effective;
    final PrefabPatternGenerator pattern;
    final IPointGenerator grid;
    final long ruleSeed;
    final int extent;
    final int pad;
    volatile int[] xz = new int[0];

    RulePrep(
        StructureRule rule,
        SpawnRules effective,
        PrefabPatternGenerator pattern,
        IPointGenerator grid,
        long ruleSeed,
        int extent,
        int pad) {
      this.rule = rule;
      this.effective = effective;
      this.pattern = pattern;
      this.grid = grid;
      this.ruleSeed = ruleSeed;
      this.extent = extent;
      this.pad = pad;
    }
  }

  /**
   * Only captures inputs; no rule is prepared and no point is evaluated until advance is called.
   */
  @Nonnull
  public ChunkScan begin(
      @Nonnull World world,
      @Nonnull ChunkGenerator chunkGen,
      int worldSeed,
      int chunkX,
      int chunkZ,
      @Nonnull List<StructureRule> rules,
      @Nullable UniquePrefabContainer.UniquePrefabEntry[] uniques) {
    Scan scan = new Scan(world, chunkGen, worldSeed, ChunkUtil.indexChunk(chunkX, chunkZ), uniques);
    return new ChunkScan(scan, rules, chunkX, chunkZ);
  }

  /**
   * Returns true once the scan is finished. The first call only prepares and returns true just
   * when no rule survived; while the warm future is pending it returns false; afterwards it walks
   * the near points of each rule in order, resuming from prepIndex and pointIndex.
   */
  public boolean advance(@Nonnull ChunkScan s, long deadlineNanos) {
    if (!s.prepared) {
      prepareRules(s);
      return s.preps.isEmpty();
    }
    if (s.warm != null && !s.warm.isDone()) {
      return false;
    }
    Scan scan = s.scan;
    boolean first = true;
    while (s.prepIndex < s.preps.size()) {
      RulePrep prep = s.preps.get(s.prepIndex);
      // pointIndex steps by two over the pairs, so reaching the array length moves on to the next
      // rule.
      if (s.pointIndex >= prep.xz.length) {
        s.prepIndex++;
        s.pointIndex = 0;
        continue;
      }
      // The first point of each call is evaluated before the deadline is checked, so a deadline
      // already in the past still advances by one point per call.
      if (!first && System.nanoTime() >= deadlineNanos) {
        return false;
      }
      first = false;
      int x = prep.xz[s.pointIndex];
      int z = prep.xz[s.pointIndex + 1];
      s.pointIndex += 2;
      s.evaluated++;
      considerPoint(scan, prep.ruleSeed, prep.rule, prep.effective, prep.pattern, x, z, s.out);
    }
    return true;
  }

  private void prepareRules(@Nonnull ChunkScan s) {
    // Set first so a later advance never prepares twice, even if every rule is skipped.
    s.prepared = true;
    Scan scan = s.scan;
    int worldSeed = scan.worldSeed();
    for (StructureRule rule : s.rules) {
      if (!gate.allows(rule, rule.prefabKeys().get(0))) continue;
      PrefabPatternGenerator pattern = patterns.get(rule, Path.of("assets"));
      if (pattern == null) continue;
      IPointGenerator grid = pattern.getGridGenerator();
      if (grid == null) continue;
      SpawnRules effective = validator.effective(rule);
      int extent = 0;
      for (String key : rule.prefabKeys()) {
        // The rule's extent is the largest over all its prefab keys; e.g. extents 12 and 30 give
        // 30.
        extent = Math.max(extent, extents.extent(rule, key));
      }
      s.preps.add(
          new RulePrep(
              rule,
              effective,
              pattern,
              grid,
              HashUtil.hash(worldSeed, rule.id().hashCode()),
              extent,
              extents.collectPad(rule, pattern, effective)));
    }
    // With no prepared rules, warm is never submitted and advance already returned true.
    if (s.preps.isEmpty()) return;
    try {
      s.warm = WARM.submit(() -> warm(s));
    } catch (RejectedExecutionException e) {
      // If the executor refuses the task, the preps are dropped so the scan finishes with no
      // candidates rather than waiting on a future that never comes.
      s.preps.clear();
    }
  }

  private void warm(@Nonnull ChunkScan s) {
    Scan scan = s.scan;
    WorldMemo memo = memos.get(scan.chunkGen());
    // The memo is reused only for the same seed and the very same rules list instance (identity
    // comparison); otherwise the whole memo for this generator is replaced.
    if (memo == null || memo.seed() != scan.worldSeed() || memo.rules() != s.rules) {
      memo = new WorldMemo(scan.worldSeed(), s.rules, new HashMap<>());
      memos.put(scan.chunkGen(), memo);
    }
    Scan far = new Scan(null, scan.chunkGen(), scan.worldSeed(), Long.MIN_VALUE, scan.uniques());
    for (RulePrep prep : s.preps) {
      try {
        warmRule(s, far, memo, prep);
      } catch (RuntimeException e) {
        // A failing rule is logged and skipped, leaving its xz empty so advance contributes
        // nothing for it.
        LOGGER.atFine().withCause(e).log("[StructureV2] Grid scan of %s failed", prep.rule.id());
      }
    }
  }

  private void warmRule(
      @Nonnull ChunkScan s, @Nonnull Scan far, @Nonnull WorldMemo memo, @Nonnull RulePrep prep) {
    ChunkGenerator chunkGen = far.chunkGen();
    int seed = far.worldSeed();
    // When the rule's masks cannot match around this chunk, return before xz is set, so the rule
    // yields no near points.
    if (!couldApplyNear(chunkGen, seed, prep.rule, s.minX, s.minZ, s.maxX, s.maxZ)) return;
    RuleMemo known = memo.byRule().get(prep.rule.id());
    // The cached points are discarded when the effective spawn rules differ from those they were
    // computed with, or once more than MAX_MEMO_POINTS are stored.
    if (known == null
        || !known.effective().equals(prep.effective)
        || known.points().size() > MAX_MEMO_POINTS) {
      known = new RuleMemo(prep.effective, new Long2ObjectOpenHashMap<>());
      memo.byRule().put(prep.rule.id(), known);
    }
    Long2ObjectOpenHashMap<Candidate> points = known.points();
    // Points within this margin of the chunk box are evaluated fresh by advance; e.g. extent 100
    // gives a margin of 101, extent 10 gives 64.
    int near = Math.max(MIN_NEAR, prep.extent + 1);
    IntArrayList nearPoints = new IntArrayList();
    List<Candidate> one = new ArrayList<>(1);
    int pad = prep.pad;
    // Grid points are gathered over the chunk box widened by the rule's pad on every side.
    prep.grid.collect(
        seed,
        s.minX - pad,
        s.minZ - pad,
        s.maxX + pad,
        s.maxZ + pad,
        (px, pz) -> {
          // Flooring maps grid coordinates to block coordinates, so -0.5 becomes -1 rather than 0.
          int x = (int) Math.floor(px);
          int z = (int) Math.floor(pz);
          if (x < s.minX - near || x > s.maxX + near || z < s.minZ - near || z > s.maxZ + near) {
            // x fills the high 32 bits and z the low 32; the mask stops a negative z from
            // sign-extending over x, so z = -1 sets only the low word.
            long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
            Candidate c = points.get(key);
            // Rejected points are stored as null, so containsKey separates an already-rejected
            // point from one never evaluated.
            if (c == null && !points.containsKey(key)) {
              one.clear();
              considerPoint(far, prep.ruleSeed, prep.rule, prep.effective, prep.pattern, x, z, one);
              c = one.isEmpty() ? null : one.get(0);
              points.put(key, c);
            }
            // Far candidates, cached or new, go straight into this chunk's output list.
            if (c != null) s.out.add(c);
          } else {
            nearPoints.add(x);
            nearPoints.add(z);
          }
        });
    int[] xz = nearPoints.toIntArray();
    for (int i = 0; i + 1 < xz.length; i += 2) {
      int x = xz[i];
      int z = xz[i + 1];
      one.clear();
      considerPoint(far, prep.ruleSeed, prep.rule, prep.effective, prep.pattern, x, z, one);
    }
    // Publishing through the volatile field hands the near list to advance on the caller's thread.
    prep.xz = xz;
  }

  private static final int MIN_NEAR = 64;

  private static final int MAX_MEMO_POINTS = 50_000;

  /**
   * Candidate per packed x,z key, null where the point was rejected, valid only for the effective
   * rules it was built with.
   */
  private record RuleMemo(
      @Nonnull SpawnRules effective, @Nonnull Long2ObjectOpenHashMap<Candidate> points) {}

  private record WorldMemo(
      int seed, @Nonnull List<StructureRule> rules, @Nonnull Map<String, RuleMemo> byRule) {}

  /**
   * Weak keys let a generator's memo be dropped once that generator is no longer referenced
   * elsewhere.
   */
  private final Map<ChunkGenerator, WorldMemo> memos = new WeakHashMap<>();

  /**
   * Per-chunk cursor advanced across calls; the min and max fields are the chunk's block bounds
   * and out accumulates both warm and near candidates.
   */
  public static final class ChunkScan {
    final Scan scan;
    final List<StructureRule> rules;
    final int minX;
    final int minZ;
    final int maxX;
    final int maxZ;
    final List<Candidate> out = new ArrayList<>();
    final List<RulePrep> preps = new ArrayList<>();
    int prepIndex;
    int pointIndex;
    int evaluated;
    boolean prepared;
    @Nullable Future<?> warm;

    ChunkScan(@Nonnull Scan scan, @Nonnull List<StructureRule> rules, int chunkX, int chunkZ) {
      this.scan = scan;
      this.rules = rules;
      this.minX = ChunkUtil.minBlock(chunkX);
      this.maxX = ChunkUtil.maxBlock(chunkX);
      this.minZ = ChunkUtil.minBlock(chunkZ);
      this.maxZ = ChunkUtil.maxBlock(chunkZ);
    }

    public long chunkIndex() {
      return scan.chunkIndex();
    }

    @Nonnull
    public List<StructureRule> rules() {
      return rules;
    }

    @Nonnull
    public List<Candidate> candidates() {
      return out;
    }

    public int evaluated() {
      return evaluated;
    }
  }

  @Nonnull
  public List<Candidate> collect(
      @Nonnull World world,
      @Nonnull ChunkGenerator chunkGen,
      int worldSeed,
      int chunkX,
      int chunkZ,
      @Nonnull List<StructureRule> rules) {
    // Unique prefab entries are fetched with a bounded wait here, unlike begin, which takes
    // whatever the caller passes.
    ChunkScan s =
        begin(
            world, chunkGen, worldSeed, chunkX, chunkZ, rules,
            UniquePrefabs.getWaiting(chunkGen, worldSeed, 5_000L));
    // Preparing directly marks the scan prepared, so the single advance below goes straight to
    // evaluating points.
    prepareRules(s);
    if (s.warm != null) {
      try {
        s.warm.get();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
        /* prefetch failures are ignored */
      }
    }
    // No deadline, so every near point of every rule is evaluated before returning.
    advance(s, Long.MAX_VALUE);
    return s.out;
  }

  private void considerPoint(
      @Nonnull Scan scan,
      long ruleSeed,
      @Nonnull StructureRule rule,
      @Nonnull SpawnRules rules,
      @Nonnull PrefabPatternGenerator pattern,
      int x,
      int z,
      @Nonnull List<Candidate> out) {
    int seed = scan.worldSeed();
    ChunkGenerator chunkGen = scan.chunkGen();
    // Seeding from rule seed and coordinates makes the chance roll, prefab pick, rotation and
    // height condition repeat for a given point; changing the order of these draws changes the
    // results.
    Random random = new Random(HashUtil.hash(ruleSeed, x, z) * RNG_MIX);

    ICoordinateCondition map = pattern.getMapCondition();
    if (map != null && !map.eval(seed, x, z)) return;
    if (UniquePrefabGuard.isWithinExclusionRange(x, z, pattern, scan.uniques())) return;

    ZoneBiomeResult zoneBiome = chunkGen.getZoneBiomeResultAt(seed, x, z);
    if (zoneBiome == null || zoneBiome.getBiome() == null) return;

    Biome biome = zoneBiome.getBiome();
    String biomeName = biome.getName();
    // A point without a zone is matched against the empty zone name.
    if (!rule.matchesZone(zoneName(zoneBiome)) || !rule.matchesBiome(biomeName)) return;
    if (validator.failsChance(rule, random, biomeName)) return;

    String prefabKey = rule.pickPrefab(random);
    PrefabRotation rotation = StructureRule.chooseRotation(pattern, random);

    int y = resolveHeight(scan, x, z, pattern, rule.surfaceOffset(), rules);

    ICoordinateRndCondition heightCond = pattern.getHeightCondition();
    if (heightCond != null && !heightCond.eval(seed, x, z, y, random)) return;

    // Only points inside the scanned chunk read real blocks from the world; others rely on
    // generator data.
    boolean inChunk = ChunkUtil.indexChunkFromBlock(x, z) == scan.chunkIndex();

    if (!rules.blacklistedBlocks().isEmpty() && inChunk) {
      // y - 1 is clamped at 0 so a point at height 0 reads the block at 0.
      BlockType under = WorldBlocks.blockType(scan.world(), x, Math.max(0, y - 1), z);
      if (under != null && validator.isBlacklisted(rules, under.getId())) return;
    }
    if (!rules.requiredSurfaceBlocks().isEmpty()
        && !requiredSurfaceOk(scan, rules, biome, x, y, z, inChunk)) return;

    // Terrain suitability is checked before the bounds are tested against pending uniques.
    int extent = extents.extent(rule, prefabKey);
    if (TerrainSuitability.evaluate(
            scan.world(), seed, x, y, z, extent, chunkGen, scan.chunkIndex(), rules)
        != TerrainSuitability.RejectReason.OK) {
      return;
    }

    // Bounds come from the extent alone, approximating the pasted footprint for the unique-prefab
    // overlap test.
    BlockBox bounds = PasteGeometry.approximate(extent, x, y, z);
    if (UniquePrefabGuard.intersects(bounds, scan.uniques())) return;

    out.add(new Candidate(rule, pattern, prefabKey, rotation, x, y, z, biomeName, bounds));
  }

  /**
   * Inside the chunk, the block under the point or the column above it can satisfy the
   * requirement; in every case the biome's water can still satisfy it as a fallback.
   */
  private static boolean requiredSurfaceOk(
      @Nonnull Scan scan,
      @Nonnull SpawnRules rules,
      @Nonnull Biome biome,
      int x,
      int y,
      int z,
      boolean inChunk) {
    if (inChunk) {
      BlockType under = WorldBlocks.blockType(scan.world(), x, Math.max(0, y - 1), z);
      if (SpawnRulesValidator.matchesRequiredSurface(rules, under != null ? under.getId() : null)
          || SpawnRulesValidator.columnMatchesRequiredSurface(rules, scan.world(), x, y, z)) {
        return true;
      }
    }
    return SpawnRulesValidator.biomeWaterMatchesRequiredSurface(rules, biome);
  }

  /**
   * Water placement wins when enabled and a water surface is found; e.g. waterY 62, offset 1,
   * displacement 0 gives 63. Otherwise deep-search patterns search between thresholds and others
   * use the generator height, then displacement and offset are added.
   */
  private static int resolveHeight(
      @Nonnull Scan scan,
      int x,
      int z,
      @Nonnull PrefabPatternGenerator pattern,
      int surfaceOffset,
      @Nonnull SpawnRules rules) {
    ChunkGenerator chunkGen = scan.chunkGen();
    int seed = scan.worldSeed();

    if (rules.placeOnWaterSurface()) {
      int waterY = WaterSurfaceHeight.resolve(scan.world(), seed, x, z, chunkGen);
      if (waterY >= 0) {
        return waterY + surfaceOffset + pattern.getDisplacement(seed, x, z);
      }
    }
    int y =
        pattern.isDeepSearch() && pattern.getHeightThresholdInterpreter() != null
            ? chunkGen.generateHeightBetween(seed, x, z, pattern.getHeightThresholdInterpreter())
            : chunkGen.getHeight(seed, x, z);
    y += pattern.getDisplacement(seed, x, z);
    return y + surfaceOffset;
  }

  @Nonnull
  private static String zoneName(@Nonnull ZoneBiomeResult zoneBiome) {
    // Returns an empty string when the result has no zone.
    return zoneBiome.getZoneResult() != null && zoneBiome.getZoneResult().getZone() != null
        ? zoneBiome.getZoneResult().getZone().name()
        : "";
  }

  // Samples the chunk centre and corners to see whether the rule's zone and biome masks
  // could match near this chunk.
  private static boolean couldApplyNear(
      @Nonnull ChunkGenerator chunkGen,
      int seed,
      @Nonnull StructureRule rule,
      int minX,
      int minZ,
      int maxX,
      int maxZ) {
    if (rule.zoneMask().isEmpty() && rule.biomeMask().isEmpty()) return true;
    int cx = (minX + maxX) / 2;
    int cz = (minZ + maxZ) / 2;
    int[] xs = {cx, minX, maxX, minX, maxX};
    int[] zs = {cz, minZ, minZ, maxZ, maxZ};
    // An empty mask counts as already satisfied; each flag only needs one sample to match, and the
    // check stops as soon as both hold.
    boolean zoneOk = rule.zoneMask().isEmpty();
    boolean biomeOk = rule.biomeMask().isEmpty();
    for (int i = 0; i < xs.length; i++) {
      ZoneBiomeResult zb = chunkGen.getZoneBiomeResultAt(seed, xs[i], zs[i]);
      if (zb == null || zb.getBiome() == null) continue;
      zoneOk |= rule.matchesZone(zoneName(zb));
      biomeOk |= rule.matchesBiome(zb.getBiome().getName());
      if (zoneOk && biomeOk) return true;
    }
    return false;
  }
}
