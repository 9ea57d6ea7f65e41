/*
 * Hosts the admin tabs on one LivePage and owns everything around them: header buttons, tab strip
 * and update boxes. The constructor registers the tabs and keeps the Settings tab for editRules.
 * Tabs reach shared state through services, preview and player, and use the static helpers t,
 * worldName and playerPosition. bindChrome, paintChrome and handleChrome mirror one another, so a
 * header button needs its action name, selector and handler kept in step. Closing the page clears
 * the prefab preview.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.StructureV2Plugin;
import com.jalrator.structurev2.api.AdminLink;
import com.jalrator.structurev2.api.StructureV2Api;
import com.jalrator.structurev2.support.DiscordInvite;
import com.jalrator.structurev2.ui.core.AdminTab;
import com.jalrator.structurev2.ui.core.LivePage;
import com.jalrator.structurev2.ui.core.Paint;
import com.jalrator.structurev2.ui.core.PlayerTeleport;
import com.jalrator.structurev2.util.UpdateCheck;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The StructureV2 admin console: one page carrying the Overview, Prefabs, Spawns, Settings and Guide
 * tabs ({@link AdminTab}), plus the header chrome (wiki, Discord, update checks and admin links).
 */
public final class Sv2AdminPage extends LivePage<Sv2AdminPageData> {

  /** The docs page the header wiki button links to in chat. */
  static final String WIKI_URL = "https://mods.example/structurev2/";

  /**
   * Prefix that t adds to every key, so callers pass short keys such as "adm.teleport".
   */
  private static final String L = "structurev2.structurev2";

  /**
   * UI template paths; SpawnsTab draws its list rows with LIST_ROW.
   */
  static final String TEMPLATE = "StructureV2/Sv2AdminPage.ui";
  static final String LIST_ROW = "StructureV2/Sv2ListRow.ui";
  static final String PROPERTY_ROW = "StructureV2/Sv2PropertyRow.ui";
  static final String PASTE_ROW = "StructureV2/Sv2PasteRow.ui";
  static final String COMPARE_ROW = "StructureV2/Sv2CompareRow.ui";

  static final String COLOR_OK = "#4f9e63";
  static final String COLOR_PENDING = "#c08a3a";
  static final String COLOR_FAIL = "#b04a4a";
  static final String COLOR_IDLE = "#7a7268";
  /** Amber highlight. */
  static final String COLOR_INFO = "#e6b566";

  /** The tab ids. {@link #ALL_TABS} drives the paint's tab-strip loop. */
  static final String TAB_OVERVIEW = "Overview";
  static final String TAB_PREFABS = "Prefabs";
  static final String TAB_SPAWNS = "Spawns";
  static final String TAB_SETTINGS = "Settings";
  static final String TAB_GUIDE = "Guide";

  /**
   * Each id here needs TabLbl, TabLblOn and TabMark elements in the template, because paintChrome
   * builds those selectors from it.
   */
  private static final String[] ALL_TABS =
      {TAB_OVERVIEW, TAB_PREFABS, TAB_SPAWNS, TAB_SETTINGS, TAB_GUIDE};

  @Nonnull private final AdminServices services;
  @Nonnull private final PrefabPreviewController preview;
  /**
   * Kept as a field because editRules must select a rule on this tab before switching to it.
   */
  @Nonnull private final SettingsTab settingsTab;

  /** The header slots ({@code AdminLink}, {@code AdminLink2}, {@code AdminLink3}), one per registered
   *  {@link com.jalrator.structurev2.api.AdminLink}. */
  private static final int MAX_ADMIN_LINKS = 3;

  public Sv2AdminPage(@Nonnull final PlayerRef playerRef, @Nonnull final AdminServices services) {
    super(playerRef, Sv2AdminPageData.CODEC, TEMPLATE, "Sv2", "[StructureV2]");
    this.services = services;
    // Built before the tabs, which get this page and may reach the controller through preview().
    this.preview = new PrefabPreviewController(this, playerRef, services);
    this.settingsTab = new SettingsTab(this);
    addTab(new OverviewTab(this));
    addTab(new PrefabsTab(this));
    addTab(new SpawnsTab(this));
    addTab(settingsTab);
    addTab(new GuideTab());
  }

  /** Opens the console for the given player. */
  public static void open(
      @Nonnull final Player player,
      @Nonnull final PlayerRef playerRef,
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store,
      @Nonnull final AdminServices services) {
    // Each call creates a new page, so tab state such as the Spawns filters and frozen order
    // starts fresh.
    player.getPageManager().openCustomPage(ref, store, new Sv2AdminPage(playerRef, services));
  }

  /** Translation shortcut — every key lives under the plugin namespace. */
  @Nonnull
  static Message t(@Nonnull final String key) {
    return Message.translation(L + "." + key);
  }

  @Nonnull
  AdminServices services() {
    return services;
  }

  @Nonnull
  PrefabPreviewController preview() {
    return preview;
  }

  /** The console's player — tabs message through it and spawn guides aim its compass. */
  @Nonnull
  PlayerRef player() {
    return playerRef;
  }

  /** Selects the rule on the Settings tab and switches to it. */
  void editRules(
      @Nonnull final String ruleId,
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store) {
    settingsTab.select(ruleId);
    showTab(TAB_SETTINGS, ref, store);
  }

  /** The world the viewing ref is in — shared by every tab's list. */
  @Nonnull
  static String worldName(@Nonnull final Store<EntityStore> store) {
    // With no world the name is "", and tabs then ask services for spawns under that name.
    final World world = store.getExternalData().getWorld();
    return world != null ? world.getName() : "";
  }

  /** The viewer's live position ({@code null} when unreadable). */
  @Nullable
  static Vector3d playerPosition(
      @Nonnull final Ref<EntityStore> ref, @Nonnull final Store<EntityStore> store) {
    if (!ref.isValid()) {
      return null;
    }
    final TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
    // Copies the position, so callers never hold the component's own vector; null for an invalid
    // ref or a missing transform, which SpawnsTab shows as no distances.
    return tc != null ? new Vector3d(tc.getPosition()) : null;
  }

  /** Teleports the owner to {@code destination}, then acts on the outcome: {@code OK} confirms and
   *  closes the page, {@code BUSY} and {@code UNAVAILABLE} set a status. */
  void teleport(
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store,
      @Nonnull final Vector3d destination,
      @Nonnull final String label) {
    // On OK the confirmation goes to chat because the page closes right after, skipAnswer being
    // called before close; the other outcomes keep the page open with a status.
    switch (PlayerTeleport.to(ref, store, destination)) {
      case OK -> {
        playerRef.sendMessage(t("ui.hint.teleported").param("id", label));
        skipAnswer();
        close();
      }
      case BUSY -> setStatus(t("adm.tpBusy"));
      case UNAVAILABLE -> setStatus(t("ui.hint.noTransform"));
    }
  }

  /** The header buttons: wiki, Discord, the two update checks and the admin-link slots. */
  @Override
  protected void bindChrome(@Nonnull final UIEventBuilder events) {
    bindAction(events, "Wiki", sel("Wiki"));
    bindAction(events, "OpenDiscord", sel("DiscordButton"));
    bindAction(events, "Update", sel("Update"));
    bindAction(events, "UpdateDb", sel("UpdDb"));
    for (int i = 0; i < MAX_ADMIN_LINKS; i++) {
      // Action names follow the slot: "OpenAdminLink" for slot 0, then "OpenAdminLink2" and
      // "OpenAdminLink3", which handleChrome parses back.
      bindAction(events, "OpenAdminLink" + (i == 0 ? "" : Integer.toString(i + 1)), sel(linkButton(i)));
    }
  }

  /** The header button of admin-link slot {@code i} — index 0 is {@code AdminLink}, then {@code 2}, {@code 3}. */
  @Nonnull
  private static String linkButton(final int i) {
    return i == 0 ? "AdminLink" : "AdminLink" + (i + 1);
  }

  /** The registered admin link for a header slot, or {@code null} when there are fewer. */
  @Nullable
  private static AdminLink adminLink(final int i) {
    // Without an API instance the list is empty and every slot gets null; the -1 index from
    // handleChrome also gets null.
    final List<AdminLink> links =
        StructureV2Api.get().map(StructureV2Api::adminLinks).orElse(List.of());
    return i >= 0 && i < links.size() ? links.get(i) : null;
  }

  @Override
  protected void paintChrome(@Nonnull final Paint p, @Nonnull final AdminTab<Sv2AdminPageData> activeTab) {
    /* Tab title + hint: derived from the active tab's id. */
    final String id = activeTab.id().toLowerCase(Locale.ROOT);
    p.text(sel("TabTitle"), t("adm.tab." + id));
    p.text(sel("TabHint"), t("adm.tab." + id + ".hint"));

    /* The active tab shows its "on" label and marker, the others their plain label. */
    for (final String tab : ALL_TABS) {
      // Compared against the id in its original case, not the lowercased one.
      final boolean on = tab.equals(activeTab.id());
      p.visible(sel("TabLbl" + tab), !on);
      p.visible(sel("TabLblOn" + tab), on);
      p.visible(sel("TabMark" + tab), on);
    }

    // The plugin's own update box uses the "Upd" selector prefix and "ui.update." keys.
    paintUpdate(p, "Upd", "ui.update.", UpdateCheck.last(), UpdateCheck.installed());

    /* The DB-update box is shown only when that check is present. */
    final boolean bosses = UpdateCheck.BOSSES.present();
    p.visible(sel("UpdDbBox"), bosses);
    if (bosses) {
      paintUpdate(p, "UpdDb", "ui.updateDb.", UpdateCheck.BOSSES.result(), UpdateCheck.BOSSES.version());
    }

    /* Each link slot hides unless a link is registered for it; its label is the link's own key. */
    for (int i = 0; i < MAX_ADMIN_LINKS; i++) {
      // The link registry is read again for each slot on every paint, so links registered later
      // appear without reopening the page.
      final AdminLink link = adminLink(i);
      p.visible(sel(linkButton(i)), link != null);
      if (link != null) {
        p.buttonText(sel(linkButton(i)), Message.translation(link.labelKey()));
      }
    }
  }

  /** Repaints one update box: exactly one state icon is visible, and the status text goes to the
   *  "new" slot when outdated, to the plain slot otherwise. */
  private void paintUpdate(
      @Nonnull final Paint p,
      @Nonnull final String id,
      @Nonnull final String keys,
      @Nonnull final UpdateCheck.Result u,
      @Nonnull final String version) {
    // Example: OUTDATED shows only IcoNew and writes into TextNew while Text is hidden; a null
    // latest version prints "-".
    final UpdateCheck.State st = u.state();
    final boolean news = st == UpdateCheck.State.OUTDATED;
    p.visible(sel(id + "IcoBusy"), st == UpdateCheck.State.PENDING);
    p.visible(sel(id + "IcoSpin"), st == UpdateCheck.State.CHECKING);
    p.visible(sel(id + "IcoOk"), st == UpdateCheck.State.UP_TO_DATE);
    p.visible(sel(id + "IcoNew"), news);
    p.visible(sel(id + "IcoFail"), st == UpdateCheck.State.FAILED);
    // The switch covers every state, so a new state constant has to get a key suffix here.
    final Message text = t(keys + switch (st) {
      case PENDING -> "pending";
      case CHECKING -> "checking";
      case UP_TO_DATE -> "ok";
      case OUTDATED -> "outdated";
      case FAILED -> "failed";
    }).param("version", version).param("latest", u.latest() == null ? "-" : u.latest());
    p.visible(sel(id + "Text"), !news);
    p.visible(sel(id + "TextNew"), news);
    p.text(sel(news ? id + "TextNew" : id + "Text"), text);
  }

  @Override
  protected boolean paintUnavailable(@Nonnull final Paint p) {
    // When the plugin instance exists nothing is painted and false is returned; otherwise the
    // status line gets the missing-plugin message and true is returned.
    if (StructureV2Plugin.get() != null) {
      return false;
    }
    p.text(sel("StatusLine"), t("ui.pluginMissing"));
    return true;
  }

  /** The header button actions. */
  @Override
  protected boolean handleChrome(
      @Nonnull final String action,
      @Nonnull final Sv2AdminPageData data,
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store) {
    if ("Wiki".equals(action)) {
      /* Sends the docs address as a clickable chat link. */
      playerRef.sendMessage(t("ui.msg.wiki")
          .insert(Message.raw(" " + WIKI_URL).color("#e6b566").link(WIKI_URL)));
      return true;
    }
    if ("Update".equals(action)) {
      // A false result from checkNow shows the wait message instead of the started one; the DB
      // check follows the same pattern.
      setStatus(t(UpdateCheck.checkNow() ? "ui.msg.updateStarted" : "ui.msg.updateWait"));
      return true;
    }
    if ("UpdateDb".equals(action)) {
      setStatus(t(UpdateCheck.BOSSES.start() ? "ui.msg.updateStarted" : "ui.msg.updateWait"));
      return true;
    }
    if ("OpenDiscord".equals(action)) {
      DiscordInvite.sendChat(playerRef);
      // Besides the chat message, the status carries the invite address as its url parameter.
      setStatus(t("ui.feedback.discordLink").param("url", DiscordInvite.URL));
      return true;
    }
    if (action.startsWith("OpenAdminLink")) {
      /* Opens the slot's link through its opener; a missing link or a failed open sets a status. */
      final String suffix = action.substring("OpenAdminLink".length());
      // Only "", "2" and "3" map to slots 0 to 2; any other suffix becomes -1, which adminLink
      // turns into null and the unavailable status.
      final int index = suffix.isEmpty() ? 0 : suffix.equals("2") ? 1 : suffix.equals("3") ? 2 : -1;
      final AdminLink link = adminLink(index);
      // An opener that returns false gets the same status as a missing link; on success the answer
      // is skipped.
      if (link == null || !link.opener().open(ref, store, playerRef)) {
        setStatus(t("ui.link.unavailable"));
      } else {
        skipAnswer();
      }
      return true;
    }
    // Returning false passes the action on to the tabs.
    return false;
  }

  @Override
  protected void onClosed(@Nonnull final Ref<EntityStore> ref, @Nonnull final Store<EntityStore> store) {
    /* Clears the prefab preview when the console closes. */
    preview.clear(ref, store);
  }
}
