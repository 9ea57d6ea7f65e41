/*
 * Drives the structure compass from a fixed-rate timer. Each pass queues one tick per populated
 * world onto that world's thread. Each tick walks that world's players, checks the active hotbar
 * item, works out the direction to the followed structure or the world spawn, rewrites the held
 * needle state and refreshes a per-player CompassHud. Targets, HUD cards and last item-write times
 * live in concurrent maps keyed by UUID and are dropped on disconnect. HUD corners are loaded once
 * from the plugin settings and saved on every change.
 */
package com.jalrator.structurev2.compass;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.api.SpawnRegistry;
import com.jalrator.structurev2.api.StructureV2Api;
import com.jalrator.structurev2.ui.core.WorldThread;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The structure compass. While a player holds the compass, a timer turns the held item's
 * needle state toward the followed structure (or the world spawn when none is followed) and
 * shows a HUD card with the target, distance and direction.
 *
 * <p>The needle is one of 16 item states, one per 22.5-degree sector, and the item is only
 * rewritten when the state changes, at most once per {@link #ITEM_THROTTLE_MS}.
 */
public final class CompassModule {

  private CompassModule() {}

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  public static final String ITEM_ID = "Sv2_Structure_Compass";

  /**
   * Eight passes a second. The 400 ms item throttle therefore lets a needle write through at most
   * about once every fourth pass: 125, 250 and 375 ms are still too soon, and 500 ms is not.
   */
  private static final long PERIOD_MS = 125L;
  /** Minimum spacing between two needle item writes for one player. */
  private static final long ITEM_THROTTLE_MS = 400L;
  private static final int SECTORS = 16;
  private static final double SECTOR_DEG = 360.0 / SECTORS;
  private static final double NEEDLE_OFFSET_DEG = 0.0;

  private static final String STATE_SEARCH = "Search";
  /** At or within this distance the compass counts as arrived. */
  private static final double ARRIVED_BLOCKS = 3.0;
  private static final String STATE_ARRIVED = "Arrived";

  /** Compass rose points, used as translation key suffixes for the direction. */
  private static final String[] DIRECTIONS = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};

  /**
   * The currently followed structure. {@code x}/{@code y}/{@code z} is the center of its
   * footprint and {@code bounds} the footprint itself.
   */
  public record Target(
      @Nonnull String worldName, @Nonnull String label,
      @Nonnull String siteKey, @Nonnull String prefabKey,
      double x, double y, double z, @Nonnull BlockBox bounds) {

    /**
     * Uses the footprint center for x, y and z and keeps the box for the inside test; the tick
     * reads only x and z.
     */
    public static @Nonnull Target of(@Nonnull SpawnRecord rec, @Nonnull String label) {
      BlockBox box = SpawnRegistry.footprint(rec);
      return new Target(rec.worldName(), label, rec.siteKey(), rec.prefabKey(),
          box.centerX(), box.centerY(), box.centerZ(), box);
    }
  }

  private static final Map<UUID, Target> TARGETS = new ConcurrentHashMap<>();
  private static final Map<UUID, CompassHud> HUDS = new ConcurrentHashMap<>();
  /** Last needle item write per player -- see {@link #ITEM_THROTTLE_MS}. */
  private static final Map<UUID, Long> ITEM_WRITES = new ConcurrentHashMap<>();

  /**
   * Names of worlds with a tick queued but not yet started, so a slow world thread never has more
   * than one compass tick waiting.
   */
  private static final Set<String> QUEUED = ConcurrentHashMap.newKeySet();
  /**
   * Holds the running timer so install() can replace it and shutdown() can cancel it.
   */
  private static final AtomicReference<ScheduledFuture<?>> TIMER = new AtomicReference<>();

  public static void install(@Nonnull JavaPlugin plugin) {
    plugin.getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, e -> {
      PlayerRef pr = e.getPlayerRef();
      if (pr != null) {
        forget(pr.getUuid());
      }
    });
    ScheduledFuture<?> task = StructureV2Plugin.get().getTaskRegistry().scheduleAtFixedRate(
        CompassModule::onTimer, 2000L, PERIOD_MS, TimeUnit.MILLISECONDS);
    // A second install() swaps in the new timer and cancels the old one without interrupting a
    // pass already running, so only one timer keeps firing.
    ScheduledFuture<?> old = TIMER.getAndSet(task);
    if (old != null) {
      old.cancel(false);
    }
  }

  public static void shutdown() {
    ScheduledFuture<?> task = TIMER.getAndSet(null);
    if (task != null) {
      task.cancel(false);
    }
    TARGETS.clear();
    HUDS.clear();
    ITEM_WRITES.clear();
  }

  // -------------------------------------------------------------- target API

  public static void setTarget(@Nonnull UUID player, @Nonnull Target target) {
    TARGETS.put(player, target);
  }

  /**
   * The HUD corner per player: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
   */
  private static final Map<UUID, Integer> CORNER = new ConcurrentHashMap<>();
  private static volatile boolean cornersLoaded;
  private static final String CORNER_SECTION = "compassHud";
  public static final int CORNERS = 4;

  public static int corner(@Nonnull UUID player) {
    loadCorners();
    Integer stored = CORNER.get(player);
    // Unknown players get corner 0. Stored values are wrapped, so a hand-edited 5 reads as 1 and
    // -1 reads as 3.
    return stored == null ? 0 : Math.floorMod(stored, CORNERS);
  }

  public static int nextCorner(@Nonnull UUID player) {
    // Cycles 0, 1, 2, 3 and back to 0, saving the whole map after each step.
    int next = Math.floorMod(corner(player) + 1, CORNERS);
    CORNER.put(player, next);
    saveCorners();
    return next;
  }

  private static void loadCorners() {
    if (cornersLoaded) {
      return;
    }
    // Double-checked with the volatile flag: the fast path costs one read, and the lock keeps two
    // threads from loading at once.
    synchronized (CORNER) {
      if (cornersLoaded) {
        return;
      }
      // Mark done before reading, so a failing read is not retried on every HUD tick.
      cornersLoaded = true;
      StructureV2Api.get().ifPresent(api -> {
        JsonObject section = api.settingsSection(CORNER_SECTION);
        for (String key : section.keySet()) {
          try {
            CORNER.put(UUID.fromString(key), section.get(key).getAsInt());
          } catch (RuntimeException e) {
            // A hand-edited file can hold anything.
            LOGGER.atFine().withCause(e).log("[StructureV2] bad compass HUD corner for %s", key);
          }
        }
      });
    }
  }

  private static void saveCorners() {
    StructureV2Api.get().ifPresent(api -> {
      // The section is rebuilt from every entry each time, so the written section holds all
      // current corners.
      JsonObject section = new JsonObject();
      for (Map.Entry<UUID, Integer> e : CORNER.entrySet()) {
        section.addProperty(e.getKey().toString(), e.getValue());
      }
      api.putSettingsSection(CORNER_SECTION, section);
    });
  }

  public static void clearTarget(@Nonnull UUID player) {
    TARGETS.remove(player);
  }

  public static boolean hasTarget(@Nonnull UUID player) {
    return TARGETS.containsKey(player);
  }

  public static @Nullable String targetLabel(@Nonnull UUID player) {
    Target t = TARGETS.get(player);
    return t == null ? null : t.label();
  }

  public static @Nullable String targetSite(@Nonnull UUID player) {
    Target t = TARGETS.get(player);
    return t == null ? null : t.siteKey();
  }

  public static @Nullable String targetPrefab(@Nonnull UUID player) {
    Target t = TARGETS.get(player);
    return t == null ? null : t.prefabKey();
  }

  private static void forget(@Nonnull UUID player) {
    TARGETS.remove(player);
    // Dropping the card means a returning player gets a fresh CompassHud whose change hash starts
    // over.
    HUDS.remove(player);
    ITEM_WRITES.remove(player);
  }

  // ----------------------------------------------------------------- the loop

  static @Nonnull Message t(@Nonnull String key) {
    // Prefixes the key with the plugin's translation namespace; for example, "compass.cleared"
    // becomes structurev2.structurev2.compass.cleared.
    return Message.translation("structurev2.structurev2." + key);
  }

  private static void onTimer() {
    try {
      Universe universe = Universe.get();
      if (universe == null) {
        return;
      }
      for (World world : universe.getWorlds().values()) {
        if (world == null || world.getPlayerRefs().isEmpty()) {
          continue;
        }
        String name = world.getName();
        // add() returns false while this world's tick is still queued, so the world is skipped
        // this pass.
        if (!QUEUED.add(name)) {
          continue;
        }
        // The queue mark is removed as the tick starts, so the next tick can be queued behind a
        // long one. When execute() reports it could not schedule, the mark is removed at once so
        // later passes retry.
        if (!WorldThread.execute(world, () -> {
          QUEUED.remove(name);
          tickWorld(world);
        })) {
          QUEUED.remove(name);
        }
      }
    } catch (RuntimeException e) {
      LOGGER.atWarning().withCause(e).log("[StructureV2] compass pass failed");
    }
  }

  private static void tickWorld(@Nonnull World world) {
    for (PlayerRef pr : world.getPlayerRefs()) {
      if (pr == null) {
        continue;
      }
      try {
        // Each player is caught separately, so one failing player does not stop the rest of the
        // world's tick.
        tickPlayer(world, pr);
      } catch (RuntimeException e) {
        LOGGER.atFine().withCause(e).log("[StructureV2] compass update failed");
      }
    }
  }

  private static void tickPlayer(@Nonnull World world, @Nonnull PlayerRef pr) {
    UUID me = pr.getUuid();
    var ref = pr.getReference();
    if (me == null || ref == null || !ref.isValid()) {
      return;
    }
    Store<EntityStore> store = ref.getStore();
    Player player = store.getComponent(ref, Player.getComponentType());
    // Players still loading are skipped without touching their HUD.
    if (player == null || player.isWaitingForClientReady()) {
      return;
    }
    HudManager hud = player.getHudManager();
    Target target = TARGETS.get(me);

    // The item in the active hotbar slot; the HUD is only shown while it is a compass.
    InventoryComponent.Hotbar hotbar =
        store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
    // An active slot of -1 counts as holding nothing, which drops the HUD below.
    byte slotIdx = hotbar == null ? -1 : hotbar.getActiveSlot();
    ItemStack held =
        hotbar == null || slotIdx == -1 ? null : hotbar.getInventory().getItemStack(slotIdx);
    // The base compass asset is needed both to recognise state variants and to look up needle
    // states; without it, no HUD is shown.
    Item base = Item.getAssetMap().getAsset(ITEM_ID);
    if (base == null || held == null || !isCompass(base, held)) {
      dropHud(pr, hud, me);
      return;
    }
    TransformComponent transform =
        store.getComponent(ref, TransformComponent.getComponentType());
    if (transform == null) {
      dropHud(pr, hud, me);
      return;
    }
    // The head rotation is the look direction; the body rotation is the fallback.
    float yaw = pr.getHeadRotation() != null ? pr.getHeadRotation().yaw() : transform.getRotation().yaw();

    // The destination: the followed structure when it is in this world, otherwise the world
    // spawn, otherwise north.
    boolean guiding = target != null && target.worldName().equals(world.getName());
    // The spawn is looked up only when no structure in this world is followed.
    Vector3d spawn = guiding ? null : worldSpawn(world);
    Vector3d pos = transform.getPosition();
    // With neither target nor spawn, dx 0 and dz -1 point along -Z, which direction() names north.
    // A followed structure in another world falls back to the spawn, as if none were followed.
    double dx = guiding ? target.x() - pos.x : spawn != null ? spawn.x - pos.x : 0d;
    double dz = guiding ? target.z() - pos.z : spawn != null ? spawn.z - pos.z : -1d;
    boolean hasDestination = guiding || spawn != null;
    // Horizontal distance only; height is ignored. For example, dx 3 and dz 4 give 5 blocks.
    double distance = Math.sqrt(dx * dx + dz * dz);
    // Arrival means being within 3 blocks of the center or, when following a structure with a
    // valid footprint, standing anywhere over that footprint. Without a destination it never
    // counts as arrived.
    boolean inside = hasDestination && (distance <= ARRIVED_BLOCKS
        || (guiding && target.bounds().isValid() && target.bounds().containsXZ(pos.x, pos.z)));
    // atan2(dx, dz) gives the bearing from +Z toward +X in radians. yaw is subtracted before the
    // conversion to degrees, so the code takes yaw in radians too.
    double bearing = Math.atan2(dx, dz);
    double relative = Math.toDegrees(bearing - yaw) + NEEDLE_OFFSET_DEG;
    // Once arrived, the item shows its Arrived state instead of a sector. Otherwise relative 30
    // degrees gives round(1.33) = 1, state N01, and -30 gives -1, wrapped to N15.
    String desiredState = inside ? STATE_ARRIVED : needleState(relative);
    setNeedle(base, hotbar, slotIdx, held, me, desiredState);

    Message label = guiding ? Message.raw(target.label())
        : spawn != null ? t("hud.compass.spawn") : t("hud.compass.north");
    Message line;
    if (!hasDestination) {
      line = t("hud.compass.noTarget");
    } else if (inside) {
      line = t("hud.compass.arrived");
    } else {
      // The distance is rounded to whole blocks, and the direction is a translated compass rose
      // key such as hud.compass.dir.ne.
      line = t("hud.compass.line")
          .param("distance", Math.round(distance))
          .param("direction", t("hud.compass.dir." + direction(dx, dz)));
    }
    // The HUD page uses 180 minus the relative angle: relative 0 gives 180 / 11.25 = 16, page 16,
    // and relative 90 gives page 8.
    showHud(pr, hud, me, label, line, inside, hudFrame(180d - relative, inside));
  }

  /**
   * The world's first spawn point, which the compass points at when no structure is
   * followed. Looked up each time; null when the world reports none.
   */
  private static @Nullable Vector3d worldSpawn(@Nonnull World world) {
    try {
      Transform[] points = world.getWorldConfig().getSpawnProvider().getSpawnPoints();
      // Only the first spawn point is used. A null array, an empty array, a null first entry, or
      // any runtime failure while reading the config all mean no spawn.
      return points == null || points.length == 0 || points[0] == null
          ? null
          : points[0].getPosition();
    } catch (RuntimeException e) {
      LOGGER.atFine().withCause(e).log("[StructureV2] world spawn unavailable for %s",
          world.getName());
      return null;
    }
  }

  /**
   * The HUD needle page for a turn of {@code relativeDegrees}, one page per
   * {@code 360 / FRAMES} degrees; page 0 once arrived.
   */
  private static int hudFrame(double relativeDegrees, boolean inside) {
    if (inside) {
      return 0;
    }
    // Rounds to the nearest of 32 pages and wraps negatives: -11.25 degrees gives -1, which wraps
    // to page 31.
    return Math.floorMod((int) Math.round(relativeDegrees / (360.0 / CompassHud.FRAMES)),
        CompassHud.FRAMES);
  }

  /**
   * Whether {@code stack} is a compass, in whatever state: the base item id, or an id the base
   * item knows a state for.
   */
  private static boolean isCompass(@Nonnull Item base, @Nonnull ItemStack stack) {
    String id = stack.getItemId();
    // A state variant's id differs from ITEM_ID, so it is recognised through the base item's state
    // lookup instead.
    return ITEM_ID.equals(id) || base.getStateForItem(id) != null;
  }

  // ------------------------------------------------------------------ needle

  /** Maps raw relative angle to a 16-sector state key (snaps to nearest 22.5-degree sector). */
  private static @Nonnull String needleState(double relativeDegrees) {
    int sector = Math.floorMod((int) Math.round(relativeDegrees / SECTOR_DEG), SECTORS);
    return String.format(Locale.ROOT, "N%02d", sector);
  }

  /**
   * Makes sure the held compass shows {@code state}, writing the item only when the state
   * differs and exists -- and no more often than {@link #ITEM_THROTTLE_MS}.
   */
  private static void setNeedle(@Nonnull Item base, @Nonnull InventoryComponent.Hotbar hotbar,
      byte slot, @Nonnull ItemStack held, @Nonnull UUID me, @Nonnull String state) {
    String current = base.getStateForItem(held.getItemId());
    // Skips the write when the held item already shows the state, or when the base item has no
    // item id for that state.
    if (state.equals(current) || base.getItemIdForState(state) == null) {
      return;
    }
    long now = System.currentTimeMillis();
    // The timestamp is recorded only when a write goes through, so skipped calls do not push the
    // next write further out.
    Long last = ITEM_WRITES.get(me);
    if (last != null && now - last < ITEM_THROTTLE_MS) {
      return;
    }
    ITEM_WRITES.put(me, now);
    // Puts the stack returned by withState back into the same active slot.
    hotbar.getInventory().setItemStackForSlot(slot, held.withState(state));
  }

  /**
   * Shows the HUD, creating it on first use. It is added when not attached, and otherwise
   * only flushed when its content changed.
   */
  private static void showHud(@Nonnull PlayerRef pr, @Nonnull HudManager hm, @Nonnull UUID me,
      @Nonnull Message label, @Nonnull Message stateLine, boolean inside, int needleFrame) {
    // The card is created once per player and reused until dropHud or a disconnect removes it.
    CompassHud card = HUDS.computeIfAbsent(me, key -> new CompassHud(pr));
    boolean changed = card.set(label, stateLine, inside, needleFrame, corner(me));
    // A card that is not the one attached under KEY, because it is new or the HUD was replaced, is
    // added so its build() paints the content set() just stored. An attached card is sent only
    // when its commands changed.
    if (hm.getCustomHud(CompassHud.KEY) != card) {
      hm.addCustomHud(pr, card);
    } else if (changed) {
      card.flush();
    }
  }

  /**
   * Maps a vector to one of compass rose directions
   * (north is -Z, east +X).
   */
  private static @Nonnull String direction(double dx, double dz) {
    double bearing = Math.atan2(dx, -dz);
    // Snaps to the nearest 45 degrees with -Z as north. dx 10 and dz -10 give atan2(10, 10) = 45
    // degrees, sector 1, ne; dx 0 with positive dz gives 180 degrees, sector 4, s.
    int sector = Math.floorMod((int) Math.round(Math.toDegrees(bearing) / 45d), DIRECTIONS.length);
    return DIRECTIONS[sector];
  }

  private static void dropHud(@Nonnull PlayerRef pr, @Nonnull HudManager hm, @Nonnull UUID me) {
    // The card is forgotten even when another HUD holds the key, so the next compass tick starts a
    // fresh one.
    CompassHud card = HUDS.remove(me);
    // Only remove the HUD under this name if it is still ours.
    if (card != null && hm.getCustomHud(CompassHud.KEY) == card) {
      hm.removeCustomHud(pr, CompassHud.KEY);
    }
  }
}
