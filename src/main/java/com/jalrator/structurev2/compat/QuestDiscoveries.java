/*
 * A repeating task on the plugin's task registry checks every world that has players and queues
 * one pass onto that world's thread, where player positions are compared with the StructureV2
 * spawn records. Found structure keys live in one static concurrent map shared by all worlds. That
 * map is read from the settings section on the first pass and written back whole on every new
 * find. install has to run before any pass can happen. shutdown cancels the timer and clears the
 * map, so a later pass reads the settings again.
 */
package com.jalrator.structurev2.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.StructureV2Api;
import com.jalrator.structurev2.ui.core.WorldThread;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Complete <b>OpenQuests</b> discovery objectives from exploration: a server timer checks whether each
 * player stands next to a known structure (within {@link #MARGIN} blocks of its footprint); each new
 * structure found raises the player's count, and every tier the count has reached is completed.
 *
 * <p>Known structures come from the spawn records of the StructureV2 API. Per player the found ids live
 * in one settings section.
 */
public final class QuestDiscoveries {

   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   /**
    * Time between passes; the first pass waits a fixed 10 seconds after install.
    */
   private static final long PERIOD_MS = 3000L;
   /** Blocks beyond a footprint that still count. */
   private static final int MARGIN = 4;

   /**
    * Settings section holding a JSON object that maps player UUID strings to arrays of structure
    * keys.
    */
   private static final String SECTION = "questDiscoveries";

   /** Discovery counts at which an objective is completed. */
   private static final int[] TIERS = {1, 5, 15};
   // The highest tier: a player with this many finds has completed every objective.
   private static final int CAP = TIERS[TIERS.length - 1];

   /** playerUuid -> discovered structure ids. */
   private static final Map<UUID, Set<String>> FOUND = new ConcurrentHashMap<>();
   /**
    * World names whose pass is already queued on their thread; a world is skipped until that pass
    * starts, so a slow world thread never collects more than one pending pass.
    */
   private static final Set<String> QUEUED = ConcurrentHashMap.newKeySet();
   /**
    * Holds the running timer so install can cancel the one before it and shutdown can cancel the
    * current one, each swapped atomically.
    */
   private static final AtomicReference<ScheduledFuture<?>> TIMER = new AtomicReference<>();
   /**
    * Set once the settings section has been read into FOUND; shutdown resets it so the next pass
    * reads the section again.
    */
   private static volatile boolean loaded;

   private QuestDiscoveries() {}

   /** Arms the timer, replacing any earlier one; passes do nothing while OpenQuests is absent. */
   public static void install(@Nonnull JavaPlugin plugin) {
      // No startup work: onTimer checks for OpenQuests on every pass.
      ScheduledFuture<?> f = plugin.getTaskRegistry().scheduleAtFixedRate(QuestDiscoveries::onTimer,
            10_000L, PERIOD_MS, TimeUnit.MILLISECONDS);
      // getAndSet lets a second install replace the earlier timer; cancel(false) lets a pass
      // already running finish.
      ScheduledFuture<?> old = TIMER.getAndSet(f);
      if (old != null) old.cancel(false);
   }

   /** Cancels the timer and forgets the loaded discoveries. */
   public static void shutdown() {
      ScheduledFuture<?> f = TIMER.getAndSet(null);
      if (f != null) f.cancel(false);
      FOUND.clear();
      loaded = false;
   }

   private static void onTimer() {
      try {
         // Nothing to count unless OpenQuests is present; checked every pass.
         if (!OpenQuestsLink.present()) return;
         Universe u = Universe.get();
         if (u == null) return;
         for (World world : u.getWorlds().values()) {
            if (world == null || world.getPlayerRefs().isEmpty()) continue;
            String name = world.getName();
            // add returns false when this world already has a pass queued.
            if (!QUEUED.add(name)) continue;
            // Per-player world reads (transforms) happen on the world's thread; a refused queue is retried
            // next period.
            if (!WorldThread.execute(world, () -> {
               // The name is removed before the work runs, so the next period can queue this world
               // again even if tickWorld throws.
               QUEUED.remove(name);
               tickWorld(world);
            })) QUEUED.remove(name);
         }
      } catch (RuntimeException e) {
         LOGGER.atWarning().withCause(e).log("[StructureV2] quest discovery pass failed");
      }
   }

   /** World-thread body: records structures the players currently stand at and completes reached tiers. */
   private static void tickWorld(@Nonnull World world) {
      // Without the API there are no spawn records or settings, so the pass ends before loading.
      StructureV2Api api = StructureV2Api.get().orElse(null);
      if (api == null) return;
      load(api);
      List<SpawnRecord> spawns = null;
      for (PlayerRef pr : world.getPlayerRefs()) {
         if (pr == null || pr.getTransform() == null) continue;
         // Every player in the world gets a set, even with no finds; save leaves empty sets out.
         Set<String> mine = FOUND.computeIfAbsent(pr.getUuid(), k -> ConcurrentHashMap.newKeySet());
         // With CAP or more finds every tier is already met; for example, a player with 15 keys is
         // skipped without reading spawn records.
         if (mine.size() >= CAP) continue;
         // The spawn list is fetched at most once per pass, and only when some player still needs
         // it; an empty list ends the whole pass.
         if (spawns == null) {
            spawns = api.spawns().list(world.getName());
            if (spawns.isEmpty()) return;
         }
         Vector3d p = pr.getTransform().getPosition();
         for (SpawnRecord rec : spawns) {
            BlockBox b = rec.bounds();
            // A record counts when its box is valid and, grown by expand(MARGIN, MARGIN), contains
            // the player's position.
            if (!b.isValid() || !b.expand(MARGIN, MARGIN).contains(p.x, p.y, p.z)) continue;
            // Structures are keyed by world and origin: a record in world w at (120, 64, -30)
            // becomes w|120|64|-30. add is true only for a key the player did not have yet.
            if (mine.add(rec.worldName() + "|" + rec.x() + "|" + rec.y() + "|" + rec.z())) {
               // The find is written to settings before any objective completion is requested.
               save(api);
               int size = mine.size();
               // Every reached tier is requested again on each new find: at 5 finds both _1 and _5
               // are sent, and at 6 finds the same two are sent again.
               for (int tier : TIERS) {
                  if (size >= tier) {
                     OpenQuestsLink.complete(pr.getUuid(), "JzStructureV2_Discover_" + tier);
                  }
               }
            }
         }
      }
   }

   private static synchronized void load(@Nonnull StructureV2Api api) {
      // The flag is set before reading, so the section is read at most once between shutdowns,
      // even when some entries fail; a second world thread waits here until the read is done.
      if (loaded) return;
      loaded = true;
      JsonObject section = api.settingsSection(SECTION);
      for (String key : section.keySet()) {
         try {
            Set<String> set = ConcurrentHashMap.newKeySet();
            for (JsonElement e : section.getAsJsonArray(key)) set.add(e.getAsString());
            // Keys must be player UUID strings with arrays of strings as values; an entry that
            // fails either check is logged at fine level and skipped.
            FOUND.put(UUID.fromString(key), set);
         } catch (RuntimeException e) {
            LOGGER.atFine().withCause(e).log("[StructureV2] bad quest discoveries for %s", key);
         }
      }
   }

   private static void save(@Nonnull StructureV2Api api) {
      JsonObject section = new JsonObject();
      for (var e : FOUND.entrySet()) {
         // Players with no finds are left out of the stored section.
         if (e.getValue().isEmpty()) continue;
         JsonArray arr = new JsonArray();
         e.getValue().forEach(arr::add);
         section.add(e.getKey().toString(), arr);
      }
      // The whole section is rebuilt from FOUND, players of every world included, and replaces the
      // stored one on every save.
      api.putSettingsSection(SECTION, section);
   }
}
