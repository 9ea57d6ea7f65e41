/*
 * migrate reads schemaVersion, deep-copies the tree and runs, in order, every entry of MIGRATIONS
 * numbered above it. Each runs against a State that holds both the raw tree and a
 * StructureSettings parsed from its structures section. Structure steps assign a new
 * StructureSettings value, and it is written back into the tree only at the end, if it differs
 * from the starting value. Steps on other keys edit the tree directly. Finally schemaVersion is
 * stamped to CURRENT_VERSION, and the caller gets the new tree with a changed flag.
 */
package com.jalrator.structurev2.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Upgrades older settings.json documents to {@link #CURRENT_VERSION} against the raw parsed tree,
 * leaving unrecognized keys untouched.
 *
 * <p>Each migration re-checks its own precondition, so a file can arrive at any schemaVersion
 * (including 0, when the field is missing) and converge.
 */
final class SettingsMigrations {

   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   /**
    * Mutable in-flight document state. Migrations edit the raw tree directly but also set
    * {@link #structures} without serializing - one parse, one write, at the end.
    */
   private static final class State {
      /**
       * The tree being migrated: a deep copy owned by this migration run.
       */
      final JsonObject root;
      /**
       * Structure steps assign the result of withOverride here, and migrate compares the value
       * before and after each step with equals.
       */
      StructureSettings structures;

      State(@Nonnull JsonObject root) {
         this.root = root;
         // Parsed once up front from the structures key; a missing or non-object key is passed as
         // null.
         this.structures = StructureSettings.fromJson(JsonFields.objectOrNull(root, "structures"));
      }
   }

   @FunctionalInterface
   private interface Step {
      /** Applies one migration in place; returns whether it changed anything. */
      boolean apply(@Nonnull State s);
   }

   /**
    * version is both the step's place in the order and the schemaVersion a file has once this step
    * has run.
    */
   private record Migration(int version, @Nonnull String description, @Nonnull Step step) {
   }

   /** The settings.json schemaVersion written by this build: the version of the last migration. */
   static final int CURRENT_VERSION = 8;

   /** Ordered; {@link #migrate} runs every step whose version the file lacks. */
   private static final List<Migration> MIGRATIONS = List.of(new Migration(1,
         "legacy flat boss music keys -> boss section", SettingsMigrations::legacyFlatBossKeys),
         // Each sets the entry Off; the prefab stays on disk.
         new Migration(2, "island_angel_statue Off (rolls from minor_landmarks)",
               s -> forceOff(s, "island_angel_statue")),
         new Migration(3, "flying_islands Off (rolls from minor_landmarks)",
               s -> forceOff(s, "flying_islands")),
         // When minor_landmarks is Off, clear its override and turn flying_islands Off instead.
         new Migration(4, "repair minor_landmarks pool killed by flying_islands alias", s -> {
            StructureRuleOverride landmarks = s.structures.overrideFor("minor_landmarks");
            // Applies only when minor_landmarks is explicitly Off; otherwise nothing changes.
            if (landmarks == null || !landmarks.isOff()) return false;
            s.structures =
                  s.structures.withOverride("minor_landmarks", StructureRuleOverride.EMPTY)
                        .withOverride("flying_islands", StructureRuleOverride.OFF);
            return true;
         }),
         new Migration(5, "big_miner Off (prefab kept for manual paste)",
               s -> forceOff(s, "big_miner")),
         new Migration(6, "boss_island / ice_boss discoverability tuning", SettingsMigrations::bossDiscoverability),
         // Retired together with the merchant; kept as a no-op so the numbering stays put.
         new Migration(7, "merchant.firstDelaySeconds 60 -> 3600 (retired with the merchant, kept for the numbering)",
               s -> false),
         // Removes the retired merchant section outright.
         new Migration(8, "drop the retired merchant section", s -> s.root.remove("merchant") != null));

   private SettingsMigrations() {
      // static-only
   }

   /** Outcome: the (possibly new) document and whether anything changed - the caller logs once. */
   record Result(@Nonnull JsonObject root, boolean changed) {
   }

   @Nonnull
   static Result migrate(@Nonnull JsonObject original) {
      // A missing or unreadable schemaVersion counts as 0, so every migration runs; a quoted "5"
      // counts as 5.
      int from = JsonFields.integer(original, "schemaVersion", 0);
      // A file at or above the current version is neither copied nor rewritten.
      if (from >= CURRENT_VERSION) {
         if (from > CURRENT_VERSION) {
            LOGGER.atWarning().log(
                  "[StructureV2] settings.json schemaVersion %s is newer than this build (%s)", from,
                  CURRENT_VERSION);
         }
         // Already current: returned as-is and marked unchanged.
         return new Result(original, false);
      }
      // Working on a deep copy leaves the caller's tree untouched.
      State state = new State(original.deepCopy());
      boolean structuresChanged = false;
      for (Migration m : MIGRATIONS) {
         // For example, a file at version 5 runs only steps 6, 7 and 8.
         if (m.version() <= from) continue;
         StructureSettings before = state.structures;
         // The step's return value only decides the log line. The structures comparison below is
         // tracked separately, so a step that edits only the raw tree, like 8, never causes
         // structures to be re-serialized.
         if (m.step().apply(state)) {
            LOGGER.atInfo().log("[StructureV2] settings migration %s: %s", m.version(),
                  m.description());
         }
         structuresChanged |= !before.equals(state.structures);
      }
      if (structuresChanged) {
         // Only a modified structures section is re-serialized, into the existing object when there is one.
         JsonObject raw = JsonFields.objectOrNull(state.root, "structures");
         // Writing into the existing structures object keeps whatever writeInto does not
         // overwrite.
         JsonObject section = raw == null ? new JsonObject() : raw;
         state.structures.writeInto(section);
         state.root.add("structures", section);
      }
      // changed is true whenever the file was below the current version, even if no step edited
      // anything, because schemaVersion itself is rewritten.
      state.root.addProperty("schemaVersion", CURRENT_VERSION);
      return new Result(state.root, true);
   }

   /**
    * Migration 1: fold {@code bossBattleMusicEnabled} / {@code bossBattleMusicContainer} into the
    * nested {@code boss} section (best-effort), then drop the flat keys.
    */
   private static boolean legacyFlatBossKeys(@Nonnull State s) {
      JsonObject root = s.root;
      // Runs when at least one flat key is present, even if its value is null.
      if (!root.has("bossBattleMusicEnabled") && !root.has("bossBattleMusicContainer")) return false;
      JsonObject existing = JsonFields.objectOrNull(root, "boss");
      // An existing boss section is reused, so values from the flat keys overwrite its matching
      // fields.
      JsonObject boss = existing != null ? existing : new JsonObject();
      // An unreadable flag, such as "maybe", is dropped without any value being written.
      Boolean enabled = JsonFields.boolOrNull(root, "bossBattleMusicEnabled");
      if (enabled != null) boss.addProperty("battleMusicEnabled", enabled);
      String container = JsonFields.stringOrNull(root, "bossBattleMusicContainer");
      // A blank container is ignored, but the flat key is still removed below.
      if (container != null && !container.isBlank()) boss.addProperty("battleMusicContainer", container.trim());
      root.add("boss", boss);
      root.remove("bossBattleMusicEnabled");
      root.remove("bossBattleMusicContainer");
      return true;
   }

   /**
    * Migration 6: moves boss_island and ice_boss spawn chance and spacing to new values, but only
    * where a field still holds one of the listed old values; any other value is left alone, and a
    * second run changes nothing. Each field is checked independently.
    */
   private static boolean bossDiscoverability(@Nonnull State s) {
      boolean changed = false;
      // Each call tests the field's current value, so order would matter only if a target equalled
      // a later source, and none does; for example, boss_island at 0.2 fails the 0.4 check, then
      // moves to 0.35.
      changed |= chanceIfAt(s, "boss_island", 0.4, 0.35);
      changed |= chanceIfAt(s, "boss_island", 0.2, 0.35);
      changed |= chanceIfAt(s, "ice_boss", 0.55, 0.28);
      changed |= chanceIfAt(s, "ice_boss", 0.4, 0.28);
      changed |= chanceIfAt(s, "ice_boss", 0.35, 0.28);
      changed |= chanceIfAt(s, "ice_boss", 0.2, 0.28);
      changed |= minDistanceIfAt(s, "boss_island", 2000, 1200);
      changed |= minDistanceIfAt(s, "ice_boss", 600, 900);
      changed |= minDistanceIfAt(s, "ice_boss", 800, 900);
      changed |= minDistanceIfAt(s, "ice_boss", 1400, 900);
      return changed;
   }

   /** Moves one rule's spawn chance when it still carries the given value, else no-op. */
   private static boolean chanceIfAt(@Nonnull State s, @Nonnull String id, double from, double to) {
      StructureRuleOverride o = s.structures.overrideFor(id);
      // Chances compare within 1e-6, so a stored 0.4000000001 still matches 0.4.
      if (o == null || o.spawnChance() == null || Math.abs(o.spawnChance() - from) > 1e-6) return false;
      s.structures = s.structures.withOverride(id, o.withSpawnChance(to));
      return true;
   }

   /** Moves one rule's spacing when it still carries the given value, else no-op. */
   private static boolean minDistanceIfAt(@Nonnull State s, @Nonnull String id, int from, int to) {
      StructureRuleOverride o = s.structures.overrideFor(id);
      // Spacing must match exactly: ice_boss at 800 becomes 900, while 850 stays.
      if (o == null || o.minDistanceBetweenStructures() == null
            || o.minDistanceBetweenStructures() != from) return false;
      s.structures = s.structures.withOverride(id, o.withMinDistanceBetweenStructures(to));
      return true;
   }

   private static boolean forceOff(@Nonnull State s, @Nonnull String entryId) {
      StructureRuleOverride current = s.structures.overrideFor(entryId);
      // A rule that is already Off is left alone, and the step reports no change.
      if (current != null && current.isOff()) return false;
      // The whole previous override is replaced by OFF, including any other fields it held.
      s.structures = s.structures.withOverride(entryId, StructureRuleOverride.OFF);
      return true;
   }
}
