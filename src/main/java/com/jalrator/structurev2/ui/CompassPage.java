/*
 * Builds the compass-target picker as a live list of recorded spawns plus synthetic merchant-ship
 * port records, filtered by the search text and sorted by horizontal distance from the player. Two
 * fields hold the page state: `query`, set by the Search action, and `kind`, set by Kind and
 * cleared by Back. Every `paint` rebuilds the entries through `rows` and then groups them into
 * kind rows or filters them into place rows. A Follow click carries a composite key, and `find`
 * looks that key up in a freshly rebuilt list before the target is handed to `CompassModule`.
 * Clear and MoveHud act on `CompassModule` directly.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.api.BlockBox;
import com.jalrator.structurev2.api.SpawnRecord;
import com.jalrator.structurev2.compass.CompassModule;
import com.jalrator.structurev2.compat.MerchantShipPorts;
import com.jalrator.structurev2.rules.PrefabDisplayNames;
import com.jalrator.structurev2.ui.core.AdminTab;
import com.jalrator.structurev2.ui.core.ListRow;
import com.jalrator.structurev2.ui.core.LivePage;
import com.jalrator.structurev2.ui.core.Paint;
import com.jalrator.structurev2.ui.core.UiFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * <b>Compass targets</b>: pick a spawned structure to point a HUD compass at — list of recorded
 * spawns, name search, distance sort, and follow / clear / move-HUD controls.
 *
 * <p>Targets are <em>live</em> spawn records (not rules), so this lists {@link SpawnRecord}s; each entry
 * is keyed by its {@code siteKey}, so the compass points at one specific build even when several
 * share a prefab. The HUD compass itself lives in {@link com.jalrator.structurev2.compass.CompassModule
 * CompassModule}. Each repaint re-reads spawns and player position, so distances are current.
 * <p>
 * <b>Two-level drill-down.</b> The page opens on a list of <em>kinds</em> (each with its nearest distance
 * and place count); picking one drills into that kind's places, where a click follows. “Back” returns to
 * the kind list. The compass-followable predicate is {@link #guidable} (excludes support-slab helpers and
 * per-instance prefab keys).
 */
public final class CompassPage extends LivePage<Sv2AdminPageData> implements AdminTab<Sv2AdminPageData> {

    /**
     * Page layout passed to the `LivePage` constructor.
     */
    private static final String TEMPLATE = "StructureV2/Sv2CompassPage.ui";
    /** Row template used by both list levels. */
    private static final String COMPASS_ROW = "StructureV2/Sv2CompassRow.ui";
    /** Accent for rows that are not the current target. */
    private static final String COMPASS_INFO = "#c99a4a";
    /**
     * Returned by `id()`, and the only tab this page registers.
     */
    private static final String TAB = "Pick";
    /**
     * Row selectors are built from this as `#Sv2cList[i] #Label`, so painted row indexes must
     * start at 0 and stay contiguous.
     */
    private static final String LIST = "#Sv2cList";
    /** Hard cap on painted rows. */
    private static final int MAX_ROWS = 120;
    /** Quiet window after a keystroke before the list refreshes. */
    private static final long SEARCH_DEBOUNCE_MS = 300L;

    /**
     * Prefab-key stems of terrain-support slab helpers (matched case-insensitively against the prefab key
     * and entry id). They are real {@link SpawnRecord}s but not structures, so they are hidden from the
     * compass list (see {@link #isSupportPiece}).
     */
    private static final String[] HIDDEN_STEMS = {"skorupa", "podloze"};

    /**
     * `distance` is horizontal and is -1 when there is no player position; `name` is the plain
     * prefab name, or the port title for port rows.
     */
    private record Entry(@Nonnull SpawnRecord spawn, double distance, @Nonnull String name) {}

    /**
     * Is this a support-slab helper rather than a real structure? Keyed on the raw prefab key and entry id,
     * so it can't be fooled by the display label.
     */
    static boolean isSupportPiece(@Nonnull SpawnRecord s) {
        // `Locale.ROOT` keeps the lowercasing the same whatever the server's default locale is.
        // The stems are matched as substrings, so a stem anywhere in the key hides the record.
        String key = s.prefabKey().toLowerCase(Locale.ROOT);
        String entry = s.entryId().toLowerCase(Locale.ROOT);
        for (String stem : HIDDEN_STEMS) {
            if (key.contains(stem) || entry.contains(stem)) return true;
        }
        return false;
    }

    // HUD corners, indexed like CompassModule.corner()/nextCorner(). "MoveHud" cycles them one step per click.
    private static final String[] CORNER_KEYS = {
            "compass.hud.topLeft", "compass.hud.topRight", "compass.hud.bottomLeft", "compass.hud.bottomRight"};
    /** Full corner names for the confirmation status, index-aligned with {@link #CORNER_KEYS}. */
    private static final String[] CORNER_NAMES = {
            "compass.corner.topLeft", "compass.corner.topRight", "compass.corner.bottomLeft", "compass.corner.bottomRight"};

    /**
     * Standard 8-4-4-4-12 UUID: a per-instance prefab key, meaningless to the player. Records whose prefab
     * key contains one are filtered out ({@link #guidable}).
     */
    private static final Pattern PER_INSTANCE_KEY = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * Can a compass usefully guide to this record? Excludes support-slab helpers and per-instance prefab keys.
     */
    static boolean guidable(@Nonnull SpawnRecord s) {
        // Uses `find()`, not `matches()`, so a UUID anywhere inside the key hides the record, not
        // only a key that is entirely a UUID.
        return !isSupportPiece(s) && !PER_INSTANCE_KEY.matcher(s.prefabKey()).find();
    }

    /** Search text (the Search TextField's {@code @Search}). */
    @Nonnull private String query = "";

    /**
     * The kind the list is drilled into, or {@code null} for the kind list itself. Both levels render into
     * the same {@code #Sv2cList}; this decides which rows {@link #paint} builds.
     */
    @Nullable private String kind;

    /**
     * Private, so pages are created only through `open`; `query` starts empty and `kind` starts
     * null, which means the page opens on the kind list.
     */
    private CompassPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, Sv2AdminPageData.CODEC, TEMPLATE, "Sv2c", "[StructureV2]");
        addTab(this); // the page is its own single tab
    }

    /**
     * Opens the compass page for a player. No-op if the store has no {@link Player} component.
     *
     * @return whether the page was opened
     */
    public static boolean open(@Nonnull Ref<EntityStore> ref,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull PlayerRef playerRef) {
        // Without a `Player` component there is no page manager to open through, so the method
        // reports false and builds no page.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return false;
        player.getPageManager().openCustomPage(ref, store, new CompassPage(playerRef));
        return true;
    }

    /** Translated message for a {@code structurev2.structurev2.*} key. */
    @Nonnull
    private static Message t(@Nonnull String key) {
        // Every key this page uses is relative to this prefix.
        return Message.translation("structurev2.structurev2." + key);
    }

    /** Compass-page-specific chrome — clear target, back to the kind list, HUD corner. */
    @Override
    protected void bindChrome(@Nonnull UIEventBuilder events) {
        // These action names must match the cases in `handleChrome`.
        bindAction(events, "StopFollowing", "#Sv2cClear");
        bindAction(events, "Back", "#Sv2cBack");
        bindAction(events, "MoveHud", "#Sv2cHudCorner");
    }

    @Override
    protected void paintChrome(@Nonnull Paint p, @Nonnull AdminTab<Sv2AdminPageData> activeTab) {
        // Three headline cases: the root kind list, the port kind, or a drilled prefab kind shown
        // by its plain name.
        p.text("#Sv2cHeadline",
                kind == null ? t("compass.headline")
                        // Ports aren't a live-spawn kind, so they get their own headline.
                        : PORT_KIND.equals(kind) ? t("compass.headlinePorts")
                        : t("compass.headlineKind").param("kind", PrefabDisplayNames.plain(kind)));
        // Back is only meaningful inside a drilled-in kind; the kind list is the root of this tab.
        p.visible("#Sv2cBack", kind != null);

        // A null label means no target; the same null check disables the Clear button below.
        String current = CompassModule.targetLabel(playerRef.getUuid());
        // Shows only the target's name, no coordinates.
        p.text("#Sv2cTargetLine",
                current == null ? t("compass.noTarget") : t("compass.following").param("entry", current));
        // Clearing is pointless when nothing is followed.
        p.disabled("#Sv2cClear", current == null);
        // Current HUD corner as the button label.
        p.buttonText("#Sv2cHudCorner", t(CORNER_KEYS[CompassModule.corner(playerRef.getUuid())]));
    }

    /** Shows a status line instead of the list while the plugin isn't available. */
    @Override
    protected boolean paintUnavailable(@Nonnull Paint p) {
        // Returns true only after writing the missing-plugin status; otherwise it returns false
        // and paints nothing.
        if (StructureV2Plugin.get() != null) return false;
        p.text("#Sv2cStatusLine", t("ui.pluginMissing"));
        return true;
    }

    /** Chrome events: stop following, move the HUD corner, and go back to the kind list. */
    @Override
    protected boolean handleChrome(@Nonnull String action,
                                   @Nonnull Sv2AdminPageData data,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull Store<EntityStore> store) {
        // Unknown actions return false, leaving them to other handlers such as this tab's
        // `handle`.
        switch (action) {
            case "StopFollowing" -> {
                CompassModule.clearTarget(playerRef.getUuid());
                setStatus(t("compass.cleared"));
            }
            // The status confirms which corner the HUD moved to.
            case "MoveHud" -> {
                // `nextCorner` returns the new corner index, which must stay within the four
                // entries of `CORNER_NAMES`.
                int moved = CompassModule.nextCorner(playerRef.getUuid());
                setStatus(t("compass.hudMoved").param("where", t(CORNER_NAMES[moved])));
            }
            // Leave the drilled kind and return to the kind list (the root of this tab).
            case "Back" -> { kind = null; setStatus(null); }
            // Unhandled here, so the action is not consumed.
            default -> { return false; }
        }
        return true;
    }

    /** Tab id. */
    @Nonnull
    @Override
    public String id() {
        return TAB;
    }

    @Override
    public void bind(@Nonnull UIEventBuilder events) {
        // The field's `@Search` value arrives in `data.search` with the Search action.
        bindValue(events, "Search", "#Sv2cSearch", "@Search");
    }

    /** Default status line shown when nothing else has been reported. */
    @Nullable
    @Override
    public Message idleStatus() {
        // Shown whenever no other status has been set.
        return t("compass.status");
    }

    @Override
    public void paint(@Nonnull Paint p, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Recomputed on every repaint, so spawn changes and player movement appear without
        // reopening the page.
        List<Entry> all = rows(ref, store);
        // `kind` chooses the level: null groups entries by prefab, non-null keeps that prefab's
        // places only.
        List<Painted> rows = kind == null ? kindRows(all) : placeRows(all);

        p.clear(LIST);
        // For example, 150 rows paint only 120, and the count line reports shown=120 and
        // total=150.
        int n = Math.min(rows.size(), MAX_ROWS);
        for (int i = 0; i < n; i++) {
            Painted painted = rows.get(i);
            // The row index `i` also addresses the row's label when the port title is overwritten
            // below.
            painted.row().paint(p, LIST, i, COMPASS_ROW);
            // The port kind row gets a translated title instead of its synthetic key.
            if (PORT_KIND.equals(painted.prefabKey())) {
                p.text(LIST + "[" + i + "] #Label", t("compass.ports"));
            }
        }
        // Shows the empty-state element only when nothing matched, rather than when the row cap
        // cut the list.
        p.visible("#Sv2cEmpty", rows.isEmpty());
        // The count key differs per level, counting kinds or places.
        p.text("#Sv2cCount", t(kind == null ? "compass.kindCount" : "compass.count")
                .param("shown", n).param("total", rows.size()));
    }

    /** A built row paired with the prefab key that names it in a kind row (null in a place row). */
    private record Painted(@Nullable String prefabKey, @Nonnull ListRow row) {}

    /**
     * Top level: one row per distinct prefab key, showing how many places it has and its nearest one.
     * Kinds are ordered by nearest-place distance, carried over from the already distance-sorted {@code all}.
     */
    @Nonnull
    private List<Painted> kindRows(@Nonnull List<Entry> all) {
        // `LinkedHashMap` keeps first-insertion order. Because `all` is nearest-first, kinds come
        // out ordered by their nearest place: entries A(5 m), B(9 m), A(12 m) give kinds A then B.
        Map<String, List<Entry>> byKind = new LinkedHashMap<>();
        for (Entry e : all) byKind.computeIfAbsent(e.spawn().prefabKey(), k -> new ArrayList<>()).add(e);

        // The kind row whose prefab the player is following is highlighted.
        String following = CompassModule.targetPrefab(playerRef.getUuid());
        List<Painted> out = new ArrayList<>(byKind.size());
        for (Map.Entry<String, List<Entry>> group : byKind.entrySet()) {
            List<Entry> places = group.getValue(); // already nearest-first, since `all` was sorted
            // Never empty, since a group is only created when an entry is added to it.
            Entry nearest = places.get(0);
            boolean selected = group.getKey().equals(following);
            // The nearest place's coordinates locate the kind at a glance.
            SpawnRecord near = nearest.spawn();
            // For example, three places with the nearest at 10 64 -20 give "x3  ·  10 64 -20".
            String sub = "x" + places.size() + "  ·  " + near.x() + " " + near.y() + " " + near.z();
            // The Kind event carries the prefab key as its Id, and `handle` stores it in `kind` to
            // drill in.
            out.add(new Painted(group.getKey(), new ListRow(
                    nearest.name(), sub, badge(nearest.distance()),
                    selected ? "#4f9e63" : COMPASS_INFO, selected,
                    EventData.of("Action", "Kind").append("Id", group.getKey()),
                    null, null, null, null, null)));
        }
        return out;
    }

    /** Second level: the individual places of the drilled {@link #kind}, nearest-first. */
    @Nonnull
    private List<Painted> placeRows(@Nonnull List<Entry> all) {
        // Called only when `kind` is non-null, so the `equals` below never compares against null.
        List<Painted> out = new ArrayList<>();
        for (Entry e : all) {
            if (e.spawn().prefabKey().equals(kind)) out.add(new Painted(null, row(e)));
        }
        return out;
    }

    /** The distance chip for a row, or blank when there is no player position to measure from. */
    @Nonnull
    private static String badge(double distance) {
        // The -1 sentinel becomes a blank chip; otherwise the value is rounded to whole metres, so
        // 12.6 gives "13 m".
        return distance < 0 ? "" : String.format(Locale.ROOT, "%.0f m", distance);
    }

    /**
     * Builds the filtered, player-distance-sorted entry list — every guidable spawn and port matching the
     * search, nearest first. Empty when the plugin isn't live.
     */
    @Nonnull
    private List<Entry> rows(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        StructureV2Plugin plugin = StructureV2Plugin.get();
        // Without the plugin there is no spawn store, so both list levels come out empty.
        if (plugin == null) return List.of();

        // Only spawns recorded for the player's current world are listed.
        List<SpawnRecord> all = plugin.worldData().spawns().list(Sv2AdminPage.worldName(store));
        Vector3d me = Sv2AdminPage.playerPosition(ref, store);
        // Normalized once here and reused for every spawn and port.
        String q = UiFormat.normalizeSearch(query);

        List<Entry> out = new ArrayList<>();
        for (SpawnRecord s : all) {
            String name = PrefabDisplayNames.plain(s.prefabKey());
            if (guidable(s) && matches(s, name, q)) {
                // Kept at -1 when the position is unknown; the ascending sort then puts such
                // entries first.
                double distance = -1;
                if (me != null) {
                    // The +0.5 measures to the block centre, and height is ignored. A spawn at
                    // x=10, z=0 with the player at 10.5, 4.5 gives dx=0, dz=-4, so 4 m.
                    double dx = s.x() + 0.5 - me.x, dz = s.z() + 0.5 - me.z;
                    distance = Math.sqrt(dx * dx + dz * dz);
                }
                out.add(new Entry(s, distance, name));
            }
        }
        // Ports are appended before sorting, so they interleave with spawns by distance.
        ports(Sv2AdminPage.worldName(store), me, q, out);
        // `List.sort` is stable, so equal distances keep the spawn-list order with ports after
        // spawns.
        out.sort(Comparator.comparingDouble(Entry::distance));
        return out;
    }

    /** Synthetic prefab key marking a merchant-ship port row on the compass (see {@link #ports}). */
    static final String PORT_KIND = "MerchantShip.AbandonedPorts";
    /** Synthetic entry id of a port row. */
    private static final String PORT_ENTRY_ID = "merchantship_port";

    /**
     * Adds abandoned merchant-ship ports from {@link MerchantShipPorts} as synthetic {@link SpawnRecord}s,
     * so a port row is guidable, measurable and sortable like any other. Honours the search against the
     * port title and the word "port".
     */
    private void ports(@Nonnull String worldName,
                       @Nullable Vector3d me,
                       @Nonnull String q,
                       @Nonnull List<Entry> out) {
        // Every port gets the same prefab key, so all ports collapse into one kind row, which
        // `paint` retitles.
        for (MerchantShipPorts.Port port : MerchantShipPorts.abandoned(worldName)) {
            // Box around the port centre: its radius horizontally, 8 below to 24 above.
            SpawnRecord s = new SpawnRecord(PORT_ENTRY_ID, PORT_KIND, worldName,
                    port.x(), port.y(), port.z(), "", 0L,
                    BlockBox.of(
                            port.x() - port.radius(), port.y() - 8, port.z() - port.radius(),
                            port.x() + port.radius(), port.y() + 24, port.z() + port.radius()));
            // With a non-empty query, a port passes only if its title or the word from
            // `portsLabel` contains the query.
            if (!q.isEmpty() && !UiFormat.containsQuery(port.title(), q)
                    && !UiFormat.containsQuery(portsLabel(), q)) continue;
            double distance = -1;
            if (me != null) {
                double dx = port.x() + 0.5 - me.x, dz = port.z() + 0.5 - me.z;
                distance = Math.sqrt(dx * dx + dz * dz);
            }
            // The port title is both the row name and the label passed to the compass target.
            out.add(new Entry(s, distance, port.title()));
        }
    }

    /** The word a search for ports is matched against. */
    @Nonnull
    private static String portsLabel() {
        // Lets a search for "port" list every port whatever its title.
        return "port";
    }

    /** Name/entry id/prefab key/biome match; empty {@code q} matches all. */
    private static boolean matches(@Nonnull SpawnRecord s, @Nonnull String name, @Nonnull String q) {
        // `q` has already been normalized by `rows`; an empty `q` matches without running any
        // test.
        return q.isEmpty() || UiFormat.containsQuery(name, q)
                || UiFormat.containsQuery(s.entryId(), q)
                || UiFormat.containsQuery(s.prefabKey(), q)
                || UiFormat.containsQuery(s.biomeName(), q);
    }

    @Nonnull
    private static String key(@Nonnull SpawnRecord s) {
        // Joins the two ids with a pipe. A Follow click sends this value, and `find` compares it
        // against freshly built entries.
        return s.siteKey() + "|" + s.entryId();
    }

    @Nonnull
    private ListRow row(@Nonnull Entry e) {
        SpawnRecord s = e.spawn();
        // A place row is selected by site, so only the one build being followed is highlighted,
        // not every place of that prefab.
        boolean selected = s.siteKey().equals(CompassModule.targetSite(playerRef.getUuid()));
        // Coordinates, plus the biome when known.
        String sub = s.x() + " " + s.y() + " " + s.z()
                + (s.biomeName().isEmpty() ? "" : "  ·  " + s.biomeName());
        // A Follow click sends this entry's composite key as its Id.
        return new ListRow(e.name(), sub,
                badge(e.distance()),
                selected ? "#4f9e63" : COMPASS_INFO, selected,
                EventData.of("Action", "Follow").append("Id", key(s)),
                null, null, null, null, null);
    }

    /**
     * Tab actions: {@code Search}, {@code Kind} and {@code Follow}.
     *
     * <p>{@code Follow} carries the clicked entry's {@link #key} in {@code data.id}. The handler re-queries
     * the live list via {@link #rows} and matches the entry by that key, which also confirms it still exists.
     */
    @Override
    public boolean handle(@Nonnull String action,
                          @Nonnull Sv2AdminPageData data,
                          @Nonnull Ref<EntityStore> ref,
                          @Nonnull Store<EntityStore> store) {
        // Returns false for actions this tab does not own.
        switch (action) {
            case "Search" -> {
                // A missing search value is treated as an empty query, which matches everything.
                query = data.search != null ? data.search : "";
                // Fired on every keystroke — debounce so the list isn't rebuilt once per character.
                skipAnswer(); refreshSoon(ref, store, SEARCH_DEBOUNCE_MS);
            }
            // data.id is the kind's prefab key.
            case "Kind" -> { kind = data.id; setStatus(null); }
            case "Follow" -> {
                // The lookup reruns `rows` with the current query and position, so an entry that
                // has despawned or no longer matches the search counts as gone.
                Entry e = find(ref, store, data.id);
                if (e == null) {
                    setStatus(t("compass.gone"));
                    return true;
                }
                // The target is built from the live record and its display name, so the HUD label
                // matches the row.
                CompassModule.setTarget(playerRef.getUuid(), CompassModule.Target.of(e.spawn(), e.name()));
                setStatus(t("compass.following").param("entry", e.name()));
            }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Finds the live entry whose composite key equals {@code id}, or null if that spawn is gone (or the
     * id is null).
     */
    @Nullable
    private Entry find(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nullable String id) {
        // A null id cannot match any key.
        if (id == null) return null;
        // A linear scan over the rebuilt list, so every Follow click costs one full `rows` pass.
        for (Entry e : rows(ref, store)) {
            if (id.equals(key(e.spawn()))) return e;
        }
        return null;
    }
}
