/*
 * Supplies the static Guide tab of the admin page: paint writes one joined message into
 * #Sv2GuideBody, rebuilt on every paint from keys resolved through a single GuideText constructed
 * with "structurev2.structurev2". No events are bound and handle always declines, so the tab is
 * display-only and its content never depends on the player or world.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.ui.core.AdminTab;
import com.jalrator.structurev2.ui.core.GuideText;
import com.jalrator.structurev2.ui.core.Paint;

import javax.annotation.Nonnull;

/** Static "Guide" tab: a command and feature reference. */
final class GuideTab implements AdminTab<Sv2AdminPageData> {

    /**
     * Static and shared by every instance; all guide lines, the idle status included, resolve
     * their keys through this one object.
     */
    private static final GuideText G = new GuideText("structurev2.structurev2");

    @Override
    public String id() {
        return "Guide";
    }

    @Override
    public void paint(Paint p, Ref<EntityStore> ref, Store<EntityStore> store) {
        // The body is built fresh on each call rather than cached; ref and store go unused because
        // nothing shown depends on them.
        p.text("#Sv2GuideBody", body());
    }

    @Override
    public Message idleStatus() {
        return G.t("ui.guide.status");
    }

    @Override
    public boolean handle(@Nonnull String action, @Nonnull Sv2AdminPageData data,
                          @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Returning false reports every action as unhandled, leaving it to whatever else
        // dispatches page actions.
        return false;
    }

    private static Message body() {
        // Argument order is display order: intro, panel section, world command section, compass
        // section, boss companion section. Each cmd pairs a literal command string with a key, and
        // consecutive GuideText.nl() calls leave a blank line between blocks; only the clear
        // command uses warnCmd.
        return Message.join(
                G.muted("ui.guide.intro"),
                GuideText.nl(), GuideText.nl(),

                G.head("ui.guide.sec.panel"),
                GuideText.nl(),
                G.cmd("/sv2 admin", "ui.guide.cmd.admin"),
                G.muted("adm.guide.panel"),
                GuideText.nl(), GuideText.nl(),
                G.cmd("/sv2discord", "ui.guide.cmd.discord"),

                GuideText.nl(),
                G.head("ui.guide.sec.world"),
                GuideText.nl(),
                G.cmd("/sv2 reload", "ui.guide.cmd.reload"),
                G.cmd("/sv2 list [page] [--world Name]", "ui.guide.cmd.list"),
                G.cmd("/sv2 nearby [radius]", "ui.guide.cmd.nearby"),
                G.cmd("/sv2 tp <index>", "ui.guide.cmd.tp"),
                G.cmd("/sv2 spawn|paste <prefab>", "ui.guide.cmd.spawn"),
                G.cmd("/sv2 entries", "ui.guide.cmd.entries"),
                G.cmd("/sv2 validate", "ui.guide.cmd.validate"),
                G.cmd("/sv2 flush", "ui.guide.cmd.flush"),
                G.cmd("/sv2 pending [clear]", "ui.guide.cmd.pending"),
                G.cmd("/sv2 exportskin [path] | other <player> [path]", "ui.guide.cmd.exportskin"),
                G.cmd("/sv2devmode", "ui.guide.cmd.devmode"),
                G.warnCmd("/sv2 clear", "ui.guide.cmd.clear"),

                GuideText.nl(),
                G.head("ui.guide.sec.compass"),
                GuideText.nl(),
                G.muted("ui.guide.compass.item"),
                GuideText.nl(),
                G.muted("ui.guide.compass.use"),
                GuideText.nl(),
                G.muted("ui.guide.compass.hud"),

                GuideText.nl(), GuideText.nl(),
                G.head("ui.guide.sec.bossCompanion"),
                GuideText.nl(),
                G.muted("ui.guide.cmd.bossCompanion"),
                GuideText.nl(),
                G.cmd("/sv2bosses admin", "ui.guide.cmd.dbossesAdmin"));
    }
}
