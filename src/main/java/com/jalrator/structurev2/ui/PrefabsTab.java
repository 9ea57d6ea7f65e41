/*
 * Lists the structure rules that pass both a search query and a status filter, shows the selected
 * rule's properties and a preview, and can force one placement of that rule. The fields query,
 * filter and selectedId hold the tab's state: handle changes them from UI events and paint reads
 * them on each repaint. Selecting a row also tells the page's preview which rule to show. Paint
 * schedules the preview on every repaint, and onLeave clears it.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.config.StructureSettings;
import com.jalrator.structurev2.place.PlacementAdmin;
import com.jalrator.structurev2.rules.SpawnRules;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.support.CompanionGate;
import com.jalrator.structurev2.ui.core.AdminTab;
import com.jalrator.structurev2.ui.core.ListRow;
import com.jalrator.structurev2.ui.core.LivePage;
import com.jalrator.structurev2.ui.core.Paint;
import com.jalrator.structurev2.ui.core.UiFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** The Prefabs tab — browse the rules, preview the selected prefab, and force one placement of it
 *  at the player's position. */
final class PrefabsTab implements AdminTab<Sv2AdminPageData> {

    /**
     * Only the first 250 matches get rows, but the count label still reports the full match count.
     * With 400 matches it shows 400 of the total while 250 rows appear.
     */
    private static final int MAX_ROWS = 250;
    /**
     * Delay in milliseconds passed to refreshSoon after each search keystroke, so a burst of
     * typing leads to a single rebuild.
     */
    private static final long SEARCH_DEBOUNCE_MS = 300L;

    private static final String LIST = "#Sv2PrefabList";
    private static final String PROPS = "#Sv2PrefabProps";

    private final Sv2AdminPage page;
    private String query = "";
    /** "all" | "enabled" | "disabled" | "boss" — the entry filter dropdown. */
    private String filter = "all";
    /**
     * An empty id means nothing is selected; the place and edit actions check isBlank before they
     * act.
     */
    private String selectedId = "";

    PrefabsTab(@Nonnull Sv2AdminPage page) { this.page = page; }

    @Nonnull @Override public String id() { return "Prefabs"; }

    @Override
    public void bind(@Nonnull UIEventBuilder events) {
        // The field values arrive under the @Search and @Filter keys, and handle reads them as
        // data.search and data.filter.
        LivePage.bindValue(events, "PrefabSearch", "#Sv2PrefabSearch", "@Search");
        LivePage.bindValue(events, "PrefabFilter", "#Sv2PrefabFilter", "@Filter");
        LivePage.bindAction(events, "PrefabPlace", "#Sv2PrefabPlace");
        LivePage.bindAction(events, "PrefabEdit", "#Sv2PrefabEdit");
        LivePage.bindAction(events, "PreviewPrev", "#Sv2PreviewPrev");      // cycle the previewed prefab
        LivePage.bindAction(events, "PreviewNext", "#Sv2PreviewNext");
    }

    @Override
    public void paint(@Nonnull Paint p, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        AdminServices services = page.services();
        List<StructureRule> all = services.sortedRules(true);
        // The query is normalised once, and each rule must then pass both the search match and the
        // dropdown filter to get a row.
        String q = UiFormat.normalizeSearch(query);
        List<StructureRule> rows = new ArrayList<>();
        for (StructureRule rule : all) {
            if (EntryDetailsText.matchesSearch(rule, q) && matchesFilter(rule)) rows.add(rule);
        }
        StructureSettings structures = services.plugin().settings().structures();

        // The list is cleared before rows are appended, because each repaint rebuilds it from
        // scratch and old rows would otherwise pile up.
        p.clear(LIST);
        int shown = Math.min(rows.size(), MAX_ROWS);
        for (int i = 0; i < shown; i++) row(rows.get(i), structures).paint(p, LIST, i, "StructureV2/Sv2ListRow.ui");
        p.visible("#Sv2PrefabEmpty", rows.isEmpty());
        p.text("#Sv2PrefabCount", Sv2AdminPage.t("ui.entry.filtered").param("shown", rows.size()).param("total", all.size()));

        // A selected rule that CompanionGate reports as missing its companion is painted as no
        // selection, so the detail hides and paintNone runs, even though selectedId keeps its
        // value.
        Optional<StructureRule> current = services.rule(selectedId).filter(r -> !CompanionGate.missingCompanion(r));
        p.visible("#Sv2PrefabDetail", current.isPresent());
        p.visible("#Sv2PrefabNone", current.isEmpty());
        // Cleared in both branches, so properties from an earlier selection never linger once
        // nothing is selected.
        p.clear(PROPS);
        if (current.isPresent()) {
            StructureRule rule = current.get();
            boolean on = services.ruleEnabled(rule);
            p.text("#Sv2PrefabName", EntryDetailsText.label(rule));
            p.text("#Sv2PrefabChipText", Sv2AdminPage.t(on ? "adm.on" : "adm.off"));
            p.color("#Sv2PrefabChip", on ? "#4f9e63" : "#7a7268");
            p.visible("#Sv2PrefabBossChip", AdminServices.isBossRule(rule));
            int i = 0;
            for (EntryDetailsText.Prop prop : EntryDetailsText.properties(rule, structures, services)) {
                // Each appended template is addressed by its index. The post-increment makes the
                // first one #Sv2PrefabProps[0], which matches the order of the append calls.
                String row = PROPS + "[" + i++ + "]";
                p.append(PROPS, "StructureV2/Sv2PropertyRow.ui");
                p.text(row + " #Key", Sv2AdminPage.t("adm.prop." + prop.key()));
                p.text(row + " #Value", prop.value());
            }
            page.preview().paint(p, rule);
        } else {
            page.preview().paintNone(p);
        }
        // Runs whether or not a rule is shown, so the preview is also scheduled after paintNone.
        page.preview().schedule(ref, store);
    }

    @Nonnull private ListRow row(@Nonnull StructureRule rule, @Nonnull StructureSettings structures) {
        boolean on = page.services().ruleEnabled(rule);
        boolean boss = AdminServices.isBossRule(rule);
        SpawnRules eff = structures.effectiveRules(rule);
        // Built from the effective spawn rules rather than the raw rule. For example, 3 prefab
        // keys and an effective chance of 0.5 give "3x  chance 0.5  max/world " followed by the
        // formatted limit.
        String sub = rule.prefabKeys().size() + "x  chance " + eff.spawnChance()
            + "  max/world " + UiFormat.formatLimit(eff.maxInstancesPerWorld());
        String badge = (boss ? "BOSS  " : "") + (on ? "ON" : "OFF");
        // Enabled boss rules are gold, other enabled rules are green, and disabled rules are grey
        // whether or not they are boss rules. A row is highlighted when its id equals selectedId,
        // and clicking it sends PrefabSelect with that id.
        return new ListRow(EntryDetailsText.label(rule), sub, badge, on ? (boss ? "#c08a3a" : "#4f9e63") : "#7a7268",
            rule.id().equals(selectedId), EventData.of("Action", "PrefabSelect").append("Id", rule.id()),
            null, null, null, null, rule.sourceName());
    }

    private boolean matchesFilter(@Nonnull StructureRule rule) {
        // Any other value, including "all", falls to the default case and keeps every rule.
        return switch (filter) {
            case "enabled" -> page.services().ruleEnabled(rule);
            case "disabled" -> !page.services().ruleEnabled(rule);
            case "boss" -> AdminServices.isBossRule(rule);
            default -> true;
        };
    }

    @Override
    public boolean handle(@Nonnull String action, @Nonnull Sv2AdminPageData data,
            @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        switch (action) {
            case "PrefabSearch" -> {
                // A null search becomes an empty string, so the list matches everything until the
                // text changes.
                query = data.search != null ? data.search : "";
                page.skipAnswer();                       // keep focus in the field, no per-keystroke rebuild
                page.refreshSoon(ref, store, SEARCH_DEBOUNCE_MS); // list rebuilds once typing pauses
            }
            // A null value resets the filter to "all".
            case "PrefabFilter" -> filter = data.filter != null ? data.filter : "all";
            case "PrefabSelect" -> {
                selectedId = data.id != null ? data.id : "";
                page.preview().select(selectedId);
            }
            // When nothing is selected, or the id no longer resolves, cycle receives null; -1
            // steps backward and 1 steps forward.
            case "PreviewPrev" -> page.preview().cycle(page.services().rule(selectedId).orElse(null), -1);
            case "PreviewNext" -> page.preview().cycle(page.services().rule(selectedId).orElse(null), 1);
            case "PrefabEdit" -> { if (!selectedId.isBlank()) page.editRules(selectedId, ref, store); }
            case "PrefabPlace" -> place(ref, store);
            default -> { return false; }
        }
        // Every recognised action returns true; only the default branch returns false.
        return true;
    }

    private void place(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        Vector3d pos = Sv2AdminPage.playerPosition(ref, store);
        // A missing world, a missing position or no selection all give the same hint and skip
        // placement. Only x and z are passed on, and the y used is read back from the result.
        if (world == null || pos == null || selectedId.isBlank()) { page.setStatus(Sv2AdminPage.t("ui.hint.noTransform")); return; }
        PlacementAdmin.PlaceResult r = page.services().placement().forcePlace(world, pos.x, pos.z, selectedId);
        page.setStatus(placeMessage(r));
    }

    @Nonnull
    private static Message placeMessage(@Nonnull PlacementAdmin.PlaceResult r) {
        // Code 0 reports success with the coordinates from the result. Codes 1 to 4 map to
        // specific failures, and any other code gets the generic paste-failed message.
        return switch (r.code()) {
            case PlacementAdmin.PLACED -> Sv2AdminPage.t("msg.pasted").param("prefab", r.label())
                .param("x", r.x()).param("y", r.y()).param("z", r.z());
            case PlacementAdmin.UNKNOWN_PREFAB -> Sv2AdminPage.t("msg.prefabMissing").param("prefab", r.label());
            case PlacementAdmin.PROVIDER_REQUIRED -> Sv2AdminPage.t("msg.bossCompanionRequired");
            case PlacementAdmin.LOAD_FAILED -> Sv2AdminPage.t("msg.prefabLoadFailed").param("prefab", r.prefabKey());
            case PlacementAdmin.CHUNK_UNLOADED -> Sv2AdminPage.t("msg.chunkUnloaded");
            default -> Sv2AdminPage.t("msg.pasteFailed");
        };
    }

    @Override
    public void onLeave(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) { page.preview().clear(ref, store); }

    @Override
    @Nullable public Message idleStatus() { return Sv2AdminPage.t("adm.prefabs.status"); }
}
