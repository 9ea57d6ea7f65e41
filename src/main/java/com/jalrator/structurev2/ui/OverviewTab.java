/*
 * Renders the Overview tab for the player's current world. paint reads rule counts, the worldgen
 * setting, the spawn count and the pending and latent paste lists from the page's AdminServices,
 * writes them into named UI elements, then rebuilds both lists. bind wires four quick-action
 * buttons to action names that handle dispatches, while list rows carry a TpPos action whose Id is
 * the anchor "x y z" string that teleport parses back. The only tab state is lastValidate, set by
 * the Validate action and read by later paints; reload and clear-pending finish later,
 * asynchronously or after confirmation, and report through page.setStatus.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.PasteInfo;
import com.jalrator.structurev2.place.PlacementAdmin;
import com.jalrator.structurev2.rules.PrefabDisplayNames;
import com.jalrator.structurev2.ui.core.AdminTab;
import com.jalrator.structurev2.ui.core.ListRow;
import com.jalrator.structurev2.ui.core.LivePage;
import com.jalrator.structurev2.ui.core.Paint;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** "Overview" tab: at-a-glance counts, pending paste progress, latent list, quick actions. */
final class OverviewTab implements AdminTab<Sv2AdminPageData> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Row caps for the two lists; the stat counters still show the full list sizes.
     */
    private static final int MAX_PASTE_ROWS = 40;
    private static final int MAX_LATENT_ROWS = 60;
    private static final String PENDING = "#Sv2PendingList";
    private static final String LATENT = "#Sv2LatentList";

    private final Sv2AdminPage page;

    @Nullable
    private AdminServices.ValidateResult lastValidate;

    OverviewTab(Sv2AdminPage page) {
        this.page = page;
    }

    @Override
    public String id() {
        return "Overview";
    }

    @Override
    public Message idleStatus() {
        return Sv2AdminPage.t("adm.overview.idle");
    }

    @Override
    public void bind(UIEventBuilder events) {
        // Action names here must match the case labels in handle; TpPos is not bound here because
        // each row binds its own button.
        LivePage.bindAction(events, "Reload", "#Sv2QuickReload");
        LivePage.bindAction(events, "Validate", "#Sv2QuickValidate");
        LivePage.bindAction(events, "Flush", "#Sv2QuickFlush");
        LivePage.bindAction(events, "ClearPending", "#Sv2QuickClearPending");
    }

    @Override
    public void paint(Paint p, Ref<EntityStore> ref, Store<EntityStore> store) {
        AdminServices services = page.services();
        String world = Sv2AdminPage.worldName(store);

        AdminServices.RuleCounts counts = services.ruleCounts();
        boolean worldgen = services.plugin().settings().structures().worldgenEnabled();
        List<PlacementAdmin.PasteProgress> pending = services.placement().pendingProgress(world);
        List<PasteInfo> latent = services.placement().latent(world);

        p.text("#Sv2StatWorld", world);
        p.text("#Sv2WorldgenChipText", Sv2AdminPage.t(worldgen ? "adm.on" : "adm.off"));
        p.color("#Sv2WorldgenChip", worldgen ? "#4f9e63" : "#b04a4a");
        p.text("#Sv2StatRulesTotal", Integer.toString(counts.total()));
        p.text("#Sv2StatRulesOn", Integer.toString(counts.enabled()));
        p.text("#Sv2StatRulesOff", Integer.toString(counts.disabled()));
        p.text("#Sv2StatCompanion", Integer.toString(counts.needsCompanion()));
        p.text("#Sv2StatSpawns", Integer.toString(services.spawns(world).size()));
        p.text("#Sv2StatPending", Integer.toString(pending.size()));
        p.text("#Sv2StatLatent", Integer.toString(latent.size()));
        p.visible("#Sv2CompanionRow", counts.needsCompanion() > 0);

        paintPending(p, pending);
        paintLatent(p, latent);

        // Read once into a local so the null check and the uses below see the same result.
        AdminServices.ValidateResult v = lastValidate;
        p.visible("#Sv2ValidateResult", v != null);
        if (v != null) {
            // Only the first 8 missing entries are listed, each on its own line after a leading
            // newline; with 12 missing, 8 appear. An empty list yields an empty string, so only
            // the ok/bad line shows.
            String missing = v.missing().isEmpty() ? "" : "\n" + String.join("\n",
                    v.missing().subList(0, Math.min(8, v.missing().size())));
            p.text("#Sv2ValidateResult",
                    Message.join(
                            Sv2AdminPage.t("ui.hint.validate").param("ok", v.ok()).param("bad", v.bad()),
                            Message.raw(missing)));
        }
    }

    private static void paintPending(Paint p, List<PlacementAdmin.PasteProgress> pending) {
        // Clearing first restarts row indices at 0, which the indexed selectors below rely on.
        p.clear(PENDING);
        p.visible("#Sv2PendingEmpty", pending.isEmpty());
        // With 55 pending pastes 40 rows are drawn, while #Sv2StatPending still reads 55.
        int n = Math.min(pending.size(), MAX_PASTE_ROWS);
        for (int i = 0; i < n; i++) {
            PlacementAdmin.PasteProgress pr = pending.get(i);
            PasteInfo info = pr.info();
            // Rows are addressed by position, so this index must match the order of the append
            // calls.
            String row = PENDING + "[" + i + "]";
            p.append(PENDING, "StructureV2/Sv2PasteRow.ui");
            p.text(row + " #Name", PrefabDisplayNames.plain(info.prefabKey()));
            p.text(row + " #Sub", String.format(Locale.ROOT, "%d %d %d  %s",
                    info.anchorX(), info.anchorY(), info.anchorZ(), info.rotation()));
            p.set(row + " #Bar.Value", (float) pr.ratio());
            // The percentage is ratio times 100 rounded; a ratio of 0.375 shows 38.
            p.text(row + " #Pct", Sv2AdminPage.t("adm.overview.chunks")
                    .param("done", pr.completed())
                    .param("total", pr.expected())
                    .param("pct", (int) Math.round(pr.ratio() * 100.0)));
            // Same space-separated form that teleport splits on; changing the format here breaks
            // the TpPos handler.
            String target = info.anchorX() + " " + info.anchorY() + " " + info.anchorZ();
            p.bind(row + " #Tp", EventData.of("Action", "TpPos")
                    .append("Id", target));
        }
    }

    private static void paintLatent(Paint p, List<PasteInfo> latent) {
        p.clear(LATENT);
        p.visible("#Sv2LatentEmpty", latent.isEmpty());
        int n = Math.min(latent.size(), MAX_LATENT_ROWS);
        for (int i = 0; i < n; i++) {
            PasteInfo info = latent.get(i);
            String target = info.anchorX() + " " + info.anchorY() + " " + info.anchorZ();
            // Latent rows use the generic ListRow with a teleport button carrying the same TpPos
            // payload as pending rows.
            new ListRow(PrefabDisplayNames.plain(info.prefabKey()),
                    target + "  " + info.rotation(), "", "#c08a3a", false, null,
                    Sv2AdminPage.t("adm.teleport"),
                    EventData.of("Action", "TpPos")
                            .append("Id", target),
                    null, null, null)
                    .paint(p, LATENT, i, "StructureV2/Sv2ListRow.ui");
        }
    }

    @Override
    public boolean handle(@Nonnull String action, @Nonnull Sv2AdminPageData data,
                          @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        switch (action) {
            case "Reload" -> reload(ref, store);
            case "Validate" -> {
                // Stored as well as reported, so the next paint shows the result panel with
                // missing entries.
                lastValidate = page.services().validate();
                page.setStatus(Sv2AdminPage.t("ui.hint.validate")
                        .param("ok", lastValidate.ok()).param("bad", lastValidate.bad()));
            }
            // flushAll's return value is shown as the count in the status message.
            case "Flush" -> page.setStatus(
                    Sv2AdminPage.t("msg.flushed").param("count", page.services().flushAll()));
            case "ClearPending" -> askClearPending(store);
            case "TpPos" -> teleport(data, ref, store);
            default -> {
                // Unknown actions return false so other handlers can take them; every matched case
                // falls through to true.
                return false;
            }
        }
        return true;
    }

    private void teleport(Sv2AdminPageData data, Ref<EntityStore> ref, Store<EntityStore> store) {
        // A null id becomes an empty array and is rejected by the length check below.
        String[] parts = data.id == null ? new String[0] : data.id.trim().split(" ");
        // Anything but exactly three tokens is ignored silently; since the split is on single
        // spaces, "1  2 3" gives four tokens and is dropped.
        if (parts.length != 3) {
            return;
        }
        try {
            int x = Integer.parseInt(parts[0]);
            int y = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            // Adds 0.5 to centre on the block column and 1.05 to stand just above the anchor;
            // anchor 10 64 -3 becomes 10.5, 65.05, -2.5.
            page.teleport(ref, store, new Vector3d(x + 0.5, y + 1.05, z + 0.5), data.id.trim());
        } catch (NumberFormatException e) {
            // A non-numeric token is only logged at fine level; the status line is left unchanged.
            LOGGER.atFine().withCause(e).log("[StructureV2] Bad teleport target %s", data.id);
        }
    }

    private void reload(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Shown immediately, because the reload result arrives later through the callback.
        page.setStatus(Sv2AdminPage.t("ui.hint.reloading"));
        // Completion is handed back through page.post with the same ref and store, and both
        // success and failure update the status.
        page.services().reloadRules().whenComplete((count, error) -> page.post(ref, store, () -> {
            if (error != null) {
                LOGGER.atWarning().withCause(error).log("[StructureV2] Admin reload failed");
                page.setStatus(Sv2AdminPage.t("ui.hint.reloadFailed"));
            } else {
                page.setStatus(Sv2AdminPage.t("ui.hint.reloaded").param("count", count.intValue()));
            }
            // The tab is refreshed after either outcome so the counts reflect the reloaded rules.
            page.refresh(ref, store);
        }));
    }

    private void askClearPending(Store<EntityStore> store) {
        String world = Sv2AdminPage.worldName(store);
        // The warning count adds pending and latent pastes; the status after confirmation uses
        // clearPending's own return value instead.
        int n = page.services().placement().pending(world).size()
                + page.services().placement().latent(world).size();
        page.ask(Sv2AdminPage.t("adm.confirm.title"),
                Sv2AdminPage.t("adm.overview.clearPendingWarn").param("count", n).param("world", world),
                Sv2AdminPage.t("adm.overview.clearPending"),
                () -> {
                    // Runs only if the player confirms, and acts on the world name captured when
                    // the dialog was opened.
                    int removed = page.services().placement().clearPending(world);
                    page.setStatus(Sv2AdminPage.t("msg.pendingCleared")
                            .param("count", removed).param("world", world));
                });
    }
}
