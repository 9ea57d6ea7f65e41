/*
 * Stand-in for the Hytale world generator's PrefabPatternAsset: the decoded "Pattern" object of a
 * structure rule, built into a PrefabPatternGenerator. The stand-in decodes this plain subset
 * (every field optional; unknown fields such as "Mask" or "HeightThreshold" are ignored):
 *
 *   "GridGenerator":   { "Spacing": 64 (alias "Scale"; cell size in blocks, above 0),
 *                        "Jitter": 0.0 (0..1, how far a point may stray from its cell centre,
 *                        as a share of the cell), "Seed": "" (text mixed into the seed) }
 *                      one candidate point per grid cell; no GridGenerator = no points
 *   "Rotations":       [ "ROTATION_0".."ROTATION_270" or 0/90/180/270 ]     (absent = any)
 *   "Category":        { "Name": "...", "Priority": 0 }  or just "Name"      (absent = none)
 *   "ExclusionRadius": 0,  "MaxSize": 0,  "Displacement": 0 (blocks added to the surface height)
 *   "FitHeightmap":    false,  "DeepSearch": false
 *   "NoiseMask":       { "Threshold": 0.5, "Noise": { NoiseAsset fields } or "<noise asset id>" }
 *                      map condition: the noise at the column is at least Threshold (absent = none)
 *   "HeightCondition": { "MinY": -inf, "MaxY": +inf }  the resolved y must lie within (absent = none)
 *
 * An inline "Noise" object is recorded as an inline asset of the pattern (see
 * AssetExtraInfo.Data#fetchContainedRawAssets) and resolved through the BuildContext at build time.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.RawAsset;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.SeedStringResource;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/** A decoded prefab pattern. */
public class PrefabPatternAsset {

    /** Decodes a pattern from its BSON form. */
    public static final PatternCodec CODEC = new PatternCodec();

    /** Looks up the assets a pattern names while it is built. */
    public interface BuildContext {
        @Nullable
        NoiseAsset resolveNoise(@Nonnull String id);

        @Nullable
        BlockMask resolveBlockMask(@Nonnull String id);
    }

    /** The codec type of {@link #CODEC}. */
    public static final class PatternCodec {

        private PatternCodec() {
        }

        /**
         * Reads the pattern fields listed on {@link PrefabPatternAsset}.
         *
         * @throws IllegalArgumentException when a field has the wrong shape
         */
        @Nonnull
        public PrefabPatternAsset decode(@Nonnull BsonDocument doc, @Nonnull AssetExtraInfo<?> info) {
            try {
                return read(doc, info);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Bad pattern " + info.getData().getKey() + ": " + e.getMessage(), e);
            }
        }
    }

    private boolean hasGrid;
    private double spacing = 64;
    private double jitter;
    private String gridSeed = "";
    private PrefabRotation[] rotations;
    private PrefabCategory category;
    private int exclusionRadius;
    private int maxSize;
    private int displacement;
    private boolean fitHeightmap;
    private boolean deepSearch;
    private String noiseId;
    private double noiseThreshold = 0.5;
    private boolean hasHeightCondition;
    private int minY = Integer.MIN_VALUE;
    private int maxY = Integer.MAX_VALUE;

    private PrefabPatternAsset() {
    }

    @Nonnull
    private static PrefabPatternAsset read(@Nonnull BsonDocument doc, @Nonnull AssetExtraInfo<?> info) {
        PrefabPatternAsset a = new PrefabPatternAsset();
        BsonValue grid = doc.get("GridGenerator");
        if (grid != null && !grid.isNull()) {
            BsonDocument g = grid.asDocument();
            a.hasGrid = true;
            BsonValue spacing = g.containsKey("Spacing") ? g.get("Spacing") : g.get("Scale");
            if (spacing != null) {
                a.spacing = spacing.asNumber().doubleValue();
            }
            if (!(a.spacing > 0)) {
                throw new IllegalArgumentException("GridGenerator.Spacing must be above 0");
            }
            if (g.containsKey("Jitter")) {
                a.jitter = Math.clamp(g.get("Jitter").asNumber().doubleValue(), 0.0, 1.0);
            }
            if (g.containsKey("Seed")) {
                a.gridSeed = g.get("Seed").asString().getValue();
            }
        }
        BsonValue rotations = doc.get("Rotations");
        if (rotations != null && !rotations.isNull()) {
            List<PrefabRotation> list = new ArrayList<>();
            for (BsonValue r : rotations.asArray()) {
                list.add(rotation(r));
            }
            a.rotations = list.toArray(new PrefabRotation[0]);
        }
        BsonValue category = doc.get("Category");
        if (category != null && !category.isNull()) {
            if (category.isString()) {
                a.category = new PrefabCategory(category.asString().getValue(), 0);
            } else {
                BsonDocument c = category.asDocument();
                a.category = new PrefabCategory(c.containsKey("Name") ? c.getString("Name").getValue() : "",
                        c.containsKey("Priority") ? c.get("Priority").asNumber().intValue() : 0);
            }
        }
        a.exclusionRadius = intField(doc, "ExclusionRadius", 0);
        a.maxSize = intField(doc, "MaxSize", 0);
        a.displacement = intField(doc, "Displacement", 0);
        a.fitHeightmap = doc.containsKey("FitHeightmap") && doc.getBoolean("FitHeightmap").getValue();
        a.deepSearch = doc.containsKey("DeepSearch") && doc.getBoolean("DeepSearch").getValue();
        BsonValue mask = doc.get("NoiseMask");
        if (mask != null && !mask.isNull()) {
            BsonDocument m = mask.asDocument();
            if (m.containsKey("Threshold")) {
                a.noiseThreshold = m.get("Threshold").asNumber().doubleValue();
            }
            BsonValue noise = m.get("Noise");
            if (noise == null || noise.isNull()) {
                throw new IllegalArgumentException("NoiseMask needs a Noise");
            }
            if (noise.isString()) {
                a.noiseId = noise.asString().getValue();
            } else {
                BsonDocument n = noise.asDocument();
                a.noiseId = info.getData().getKey() + "#NoiseMask";
                Object parent = n.containsKey("Parent") ? n.getString("Parent").getValue() : null;
                info.getData().addContainedAsset(NoiseAsset.class,
                        new RawAsset<>(info.getPath(), a.noiseId, parent, n.toJson().toCharArray()));
            }
        }
        BsonValue height = doc.get("HeightCondition");
        if (height != null && !height.isNull()) {
            BsonDocument h = height.asDocument();
            a.hasHeightCondition = true;
            a.minY = intField(h, "MinY", Integer.MIN_VALUE);
            a.maxY = intField(h, "MaxY", Integer.MAX_VALUE);
        }
        return a;
    }

    @Nonnull
    private static PrefabRotation rotation(@Nonnull BsonValue v) {
        if (v.isString()) {
            return PrefabRotation.valueOf(v.asString().getValue().trim().toUpperCase(Locale.ROOT));
        }
        int degrees = v.asNumber().intValue();
        if (degrees % 90 != 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90: " + degrees);
        }
        return PrefabRotation.VALUES[Math.floorMod(degrees / 90, 4)];
    }

    private static int intField(@Nonnull BsonDocument doc, @Nonnull String key, int def) {
        BsonValue v = doc.get(key);
        return v == null || v.isNull() ? def : v.asNumber().intValue();
    }

    /**
     * Builds the generator.
     *
     * @throws WorldGenCompositionException when the pattern names a noise the context cannot find
     */
    @Nonnull
    public PrefabPatternGenerator build(@Nonnull SeedString<SeedStringResource> seed, @Nonnull BuildContext context)
            throws WorldGenCompositionException {
        long seedHash = mix(seed.getName().hashCode() * 0x9E3779B97F4A7C15L + gridSeed.hashCode());
        IPointGenerator grid = hasGrid ? new GridPointGenerator(spacing, jitter, seedHash) : null;
        ICoordinateCondition map = null;
        if (noiseId != null) {
            NoiseAsset noise = context.resolveNoise(noiseId);
            if (noise == null) {
                throw new WorldGenCompositionException("Unknown noise " + noiseId);
            }
            double threshold = noiseThreshold;
            map = (s, x, z) -> noise.get(s, x, z) >= threshold;
        }
        ICoordinateRndCondition height = null;
        if (hasHeightCondition) {
            int lo = minY;
            int hi = maxY;
            height = (s, x, z, y, random) -> y >= lo && y <= hi;
        }
        return new PrefabPatternGenerator(grid, map, height, displacement, rotations, category, exclusionRadius,
                maxSize, fitHeightmap, deepSearch, null);
    }

    /** One point per square cell of side {@code spacing}, moved off the cell centre by up to jitter / 2 cells. */
    private static final class GridPointGenerator implements IPointGenerator {
        private final double spacing;
        private final double jitter;
        private final long seedHash;

        GridPointGenerator(double spacing, double jitter, long seedHash) {
            this.spacing = spacing;
            this.jitter = jitter;
            this.seedHash = seedHash;
        }

        @Override
        public void collect(int seed, double minX, double minZ, double maxX, double maxZ,
                            @Nonnull PointConsumer consumer) {
            long base = mix(seedHash ^ (seed * 0xC2B2AE3D27D4EB4FL));
            long i0 = (long) Math.floor(minX / spacing) - 1;
            long i1 = (long) Math.floor(maxX / spacing) + 1;
            long j0 = (long) Math.floor(minZ / spacing) - 1;
            long j1 = (long) Math.floor(maxZ / spacing) + 1;
            for (long i = i0; i <= i1; i++) {
                for (long j = j0; j <= j1; j++) {
                    long h = mix(base ^ mix(i * 0x165667B19E3779F9L ^ mix(j * 0x27D4EB2F165667C5L)));
                    double u = unit(h) - 0.5;
                    double v = unit(mix(h)) - 0.5;
                    double x = (i + 0.5 + u * jitter) * spacing;
                    double z = (j + 0.5 + v * jitter) * spacing;
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        consumer.accept(x, z);
                    }
                }
            }
        }

        private static double unit(long h) {
            return (h >>> 11) * 0x1.0p-53;
        }
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
