/*
 * Stand-in for the Hytale world generator's NoiseAsset: a named 2D noise. The stand-in's noise is a
 * smooth value noise in [0, 1): random values on a square lattice of cell size "Scale" blocks,
 * blended between lattice points. JSON fields: "Scale" (lattice cell size in blocks, default 64)
 * and "Seed" (text mixed into the seed, default none); "Type" and any other field are ignored.
 * A field an inline noise leaves out is taken from its parent asset.
 */
package com.hypixel.hytale.builtin.worldgen.assets.noise;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/** A 2D value noise. */
public class NoiseAsset implements JsonAssetWithMap<String, IndexedAssetMap<NoiseAsset>> {

    /** Registered noise assets by id. */
    public static final IndexedAssetMap<NoiseAsset> ASSET_MAP = new IndexedAssetMap<>();

    /** Reads a noise asset from its JSON. */
    public static final NoiseCodec CODEC = new NoiseCodec();

    /** The codec type of {@link #CODEC}. */
    public static final class NoiseCodec {

        private NoiseCodec() {
        }

        /**
         * Decodes the JSON in {@code reader}; fields it lacks come from {@code parent}.
         *
         * @throws IOException when the text is not a JSON object or a field has the wrong type
         */
        @Nonnull
        public NoiseAsset decodeAndInheritJsonAsset(@Nonnull RawJsonReader reader, @Nullable NoiseAsset parent,
                                                    @Nonnull AssetExtraInfo<String> info) throws IOException {
            BsonDocument doc;
            try {
                doc = reader.readDocument();
            } catch (RuntimeException e) {
                throw new IOException("Noise " + info.getData().getKey() + " is not a JSON object", e);
            }
            try {
                double scale = parent == null ? 64.0 : parent.scale;
                String seed = parent == null ? "" : parent.seed;
                BsonValue s = doc.get("Scale");
                if (s != null) {
                    scale = s.asNumber().doubleValue();
                }
                BsonValue sd = doc.get("Seed");
                if (sd != null) {
                    seed = sd.isString() ? sd.asString().getValue() : String.valueOf(sd.asNumber().longValue());
                }
                if (!(scale > 0)) {
                    throw new IOException("Noise " + info.getData().getKey() + ": Scale must be above 0");
                }
                return new NoiseAsset(scale, seed);
            } catch (org.bson.BsonInvalidOperationException e) {
                throw new IOException("Noise " + info.getData().getKey() + ": " + e.getMessage(), e);
            }
        }
    }

    private final double scale;
    private final String seed;

    private NoiseAsset(double scale, @Nonnull String seed) {
        this.scale = scale;
        this.seed = seed;
    }

    /** Host side: the noise value in [0, 1) at (x, z) for {@code worldSeed}. */
    public double get(int worldSeed, double x, double z) {
        long s = mix(worldSeed * 0x9E3779B97F4A7C15L + seed.hashCode());
        double fx = x / scale;
        double fz = z / scale;
        long x0 = (long) Math.floor(fx);
        long z0 = (long) Math.floor(fz);
        double tx = smooth(fx - x0);
        double tz = smooth(fz - z0);
        double a = lattice(s, x0, z0);
        double b = lattice(s, x0 + 1, z0);
        double c = lattice(s, x0, z0 + 1);
        double d = lattice(s, x0 + 1, z0 + 1);
        double top = a + (b - a) * tx;
        double bottom = c + (d - c) * tx;
        return top + (bottom - top) * tz;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lattice(long seed, long x, long z) {
        return (mix(seed ^ mix(x * 0xC2B2AE3D27D4EB4FL ^ mix(z * 0x165667B19E3779F9L))) >>> 11) * 0x1.0p-53;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
