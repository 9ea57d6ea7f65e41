/*
 * Shrinks a prefab JSON document in two streaming passes over the same string. scan reads only the
 * top-level blocks and fluids arrays, recording the packed cell of every block and, for each fluid
 * cell, the index of its last fluid entry. optimize then copies the top-level object member by
 * member. The blocks array goes through copyBlocks, which drops zero-valued rotation, filler and
 * support fields. The fluids array goes through copyFluids, which drops fluids that sit on a block
 * cell and are either superseded by a later entry or named "Empty". Everything else goes through
 * copyValue unchanged. Counters gathers the drop totals that end up in Result.
 */
package com.jalrator.structurev2.prefabopt;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Streaming, allocation-light rewriter for prefab JSON.
 *
 * <p>Drops two classes of redundancy:
 * <ol>
 *   <li>{@code "fluids"} entries on a cell that also has a {@code "blocks"} entry, when the fluid
 *       is either overwritten by a later fluid on the same cell or is the {@code "Empty"} fluid.
 *       All other fluid entries survive untouched.</li>
 *   <li>Default-valued block fields ({@code rotation=0} / {@code filler=0} / {@code support=0}).</li>
 * </ol>
 *
 * <p>Everything else - block strings, number text, key order - is copied verbatim, so the only
 * behavioral surface is the two drops above. Correctness is not trusted to the rewrite though:
 * {@link PrefabOptimizeJob} re-reads every emitted file through the real loader and verifies a
 * {@link PrefabBufferDigest} against the original before accepting it.
 */
public final class PrefabJsonOptimizer {

    /**
     * These fields are dropped only when they are JSON numbers whose source text is exactly "0";
     * text such as "0.0" or "-0" is kept.
     */
    private static final Set<String> DEFAULT_ZERO_FIELDS = Set.of("rotation", "filler", "support");
    private static final String EMPTY_FLUID = "Empty";

    /** Result of optimizing one file. */
    public record Result(@Nonnull String json, int droppedFluids, int droppedDefaults) {
    }

    private PrefabJsonOptimizer() {
    }

    /** Produces the optimized copy of a prefab JSON document. */
    @Nonnull
    public static Result optimize(@Nonnull String json) throws IOException {
        // The scan has to finish before any writing starts, because whether a fluid is dropped
        // depends on block entries and later fluid entries anywhere in the document.
        Scan scan = scan(json);

        // Half the input length is only an initial capacity guess for the output buffer.
        StringWriter out = new StringWriter(json.length() / 2);
        Counters counters = new Counters();
        try (JsonReader reader = reader(new StringReader(json)); JsonWriter writer = writer(out)) {
            // The document must be a JSON object at its top level; otherwise beginObject throws,
            // and the whole optimize call fails with that exception.
            reader.beginObject();
            writer.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only a top-level "fluids" key holding an array is filtered; any other value
                // under that name, and any nested "fluids" key, is copied unchanged.
                if ("fluids".equals(name) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    // Buffer the fluids array so a fully-droppable array can be omitted without a
                    // dangling name (JsonWriter has no way to retract a written name).
                    StringWriter fluids = new StringWriter();
                    int kept;
                    try (JsonWriter fw = writer(fluids)) {
                        kept = copyFluids(reader, fw, scan, counters);
                    }
                    // When every entry is dropped, the key and the array both disappear; for
                    // example, a fluids array holding only one "Empty" fluid on a block cell
                    // yields no "fluids" member at all.
                    if (kept > 0) {
                        writer.name(name).jsonValue(fluids.toString());
                    }
                    continue;
                }
                writer.name(name);
                // Only a top-level "blocks" array is rewritten; a nested "blocks" key reached
                // through copyValue keeps its default fields.
                if ("blocks".equals(name) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    copyBlocks(reader, writer, counters);
                } else {
                    copyValue(reader, writer);
                }
            }
            reader.endObject();
            writer.endObject();
        }
        return new Result(out.toString(), counters.fluids, counters.defaults);
    }

    /**
     * Mutable totals shared by copyBlocks and copyFluids during the second pass; they end up in
     * Result.
     */
    private static final class Counters {
        int fluids;
        int defaults;
    }

    /**
     * blockCells holds the packed key of every block entry, and lastFluid maps each fluid's packed
     * key to the array index of its last entry in the fluids array.
     */
    private record Scan(@Nonnull LongOpenHashSet blockCells,
                        @Nonnull Map<Long, Integer> lastFluid) {
    }

    /**
     * First pass (tree-free): collects every block cell and each fluid cell's final fluids[] index.
     * A fluid is pruned only when it sits on a block cell and is either not the last fluid on its
     * cell (overwritten) or is the empty fluid.
     */
    @Nonnull
    private static Scan scan(@Nonnull String json) throws IOException {
        LongOpenHashSet cells = new LongOpenHashSet();
        Map<Long, Integer> lastFluid = new HashMap<>();
        try (JsonReader reader = reader(new StringReader(json))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                boolean blocks = "blocks".equals(name);
                if ((blocks || "fluids".equals(name)) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    // The index counts every fluids entry, so it matches position for position the
                    // counter that copyFluids keeps over the same array.
                    int index = 0;
                    while (reader.hasNext()) {
                        // A block or fluid missing a coordinate is keyed with 0 for that axis,
                        // because readCell starts all three at 0.
                        long cell = readCell(reader);
                        if (blocks) {
                            cells.add(cell);
                        } else {
                            // Later entries replace earlier ones in the map; for fluids at indices
                            // 2 and 5 on the same cell, the stored value ends as 5.
                            lastFluid.put(cell, index);
                        }
                        index++;
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
        }
        return new Scan(cells, lastFluid);
    }

    /** Reads one block/fluid position object's x/y/z and returns its packed cell key. */
    private static long readCell(@Nonnull JsonReader reader) throws IOException {
        int x = 0;
        int y = 0;
        int z = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                // nextInt fails on a non-integer coordinate such as 1.5, which aborts the whole
                // optimize call.
                case "x" -> x = reader.nextInt();
                case "y" -> y = reader.nextInt();
                case "z" -> z = reader.nextInt();
                default -> reader.skipValue();
            }
        }
        reader.endObject();
        return pack(x, y, z);
    }

    private static void copyBlocks(@Nonnull JsonReader reader, @Nonnull JsonWriter writer,
                                   @Nonnull Counters counters) throws IOException {
        reader.beginArray();
        writer.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            writer.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                // Only NUMBER tokens qualify; a quoted "0" string goes down the copy branch
                // unchanged.
                if (DEFAULT_ZERO_FIELDS.contains(field) && reader.peek() == JsonToken.NUMBER) {
                    // On a NUMBER token, nextString returns the source text, so the test is a
                    // literal text match, and any kept value is re-emitted byte for byte through
                    // jsonValue.
                    String raw = reader.nextString();
                    if ("0".equals(raw)) {
                        counters.defaults++;
                        // The name has not been written yet at this point, so skipping it leaves
                        // no dangling key in the output.
                        continue; // drop the default-valued field
                    }
                    writer.name(field).jsonValue(raw);
                } else {
                    writer.name(field);
                    copyValue(reader, writer);
                }
            }
            reader.endObject();
            writer.endObject();
        }
        reader.endArray();
        writer.endArray();
    }

    /** Copies the fluids array, dropping overwritten/empty fluids on block cells. Returns kept count. */
    private static int copyFluids(@Nonnull JsonReader reader, @Nonnull JsonWriter writer,
                                  @Nonnull Scan scan, @Nonnull Counters counters) throws IOException {
        reader.beginArray();
        writer.beginArray();
        int index = 0;
        int kept = 0;
        while (reader.hasNext()) {
            FluidEntry entry = readFluid(reader);
            long cell = pack(entry.x, entry.y, entry.z);
            // A fluid counts as on a block only if all three coordinates were read as numbers; an
            // entry with any non-scalar field has hasCell false and is always kept.
            boolean onBlock = entry.hasCell && scan.blockCells().contains(cell);
            Integer last = scan.lastFluid().get(cell);
            // Example: fluids at indices 0 and 3 share cell (1,2,3), and a block is there. Index 0
            // is dropped as overwritten, and index 3 is kept unless its name is "Empty".
            boolean overwritten = last != null && last != index;
            // Fluids on cells without a block are never dropped, even when they are "Empty" or
            // superseded.
            if (onBlock && (overwritten || EMPTY_FLUID.equals(entry.name))) {
                counters.fluids++;
            } else {
                writeFluid(writer, entry);
                kept++;
            }
            index++;
        }
        reader.endArray();
        writer.endArray();
        return kept;
    }

    /** A fluid entry captured as raw tokens so round-tripping preserves number/string formatting. */
    private static final class FluidEntry {
        /**
         * Names and values are parallel lists in source order, so writeFluid reproduces the
         * original key order.
         */
        final List<String> names = new ArrayList<>(5);
        final List<Object> values = new ArrayList<>(5); // String = JSON string, RawNumber = raw JSON text
        int x;
        int y;
        int z;
        /**
         * coords counts how many x/y/z numbers were seen, and hasCell needs exactly 3.
         */
        int coords;
        boolean hasCell;
        String name;
    }

    @Nonnull
    private static FluidEntry readFluid(@Nonnull JsonReader reader) throws IOException {
        FluidEntry e = new FluidEntry();
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            JsonToken token = reader.peek();
            if (token != JsonToken.NUMBER && token != JsonToken.STRING) {
                // Unexpected value: capture it raw and abandon cell tracking for safety.
                StringWriter sw = new StringWriter();
                try (JsonWriter w = writer(sw)) {
                    copyValue(reader, w);
                }
                e.names.add(field);
                e.values.add(new RawNumber(sw.toString()));
                e.coords = Integer.MIN_VALUE; // the entry can never count as a known cell
                continue;
            }
            // nextString returns the raw source text for numbers and the decoded value for
            // strings; RawNumber wrapping below tells writeFluid which form it holds.
            String raw = reader.nextString(); // NUMBER keeps source text; STRING is the value
            e.names.add(field);
            e.values.add(token == JsonToken.NUMBER ? new RawNumber(raw) : raw);
            if (token == JsonToken.NUMBER && (field.equals("x") || field.equals("y") || field.equals("z"))) {
                // parseInt throws on coordinate text such as "1.0" or "1e2", so the whole file
                // fails instead of being keyed wrongly.
                int v = Integer.parseInt(raw);
                if (field.equals("x")) e.x = v;
                else if (field.equals("y")) e.y = v;
                else e.z = v;
                e.coords++;
            } else if (token == JsonToken.STRING && field.equals("name")) {
                e.name = raw;
            }
        }
        reader.endObject();
        e.hasCell = e.coords == 3;
        return e;
    }

    /** Marks a captured value as a literal to emit unquoted. */
    private record RawNumber(@Nonnull String raw) {
    }

    private static void writeFluid(@Nonnull JsonWriter writer, @Nonnull FluidEntry e) throws IOException {
        writer.beginObject();
        for (int i = 0; i < e.names.size(); i++) {
            writer.name(e.names.get(i));
            Object v = e.values.get(i);
            // Raw values are written unquoted, exactly as captured, while plain strings are
            // re-escaped by the writer.
            if (v instanceof RawNumber n) {
                writer.jsonValue(n.raw());
            } else {
                writer.value((String) v);
            }
        }
        writer.endObject();
    }

    /** Copies an entire JSON value (any shape) from reader to writer, verbatim. */
    private static void copyValue(@Nonnull JsonReader reader, @Nonnull JsonWriter writer) throws IOException {
        // Recurses through arrays and objects, so nesting depth is limited only by the stack.
        switch (reader.peek()) {
            case BEGIN_ARRAY -> {
                reader.beginArray();
                writer.beginArray();
                while (reader.hasNext()) copyValue(reader, writer);
                reader.endArray();
                writer.endArray();
            }
            case BEGIN_OBJECT -> {
                reader.beginObject();
                writer.beginObject();
                while (reader.hasNext()) {
                    writer.name(reader.nextName());
                    copyValue(reader, writer);
                }
                reader.endObject();
                writer.endObject();
            }
            case STRING -> writer.value(reader.nextString());
            // Numbers are copied as source text, so "1.50" stays "1.50" rather than being
            // reformatted as a double.
            case NUMBER -> writer.jsonValue(reader.nextString());
            case BOOLEAN -> writer.value(reader.nextBoolean());
            case NULL -> {
                reader.nextNull();
                writer.nullValue();
            }
            // Reached only for tokens that cannot start a value, for example when a caller
            // mis-tracks array or object ends.
            default -> throw new IOException("Unexpected JSON token " + reader.peek() + " at " + reader.getPath());
        }
    }

    private static long pack(int x, int y, int z) {
        // Keeps the low 21 bits of each coordinate: x in bits 42-62, y in bits 21-41, z in bits
        // 0-20. Example: (1,2,3) becomes (1<<42)|(2<<21)|3; -1 is stored as 0x1FFFFF in its field.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    @Nonnull
    private static JsonReader reader(@Nonnull Reader in) {
        return new JsonReader(in);
    }

    @Nonnull
    private static JsonWriter writer(@Nonnull Writer out) {
        JsonWriter w = new JsonWriter(out);
        // With serializeNulls off, a name followed by nullValue would be dropped silently; turning
        // it on preserves explicit "key": null members copied by copyValue.
        w.setSerializeNulls(true);
        w.setHtmlSafe(false);
        return w;
    }
}
