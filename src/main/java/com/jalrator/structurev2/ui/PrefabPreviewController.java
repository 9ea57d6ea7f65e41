/*
 * Tracks which prefab of a structure rule one player is previewing and sends it to the client.
 * select and cycle set the rule and variant index, paint resolves them to a prefab key in
 * pendingKey, and schedule then posts send attempts. An attempt acts only if no later schedule or
 * clear has bumped sendSerial and pendingKey is unchanged. lastSentKey stops an unchanged key from
 * being resent, and clientCreativeSpoofed records a changed client game mode so clear can restore
 * it; each refresh expects paint before schedule.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.support.CompanionGate;
import com.jalrator.structurev2.ui.core.Paint;
import com.jalrator.structurev2.ui.core.WorldThread;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Prefab preview orchestration: which rule/variant is previewed, scheduling/debouncing
 * client preview sends, creative-mode spoofing, and skip notices.
 */
final class PrefabPreviewController {

    /**
     * One immediate attempt and one 120 ms later; both send if still current, because
     * sendIfCurrent checks only the serial and key, not lastSentKey.
     */
    private static final long[] RETRY_DELAYS_MS = {0L, 120L};

    static final String TITLE = "#Sv2PreviewTitle";
    static final String VARIANT_BAR = "#Sv2PreviewVariantBar";
    static final String VARIANT_LABEL = "#Sv2PreviewVariantLabel";

    private final CustomUIPage page;
    private final PlayerRef playerRef;
    private final AdminServices services;

    private boolean clientCreativeSpoofed;
    /**
     * Incremented by every schedule and clear; queued attempts holding an older value do nothing.
     */
    private int sendSerial;

    @Nullable
    private String lastSentKey;
    @Nullable
    private String pendingKey;

    private int variantIndex;
    @Nonnull
    private String variantRuleId = "";

    PrefabPreviewController(CustomUIPage page, PlayerRef playerRef, AdminServices services) {
        this.page = page;
        this.playerRef = playerRef;
        this.services = services;
    }

    /**
     * Switch to another rule: resets prefab variant to first and forces the next {@link #schedule}
     * to re-send. Does not send or clear packets.
     */
    void select(@Nonnull String ruleId) {
        variantIndex = 0;
        variantRuleId = ruleId;
        // Nulling lastSentKey makes the next schedule send even if the resolved key is the same as
        // before.
        lastSentKey = null;
    }

    /**
     * Step through {@code rule}'s prefab variants.
     */
    void cycle(@Nullable StructureRule rule, int delta) {
        if (rule == null || rule.prefabKeys().size() <= 1) {
            return;
        }
        // floorMod wraps in both directions: with 3 variants, index 0 and delta -1 gives 2.
        variantIndex = Math.floorMod(variantIndex + delta, rule.prefabKeys().size());
        variantRuleId = rule.id();
        lastSentKey = null;
    }

    /**
     * Paint a "no prefab" notice and reset prefab-variant state.
     */
    void paintNone(@Nonnull Paint p) {
        pendingKey = null;
        variantIndex = 0;
        variantRuleId = "";
        p.visible(VARIANT_BAR, false);
        p.text(TITLE, Sv2AdminPage.t("ui.entry.previewNone"));
    }

    /**
     * Paint the preview title and variant bar for the selected prefab, or the companion-gate skip
     * notice with the variant bar hidden when this rule or prefab needs a missing companion mod.
     */
    void paint(@Nonnull Paint p, @Nonnull StructureRule rule) {
        if (!rule.id().equals(variantRuleId)) {
            variantRuleId = rule.id();
            variantIndex = 0;
        }
        int total = rule.prefabKeys().size();
        // Guards against a rule whose prefab list shrank; index 2 on a rule with 2 prefabs falls
        // back to 0.
        if (variantIndex < 0 || variantIndex >= total) {
            variantIndex = 0;
        }
        String key = rule.prefabKeys().get(variantIndex);
        // Either the whole rule or the single selected prefab can trigger the skip notice;
        // clearing pendingKey makes the next schedule clear instead of send.
        if (CompanionGate.missingCompanion(rule) || CompanionGate.missingCompanion(key)) {
            pendingKey = null;
            p.text(TITLE, CompanionGate.skipReason());
            p.visible(VARIANT_BAR, false);
            return;
        }
        pendingKey = key;
        p.text(TITLE, EntryDetailsText.previewTitle(key));

        boolean multi = total > 1;
        p.visible(VARIANT_BAR, multi);
        if (multi) {
            p.text(VARIANT_LABEL, (variantIndex + 1) + " / " + total);
        }
    }

    /**
     * Debounce a client preview send for {@link #pendingKey}, retrying after a short delay.
     */
    void schedule(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        String key = pendingKey;
        if (key == null || key.isBlank()) {
            // A clear is issued only when something was sent or the game mode was spoofed, so
            // repeated paints of an empty selection send nothing.
            if (lastSentKey != null || clientCreativeSpoofed) {
                clear(ref, store);
            }
            return;
        }
        if (key.equals(lastSentKey)) {
            return;
        }
        // The serial is captured per schedule, so a later schedule or clear voids these attempts.
        final int serial = ++sendSerial;
        Runnable attempt = () -> sendIfCurrent(ref, store, serial, key);
        for (long delayMs : RETRY_DELAYS_MS) {
            if (delayMs <= 0L) {
                WorldThread.post(page, ref, store, attempt);
            } else {
                WorldThread.postAfter(page, ref, store, delayMs, attempt);
            }
        }
    }

    private void sendIfCurrent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                               int serial, @Nonnull String key) {
        if (serial != sendSerial || !key.equals(pendingKey)) {
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        // The flag is only ever set here, never reset; once the mode is spoofed it stays recorded
        // until clear restores it.
        if (Sv2PrefabPreviewClientMode.ensureClientCreative(playerRef, player.getGameMode(), clientCreativeSpoofed)) {
            clientCreativeSpoofed = true;
        }
        Sv2PrefabPreview.send(playerRef, services, key);
        lastSentKey = key;
    }

    /**
     * Clear the preview, restore spoofed game mode, and invalidate pending retries.
     */
    void clear(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Bumping the serial voids any attempts still queued from schedule.
        sendSerial++;
        pendingKey = null;
        lastSentKey = null;
        // With an invalid ref the game mode is not restored, yet the flag below is still reset and
        // the preview cleared.
        if (ref.isValid()) {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                Sv2PrefabPreviewClientMode.restore(playerRef, player.getGameMode(), clientCreativeSpoofed);
            }
        }
        clientCreativeSpoofed = false;
        Sv2PrefabPreview.clear(playerRef);
    }
}
