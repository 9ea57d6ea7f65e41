/*
 * Static readers that take a typed value out of a JsonObject by key, each with an OrNull form and
 * a defaulting form built on top of it. The int reader goes through doubleOrNull, and the long
 * reader falls back to it for fractional text, so a quoted "12" and a bare 12 give the same result
 * and non-finite values read as absent. intOrNull clamps to the int range, while longOrNull reads
 * integral values directly. The list and set readers take a bare JsonElement instead of an object
 * and key, and they drop elements they cannot read instead of failing.
 */
package com.jalrator.structurev2.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tolerant-parse helpers for settings.json, so quoted numbers, string booleans and
 * scalar-where-array values parse the same everywhere.
 *
 * <p>Every extractor returns null when the key is absent or the element is JSON null, so callers state
 * their own default. Strings coerce too: a quoted number is accepted as a number.
 */
public final class JsonFields {

   private JsonFields() {
      // static-only
   }

   @Nullable
   private static JsonPrimitive primitive(@Nullable JsonObject o, @Nonnull String key) {
      if (o == null) return null;
      JsonElement el = o.get(key);
      // Only primitives pass; an object, an array or JSON null under the key reads as absent.
      return el != null && el.isJsonPrimitive() ? el.getAsJsonPrimitive() : null;
   }

   /** Raw presence test that ignores a JSON null. */
   public static boolean has(@Nullable JsonObject o, @Nonnull String key) {
      // Unlike the typed readers, any non-null value counts here, whatever its type.
      return o != null && o.has(key) && !o.get(key).isJsonNull();
   }

   @Nullable
   public static Boolean boolOrNull(@Nullable JsonObject o, @Nonnull String key) {
      JsonPrimitive p = primitive(o, key);
      if (p == null) return null;
      if (p.isBoolean()) return p.getAsBoolean();
      if (p.isString()) {
         // Strings are trimmed and matched ignoring case, so " TRUE " is true; any other text,
         // such as "yes", gives null.
         String s = p.getAsString().trim();
         if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
         if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
      }
      // Numbers map by being non-zero: 0 is false, while 0.5 and -1 are true.
      if (p.isNumber()) return p.getAsDouble() != 0;
      return null;
   }

   public static boolean bool(@Nullable JsonObject o, @Nonnull String key, boolean def) {
      Boolean b = boolOrNull(o, key);
      return b != null ? b : def;
   }

   @Nullable
   public static Double doubleOrNull(@Nullable JsonObject o, @Nonnull String key) {
      JsonPrimitive p = primitive(o, key);
      // Booleans are rejected before conversion, so true never reads as a number.
      if (p == null || p.isBoolean()) return null;
      try {
         double d = p.getAsDouble();
         // NaN and infinities read as absent, so a "NaN" in the file falls back to the caller's
         // default.
         return Double.isFinite(d) ? d : null;
      } catch (NumberFormatException ignore) {
         return null;
      }
   }

   public static double dbl(@Nullable JsonObject o, @Nonnull String key, double def) {
      Double d = doubleOrNull(o, key);
      return d != null ? d : def;
   }

   @Nullable
   public static Integer intOrNull(@Nullable JsonObject o, @Nonnull String key) {
      Double d = doubleOrNull(o, key);
      if (d == null) return null;
      // Out-of-range values clamp instead of wrapping, so 3e10 gives Integer.MAX_VALUE. In-range
      // fractions truncate toward zero: 2.9 gives 2 and -2.9 gives -2.
      if (d > Integer.MAX_VALUE) return Integer.MAX_VALUE;
      if (d < Integer.MIN_VALUE) return Integer.MIN_VALUE;
      return d.intValue();
   }

   public static int integer(@Nullable JsonObject o, @Nonnull String key, int def) {
      Integer i = intOrNull(o, key);
      return i != null ? i : def;
   }

   @Nullable
   public static Long longOrNull(@Nullable JsonObject o, @Nonnull String key) {
      JsonPrimitive p = primitive(o, key);
      if (p == null || p.isBoolean()) return null;
      try {
         // Integral values, quoted or bare, are read as a long directly, without a round trip
         // through double.
         return p.getAsLong();
      } catch (NumberFormatException ignore) {
         // Fractional "3600.0" should still mean 3600, matching doubleOrNull's leniency.
         Double d = doubleOrNull(o, key);
         // The fallback truncates toward zero and, by Java's narrowing rules, saturates at the
         // long range.
         return d != null ? d.longValue() : null;
      }
   }

   public static long lng(@Nullable JsonObject o, @Nonnull String key, long def) {
      Long l = longOrNull(o, key);
      return l != null ? l : def;
   }

   /** The raw token, unchanged - for ids whose underscores/dashes must never be touched. */
   @Nullable
   public static String stringOrNull(@Nullable JsonObject o, @Nonnull String key) {
      JsonPrimitive p = primitive(o, key);
      // Any primitive gives its text form, so a number or boolean comes back as a string rather
      // than null.
      return p != null ? p.getAsString() : null;
   }

   public static @Nonnull String string(@Nullable JsonObject o, @Nonnull String key, @Nonnull String def) {
      String s = stringOrNull(o, key);
      return s != null ? s : def;
   }

   /** Required integer - throws with the field name when it is missing or invalid. */
   public static int requireInt(@Nonnull JsonObject o, @Nonnull String key) {
      Integer i = intOrNull(o, key);
      // Missing, JSON null, non-numeric and non-finite values all arrive here as null, so the
      // message does not tell them apart.
      if (i == null) throw new IllegalArgumentException("missing or invalid int field '" + key + "'");
      return i;
   }

   @Nullable
   public static JsonObject objectOrNull(@Nullable JsonObject o, @Nonnull String key) {
      if (o == null) return null;
      JsonElement el = o.get(key);
      return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
   }

   @Nullable
   public static JsonArray arrayOrNull(@Nullable JsonObject o, @Nonnull String key) {
      if (o == null) return null;
      JsonElement el = o.get(key);
      return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
   }

   /**
    * A list of strings; a bare scalar is treated as a one-element list. Elements are raw tokens -
    * never case-folded or re-spelled.
    */
   @Nonnull
   public static List<String> stringList(@Nullable JsonElement el) {
      // A missing element and JSON null both give an empty list.
      if (el == null || el.isJsonNull()) return List.of();
      List<String> out = new ArrayList<>();
      if (el.isJsonArray()) {
         for (JsonElement item : el.getAsJsonArray()) {
            // Inside an array, nested arrays and objects are dropped, while numbers and booleans
            // are kept as their text.
            if (item != null && item.isJsonPrimitive()) out.add(item.getAsString());
         }
      } else if (el.isJsonPrimitive()) {
         // An object at the top level matches neither branch and gives an empty list.
         out.add(el.getAsString());
      }
      // The result is unmodifiable.
      return List.copyOf(out);
   }

   /** A list of numbers; quoted numbers coerce, booleans and garbage drop out, a bare scalar is one. */
   @Nonnull
   public static List<Double> doubleList(@Nullable JsonElement el) {
      if (el == null || el.isJsonNull()) return List.of();
      List<Double> out = new ArrayList<>();
      if (el.isJsonArray()) {
         for (JsonElement item : el.getAsJsonArray()) {
            Double d = asDouble(item);
            if (d != null) out.add(d);
         }
      } else {
         // A bare scalar becomes a one-element list; an object or an unreadable scalar gives an
         // empty one.
         Double d = asDouble(el);
         if (d != null) out.add(d);
      }
      return List.copyOf(out);
   }

   @Nullable
   public static Double asDouble(@Nullable JsonElement el) {
      // Same rules as doubleOrNull, applied to an element directly: "4" gives 4.0, while true and
      // "abc" give null.
      if (el == null || !el.isJsonPrimitive() || el.getAsJsonPrimitive().isBoolean()) return null;
      try {
         double d = el.getAsDouble();
         return Double.isFinite(d) ? d : null;
      } catch (NumberFormatException ignore) {
         return null;
      }
   }

   /**
    * A set of string ids from an array, in order of first appearance. Elements are not trimmed;
    * {@code lowerCase} folds case so a hand-typed "Ocean" and a stored "ocean" are the same id.
    */
   @Nonnull
   public static Set<String> stringSet(@Nullable JsonElement el, boolean lowerCase) {
      // Unlike stringList, a bare scalar is not accepted and gives an empty set.
      if (el == null || !el.isJsonArray()) return Set.of();
      Set<String> out = new LinkedHashSet<>();
      for (JsonElement item : el.getAsJsonArray()) {
         if (item == null || !item.isJsonPrimitive()) continue;
         String s = item.getAsString();
         // Folding uses the root locale, so ids fold the same under any system locale; values that
         // collide after folding keep the position of the first one.
         out.add(lowerCase ? s.toLowerCase(Locale.ROOT) : s);
      }
      // The result is unmodifiable whether it is empty or filled.
      return out.isEmpty() ? Set.of() : Collections.unmodifiableSet(out);
   }
}
