/*
 * Builds the viewer's world spawn list on each paint and turns row buttons and filter controls
 * into service calls. paint refreshes the mod dropdown, then filters, measures and orders rows
 * through rows, then draws up to MAX_ROWS of them. handle stores filter values or runs actions
 * keyed by the row id that key builds. The fields query, sort, mod, order and reorder persist
 * between calls and are shared by both paths: a "Spawn" action sets reorder, and the next rows
 * call re-sorts and stores a new order. find looks each id up again in the current list, so a
 * spawn that vanished before the click only yields a hint status.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.compass.CompassModule;
import com.jalrator.structurev2.rules.PrefabDisplayNames;
import com.jalrator.structurev2.ui.core.AdminTab;
import com.jalrator.structurev2.ui.core.ListRow;
import com.jalrator.structurev2.ui.core.LivePage;
import com.jalrator.structurev2.ui.core.Paint;
import com.jalrator.structurev2.ui.core.UiFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The Spawns tab: the spawns of the viewer's world, one row each, with search, sort and a mod filter.
 * Rows can be guided to with the compass, teleported to or removed (after a confirm); all spawns of
 * the world can be cleared at once. The row order stays frozen between repaints until an action on
 * this tab or re-entering it asks for a re-sort.
 */
final class SpawnsTab implements AdminTab<Sv2AdminPageData> {

  /**
   * Only this many rows are drawn, but the count line still reports the full filtered size, so 350
   * matches draw 200 rows while "shown" is 350.
   */
  private static final int MAX_ROWS = 200;
  /**
   * Delay in milliseconds handed to refreshSoon when the search text changes.
   */
  private static final long SEARCH_DEBOUNCE_MS = 300L;

  private static final String LIST = "#Sv2SpawnList";

  /**
   * Dropdown value meaning no mod filter; the mod field holds the empty string instead, and
   * modEntries and handle convert between the two.
   */
  private static final String ALL = "*";

  /**
   * index is the spawn's position in the world's full list, not its position after filtering or
   * sorting; it is shown as "#n" and matched by search, and distance is -1 when the viewer
   * position is unknown.
   */
  private record Indexed(int index, @Nonnull SpawnRecord spawn, double distance) {}

  @Nonnull private final Sv2AdminPage page;

  @Nonnull private String query = "";
  /**
   * Expected to be "distance", "name" or "newest"; rows falls back to list order for any other
   * value.
   */
  @Nonnull private String sort = "distance";
  /**
   * Empty means all mods; modEntries resets it when no spawn belongs to the selected mod any more.
   */
  @Nonnull private String mod = "";

  /**
   * Row keys in the order of the last sort, reused while reorder is false so rows keep their
   * places between repaints.
   */
  @Nonnull private List<String> order = List.of();

  /**
   * Starts true so the first paint sorts.
   */
  private boolean reorder = true;

  SpawnsTab(@Nonnull final Sv2AdminPage page) {
    this.page = page;
  }

  @Override
  @Nonnull
  public String id() {
    return Sv2AdminPage.TAB_SPAWNS;
  }

  @Override
  public void bind(@Nonnull final UIEventBuilder events) {
    LivePage.bindValue(events, "SpawnSearch", "#Sv2SpawnSearch", "@Search");
    LivePage.bindValue(events, "SpawnSort", "#Sv2SpawnSort", "@Sort");
    LivePage.bindValue(events, "SpawnMod", "#Sv2SpawnMod", "@Mod");
    LivePage.bindAction(events, "SpawnClearAll", "#Sv2SpawnClearAll");
  }

  @Override
  public void paint(
      @Nonnull final Paint p, @Nonnull final Ref<EntityStore> ref, @Nonnull final Store<EntityStore> store) {
    final String world = Sv2AdminPage.worldName(store);
    final List<SpawnRecord> all = page.services().spawns(world);

    // Must run before rows because it may clear mod, which rows filters by.
    modEntries(p, all);

    final List<Indexed> rows = rows(all, Sv2AdminPage.playerPosition(ref, store));

    p.clear(LIST);
    final int n = Math.min(rows.size(), MAX_ROWS);
    for (int i = 0; i < n; i++) {
      row(rows.get(i)).paint(p, LIST, i, Sv2AdminPage.LIST_ROW);
    }
    p.visible("#Sv2SpawnEmpty", rows.isEmpty());
    p.text(
        "#Sv2SpawnCount",
        Sv2AdminPage.t("ui.spawn.filteredPage").param("shown", rows.size()).param("total", all.size()));
    // Clear-all depends only on the world having spawns, not on the current filter.
    p.disabled("#Sv2SpawnClearAll", all.isEmpty());
  }

  /** Rebuilds the mod filter entries and resets a selected mod that no longer has spawns. */
  private void modEntries(@Nonnull final Paint p, @Nonnull final List<SpawnRecord> all) {
    // The case-insensitive comparator merges mods that differ only in case into one entry under
    // the first spelling seen, and lets containsKey below match a selection in any case.
    final TreeMap<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (final SpawnRecord s : all) {
      counts.merge(page.services().modOf(s), 1, Integer::sum);
    }
    // A selected mod with no spawns left would hide every row, so the filter falls back to all
    // mods.
    if (!mod.isEmpty() && !counts.containsKey(mod)) {
      mod = "";
    }
    final ArrayList<DropdownEntryInfo> entries = new ArrayList<>(counts.size() + 1);
    // "All mods" always comes first, then mods alphabetically, each labelled with its spawn count,
    // such as "foo (3)".
    entries.add(new DropdownEntryInfo(LocalizableString.fromMessageId("structurev2.structurev2.adm.spawns.allMods"), ALL));
    for (final Map.Entry<String, Integer> e : counts.entrySet()) {
      entries.add(new DropdownEntryInfo(
          LocalizableString.fromString(e.getKey() + " (" + e.getValue() + ")"), e.getKey()));
    }
    p.set("#Sv2SpawnMod.Entries", entries);
    p.set("#Sv2SpawnMod.Value", mod.isEmpty() ? ALL : mod);
  }

  @Nonnull
  private List<Indexed> rows(@Nonnull final List<SpawnRecord> all, @Nullable final Vector3d me) {
    final String q = UiFormat.normalizeSearch(query);
    final List<Indexed> out = new ArrayList<>();
    for (int i = 0; i < all.size(); i++) {
      final SpawnRecord s = all.get(i);
      // The query is tested against the unfiltered index i, so "#5" keeps meaning the fifth list
      // entry whatever the filter.
      if ((!mod.isEmpty() && !mod.equalsIgnoreCase(page.services().modOf(s))) || !matches(s, i, q)) {
        continue;
      }
      // Horizontal distance from the block centre, ignoring y: a spawn at x=10, z=4 seen from
      // x=13.5, z=8.5 gives sqrt(3² + 4²) = 5, badged "5 m".
      final double d = me == null ? -1.0 : Math.sqrt(sq(s.x() + 0.5 - me.x) + sq(s.z() + 0.5 - me.z));
      out.add(new Indexed(i, s, d));
    }
    final Comparator<Indexed> sorter =
        switch (sort) {
          // Without a viewer position every distance is -1, and the stable List.sort leaves rows
          // in list order.
          case "distance" -> Comparator.comparingDouble(Indexed::distance);
          case "name" -> Comparator.<Indexed, String>comparing(r -> r.spawn().entryId()).thenComparingInt(Indexed::index);
          // Newest first; equal timestamps keep filtered order because the sort is stable.
          case "newest" -> Comparator.<Indexed, Long>comparing(r -> r.spawn().timestampMs()).reversed();
          default -> Comparator.comparingInt(Indexed::index);
        };

    /* Frozen order: apply the stored permutation and leave it frozen. Rows
       missing from it drift to the bottom in filtered order. */
    if (!reorder && order.size() == out.size()) {
      // Reached only when the row count still equals the stored order's length; any change in
      // count falls through to a full re-sort.
      final Map<String, Integer> pos = new HashMap<>();
      for (int i = 0; i < order.size(); i++) {
        pos.put(order.get(i), i);
      }
      // Keys missing from the map get Integer.MAX_VALUE and, the sort being stable, stay at the
      // end in filtered order.
      out.sort(Comparator.comparingInt(row -> pos.getOrDefault(key(row.spawn()), Integer.MAX_VALUE)));
      return out;
    }
    out.sort(sorter);
    final List<String> ids = new ArrayList<>(out.size());
    for (final Indexed r : out) {
      ids.add(key(r.spawn()));
    }
    // The new permutation stays frozen until an action or onEnter sets reorder again.
    order = List.copyOf(ids);
    reorder = false;
    return out;
  }

  @Nonnull
  private static String key(@Nonnull final SpawnRecord s) {
    // Row identity sent in each button's event data and matched by find; unlike the list index it
    // does not change when other spawns are removed or rows reorder.
    return s.siteKey() + '|' + s.entryId();
  }

  @Override
  public void onEnter(@Nonnull final Ref<EntityStore> ref, @Nonnull final Store<EntityStore> store) {
    /* Returning to the tab may bring new spawns — the next paint re-sorts. */
    reorder = true;
  }

  @Nonnull
  private static ListRow row(@Nonnull final Indexed r) {
    final SpawnRecord s = r.spawn();
    final String id = key(s);
    // An empty entry id is shown as "manual", for example "#3  manual  ·  " followed by the
    // prefab's plain name.
    final String label = "#" + r.index() + "  " + (s.entryId().isEmpty() ? "manual" : s.entryId())
        + "  ·  " + PrefabDisplayNames.plain(s.prefabKey());
    final String sub =
        s.x() + " " + s.y() + " " + s.z() + (s.biomeName().isEmpty() ? "" : "  ·  " + s.biomeName());
    // Whole metres, formatted with Locale.ROOT so the output is the same whatever the server
    // locale; unknown distances (-1) get no badge.
    final String badge = r.distance() < 0 ? "" : String.format(Locale.ROOT, "%.0f m", r.distance());
    // Manual spawns get the info colour, others the OK colour; clicking the row guides, the two
    // buttons teleport and remove.
    return new ListRow(
        label,
        sub,
        badge,
        s.entryId().isEmpty() ? Sv2AdminPage.COLOR_INFO : Sv2AdminPage.COLOR_OK,
        false,
        EventData.of("Action", "SpawnGuide").append("Id", id),
        Sv2AdminPage.t("adm.teleport"),
        EventData.of("Action", "SpawnTp").append("Id", id),
        Sv2AdminPage.t("adm.spawns.remove"),
        EventData.of("Action", "SpawnRemove").append("Id", id),
        null);
  }

  @Override
  public boolean handle(
      @Nonnull final String action,
      @Nonnull final Sv2AdminPageData data,
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store) {
    // Every action of this tab, even a teleport, unfreezes the order so the next paint re-sorts.
    if (action.startsWith("Spawn")) {
      reorder = true;
    }
    switch (action) {
      case "SpawnSearch" -> {
        query = data.search != null ? data.search : "";
        // No direct answer is sent for a keystroke; a refresh is requested SEARCH_DEBOUNCE_MS
        // later.
        page.skipAnswer();
        page.refreshSoon(ref, store, SEARCH_DEBOUNCE_MS);
      }
      case "SpawnSort" -> sort = data.sort != null ? data.sort : "distance";
      case "SpawnMod" -> mod = (data.mod != null && !ALL.equals(data.mod)) ? data.mod : "";
      case "SpawnTp" -> {
        final Indexed r = find(store, data.id);
        if (r == null) {
          page.setStatus(Sv2AdminPage.t("ui.hint.selectSpawn"));
        } else {
          final SpawnRecord s = r.spawn();
          // Lands on the block centre, 1.05 above the stored y.
          page.teleport(ref, store, new Vector3d(s.x() + 0.5, s.y() + 1.05, s.z() + 0.5), "#" + r.index() + " " + s.entryId());
        }
      }
      case "SpawnGuide" -> {
        /* The row itself is the compass target. */
        final Indexed r = find(store, data.id);
        if (r == null) {
          page.setStatus(Sv2AdminPage.t("ui.hint.selectSpawn"));
        } else if (!CompassPage.guidable(r.spawn())) {
          page.setStatus(Sv2AdminPage.t("adm.spawns.notGuidable"));
        } else {
          final SpawnRecord s = r.spawn();
          final String name = PrefabDisplayNames.plain(s.prefabKey());
          // The compass target is stored under this console player's UUID.
          CompassModule.setTarget(page.player().getUuid(), CompassModule.Target.of(s, name));
          page.setStatus(Sv2AdminPage.t("adm.spawns.guiding").param("entry", name));
        }
      }
      case "SpawnRemove" -> askRemove(store, data.id);
      case "SpawnClearAll" -> askClearAll(store);
      default -> {
        // Unknown actions return false so they can be handled elsewhere.
        return false;
      }
    }
    return true;
  }

  private void askRemove(@Nonnull final Store<EntityStore> store, @Nullable final String id) {
    final Indexed r = find(store, id);
    if (r == null) {
      page.setStatus(Sv2AdminPage.t("ui.hint.selectSpawn"));
      return;
    }
    final SpawnRecord s = r.spawn();
    // The record is captured now; removeSpawn runs only when the confirm callback fires, and its
    // boolean result picks the removed or failed message.
    page.ask(
        Sv2AdminPage.t("adm.confirm.title"),
        Sv2AdminPage.t("adm.spawns.removeWarn")
            .param("index", r.index())
            .param("entry", s.entryId())
            .param("x", s.x())
            .param("y", s.y())
            .param("z", s.z()),
        Sv2AdminPage.t("adm.spawns.remove"),
        () ->
            page.setStatus(
                Sv2AdminPage.t(page.services().removeSpawn(s) ? "adm.spawns.removed" : "adm.spawns.removeFailed")
                    .param("entry", s.entryId())));
  }

  private void askClearAll(@Nonnull final Store<EntityStore> store) {
    final String world = Sv2AdminPage.worldName(store);
    // This count is only for the warning; the status after confirming reports what
    // clearWorldSpawns actually removed, which can differ if spawns changed meanwhile.
    final int count = page.services().spawns(world).size();
    page.ask(
        Sv2AdminPage.t("adm.confirm.title"),
        Sv2AdminPage.t("ui.spawn.clearWarn").param("count", count).param("world", world),
        Sv2AdminPage.t("ui.spawn.clearConfirmYes"),
        () -> {
          final int removed = page.services().clearWorldSpawns(world);
          page.setStatus(Sv2AdminPage.t("msg.cleared").param("count", removed).param("world", world));
        });
  }

  @Nullable
  private Indexed find(@Nonnull final Store<EntityStore> store, @Nullable final String id) {
    if (id == null) {
      return null;
    }
    // Searches the current full list rather than the painted rows, so index is up to date; callers
    // don't use distance, hence -1.
    final List<SpawnRecord> all = page.services().spawns(Sv2AdminPage.worldName(store));
    for (int i = 0; i < all.size(); i++) {
      final SpawnRecord s = all.get(i);
      if (id.equals(key(s))) {
        return new Indexed(i, s, -1.0);
      }
    }
    return null;
  }

  /** Number, "#n", entry id, prefab key/plain name, biome, or a coordinate. */
  private static boolean matches(@Nonnull final SpawnRecord s, final int index, @Nonnull final String q) {
    if (q.isEmpty()) {
      return true;
    }
    // The index must match exactly: "3" or "#3" find spawn 3 but not spawn 13.
    if (Integer.toString(index).equals(q) || ("#" + index).equals(q)) {
      return true;
    }
    // Text fields go through UiFormat.containsQuery, while coordinates are a plain substring test
    // on "x y z", so "10 64" matches a spawn at 10 64 -3.
    return UiFormat.containsQuery(s.entryId(), q)
        || UiFormat.containsQuery(s.prefabKey(), q)
        || UiFormat.containsQuery(PrefabDisplayNames.plain(s.prefabKey()), q)
        || UiFormat.containsQuery(s.biomeName(), q)
        || (s.x() + " " + s.y() + " " + s.z()).contains(q);
  }

  private static double sq(final double v) {
    return v * v;
  }

  @Override
  @Nullable
  public Message idleStatus() {
    return Sv2AdminPage.t("adm.spawns.status");
  }
}
