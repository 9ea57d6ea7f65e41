/*
 * Implements the admin Settings tab: global worldgen, compat and update options, plus a
 * per-structure rule editor that compares the asset's values with the effective ones. bind wires
 * buttons and fields to named actions, handle sends each action to a save, clear or reset method,
 * and those methods change the SettingsStore, set a status message and start an asynchronous save.
 * paint redraws everything from the current settings. It fills the form fields only on a form
 * push, so edits in progress survive ordinary repaints. The fields selectedId, category and errors
 * carry state from a handler call to the next paint.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.compat.LandClaims;
import com.jalrator.structurev2.compat.LootrSupport;
import com.jalrator.structurev2.config.SettingsStore;
import com.jalrator.structurev2.config.StructureRuleOverride;
import com.jalrator.structurev2.config.StructureSettings;
import com.jalrator.structurev2.paste.LoadGuard;
import com.jalrator.structurev2.rules.SpawnRules;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.ui.core.AdminTab;
import com.jalrator.structurev2.ui.core.LivePage;
import com.jalrator.structurev2.ui.core.Paint;
import com.jalrator.structurev2.ui.core.UiFormat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings tab: global worldgen, compat and update toggles, plus per-structure rule overrides
 * shown next to the asset's own values.
 */
final class SettingsTab implements AdminTab<Sv2AdminPageData> {

  /**
   * Used only by persist, to log an exception thrown while saving.
   */
  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  // Lazy boss island radius pinned on every save (never shown as a setting).
  private static final int FIXED_LAZY_RADIUS = 256;

  /**
   * Inclusive upper bounds passed to whole(); all four ranges start at 0. The distance bound
   * covers both distance fields of the structure editor.
   */
  private static final int MAX_DISTANCE = 100_000;
  /**
   * Bound for both the per-biome and per-world instance limits; 0 is allowed and means unlimited
   * in the editor.
   */
  private static final int MAX_LIMIT = 100_000;
  /**
   * Bound for the footprint slope field.
   */
  private static final int MAX_SLOPE = 64;
  /**
   * Bound for the ambient fauna soft cap; this is the only global field that saveGlobal validates.
   */
  private static final int MAX_FAUNA = 256;

  /**
   * Container of the asset-vs-effective compare rows.
   */
  private static final String COMPARE = "#Sv2StructCompare";

  /**
   * Tagged inline-validation errors shown next to their fields.
   */
  private enum Field {
    /**
     * FAUNA is set only by saveGlobal; the other four are set only by saveStruct. paint hides
     * every label that has no message.
     */
    FAUNA("#Sv2ErrFauna"),
    CHANCE("#Sv2ErrChance"),
    DISTANCE("#Sv2ErrDistance"),
    LIMITS("#Sv2ErrLimits"),
    SLOPE("#Sv2ErrSlope");

    /**
     * UI selector of the label that shows this field's error; paint uses it for both visibility
     * and text.
     */
    final String selector;

    Field(final String selector) {
      this.selector = selector;
    }
  }

  /**
   * The first entry is the default category. Each name builds the action "SetCat:<name>" and the
   * selectors #Sv2SCat<name>, #Sv2SCatOn<name> and #Sv2SPage<name>, so a renamed entry must be
   * renamed in the UI too.
   */
  private static final String[] CATEGORIES = {"General", "Compat", "Structures"};
  /**
   * Must equal an entry of CATEGORIES, or select would pick a category whose page paint never
   * shows.
   */
  private static final String CAT_STRUCTURES = "Structures";

  /**
   * Owning page; it supplies services, status text, confirmation dialogs, form-push requests and
   * deferred refreshes.
   */
  @Nonnull
  private final Sv2AdminPage page;
  /**
   * Id of the structure rule currently selected in the editor.
   */
  @Nonnull
  private String selectedId = "";
  /**
   * Changed only by a SetCat action whose name matches CATEGORIES, and by select.
   */
  @Nonnull
  private String category = CATEGORIES[0];
  /**
   * Validation messages kept across repaints until a handler or onEnter clears them; paint shows
   * whatever is here.
   */
  private final Map<Field, Message> errors = new EnumMap<>(Field.class);

  SettingsTab(@Nonnull final Sv2AdminPage page) {
    this.page = page;
  }

  @Override
  @Nonnull
  public String id() {
    return "Settings";
  }

  /**
   * Switches to the Structures category, drops stale errors and asks for a form push, which is the
   * condition under which paint reseeds the editor with the new rule's values.
   */
  void select(@Nonnull final String ruleId) {
    selectedId = ruleId;
    category = CAT_STRUCTURES;
    errors.clear();
    page.requestFormPush();
  }

  @Override
  public void onEnter(
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // Clears validation messages left from an earlier visit, so they don't reappear when the tab
    // is entered again.
    errors.clear();
  }

  @Override
  public void bind(@Nonnull final UIEventBuilder events) {
    // Both the normal and the highlighted button of a category send the same action, so a click on
    // either one works.
    for (final String cat : CATEGORIES) {
      LivePage.bindAction(events, "SetCat:" + cat, "#Sv2SCat" + cat);
      LivePage.bindAction(events, "SetCat:" + cat, "#Sv2SCatOn" + cat);
    }
    // Each "@" key sends the current value of a global field along with the action; handle
    // receives them in Sv2AdminPageData.
    events.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#Sv2GlobalSave",
        new EventData()
            .append("Action", "GlobalSave")
            .append("@Worldgen", "#Sv2SetWorldgen.Value")
            .append("@Fauna", "#Sv2SetFauna.Value")
            .append("@Lootr", "#Sv2SetLootr.Value")
            .append("@Safety", "#Sv2SetSafety.Value")
            .append("@UpdateCheck", "#Sv2SetUpdateCheck.Value")
            .append("@UpdateChat", "#Sv2SetUpdateChat.Value")
            .append("@Claims", "#Sv2SetClaims.Value")
            .append("@ClaimMargin", "#Sv2SetClaimMargin.Value")
            .append("@ModGap", "#Sv2SetModGap.Value"),
        false);
    // The reset itself runs only after the confirmation that handle shows.
    LivePage.bindAction(events, "GlobalReset", "#Sv2GlobalReset");
    // A change of the dropdown sends its value as the StructEntry, which handle turns into a
    // select call.
    LivePage.bindValue(events, "StructSelect", "#Sv2StructEntry", "@StructEntry");
    // Sends the chosen entry id along with every editor field, so saveStruct can use the submitted
    // entry even if the retained selection differs.
    events.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#Sv2StructSave",
        new EventData()
            .append("Action", "StructSave")
            .append("@StructEntry", "#Sv2StructEntry.Value")
            .append("@StructEnabled", "#Sv2StructEnabled.Value")
            .append("@StructChance", "#Sv2StructChance.Value")
            .append("@StructMinBetween", "#Sv2StructMinBetween.Value")
            .append("@StructMinOther", "#Sv2StructMinOther.Value")
            .append("@StructIgnoreOther", "#Sv2StructIgnoreOther.Value")
            .append("@StructMaxBiome", "#Sv2StructMaxBiome.Value")
            .append("@StructMaxWorld", "#Sv2StructMaxWorld.Value")
            .append("@StructTerrain", "#Sv2StructTerrain.Value")
            .append("@StructSameBiome", "#Sv2StructSameBiome.Value")
            .append("@StructWater", "#Sv2StructWater.Value")
            .append("@StructSlope", "#Sv2StructSlope.Value"),
        false);
    LivePage.bindAction(events, "StructClear", "#Sv2StructClear");
    LivePage.bindAction(events, "StructResetAll", "#Sv2StructResetAll");
  }

  @Override
  public void paint(
      @Nonnull final Paint p,
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // Exactly one page is visible; its category shows the highlighted button and every other
    // category shows the normal one.
    for (final String cat : CATEGORIES) {
      final boolean on = cat.equals(category);
      p.visible("#Sv2SPage" + cat, on);
      p.visible("#Sv2SCat" + cat, !on);
      p.visible("#Sv2SCatOn" + cat, on);
    }
    // The global save/reset bar is hidden in the Structures category.
    p.visible("#Sv2SGlobalBar", !CAT_STRUCTURES.equals(category));
    final StructureSettings structures = page.services().plugin().settings().structures();
    final List<StructureRule> rules = page.services().sortedRules(true);
    // Auto-select the first rule when nothing valid is selected.
    if ((selectedId.isBlank() || page.services().rule(selectedId).isEmpty()) && !rules.isEmpty()) {
      selectedId = rules.get(0).id();
    }
    final Optional<StructureRule> rule = page.services().rule(selectedId);
    // Dropdown entries labelled with each rule's current enabled state.
    final ArrayList<DropdownEntryInfo> entries = new ArrayList<>();
    for (final StructureRule r : rules) {
      entries.add(new DropdownEntryInfo(
          LocalizableString.fromString(
              EntryDetailsText.dropdownLabel(r, page.services().ruleEnabled(r))),
          r.id()));
    }
    // Rebuilt on every paint, so the labels follow changes to a rule's enabled state.
    p.set("#Sv2StructEntry.Entries", entries);
    // Global fields are reseeded only here, from the stored settings.
    if (p.formPush()) {
      p.set("#Sv2SetWorldgen.Value", structures.worldgenEnabled());
      p.set("#Sv2SetFauna.Value", structures.ambientFaunaSoftCap());
      p.set("#Sv2SetLootr.Value", structures.lootrChests());
      p.set("#Sv2SetSafety.Value", structures.safetyMode());
      p.set("#Sv2SetUpdateCheck.Value", page.services().plugin().settings().updateCheckEnabled());
      p.set("#Sv2SetUpdateChat.Value", page.services().plugin().settings().updateChatEnabled());
      p.set("#Sv2SetClaims.Value", page.services().plugin().settings().landClaimsEnabled());
      p.set("#Sv2SetClaimMargin.Value", page.services().plugin().settings().landClaimMargin());
      p.set("#Sv2SetModGap.Value", page.services().plugin().settings().companionGap());
      // Blank only when no rule exists, and then the dropdown value is left alone.
      if (!selectedId.isBlank()) {
        p.set("#Sv2StructEntry.Value", selectedId);
      }
      // Form fields are only seeded on a form push, so user edits survive ordinary repaints.
      rule.ifPresent(r -> pushForm(p, structures, r));
    }
    // Shows each field's stored message and hides the labels that have none.
    for (final Field f : Field.values()) {
      final Message err = errors.get(f);
      p.visible(f.selector, err != null);
      if (err != null) {
        p.text(f.selector, err);
      }
    }
    // The guard is looked up by world name. With no guard, or a tps of 0 or less, the safety
    // status text is left as it was. For example, tps 19.7 and share 0.423 are shown as "20" and
    // "42.3".
    final LoadGuard guard = page.services().placement().guard(
        store.getExternalData().getWorld().getName());
    if (guard != null && guard.tps() > 0) {
      p.text("#Sv2SafetyStatus",
          Sv2AdminPage.t(guard.isSafe() ? "ui.settings.safetyActive" : "ui.settings.safetyIdle")
              .param("tps", String.format(Locale.ROOT, "%.0f", guard.tps()))
              .param("load", String.format(Locale.ROOT, "%.1f", guard.share() * 100)));
    }
    p.text("#Sv2LootrStatus",
        Sv2AdminPage.t(LootrSupport.isInstalled()
            ? "ui.settings.lootrInstalled" : "ui.settings.lootrMissing"));
    // An empty string means no supported claim mod was found; otherwise the string is put into the
    // message as-is.
    final String claimMods = LandClaims.installed();
    p.text("#Sv2ClaimsStatus", claimMods.isEmpty()
        ? Sv2AdminPage.t("ui.settings.claimsMissing")
        : Sv2AdminPage.t("ui.settings.claimsInstalled").param("mods", claimMods));
    p.visible("#Sv2StructEditor", rule.isPresent());
    // Compare rows are rebuilt on every paint.
    p.clear(COMPARE);
    if (rule.isPresent()) {
      paintCompare(p, structures, rule.get());
    }
  }

  /**
   * Seeds the editable structure fields from the saved override, falling back to the asset's values.
   */
  private static void pushForm(
      @Nonnull final Paint p,
      @Nonnull final StructureSettings structures,
      @Nonnull final StructureRule rule
  ) {
    // Each field takes the override value when it is non-null and the asset value otherwise. The
    // enabled flag is read only from the override.
    final SpawnRules asset = rule.rules();
    final StructureRuleOverride saved = structures.overrideFor(rule.id());
    // With no saved override, EMPTY makes every nullable getter fall back to the asset.
    final StructureRuleOverride o = saved != null ? saved : StructureRuleOverride.EMPTY;
    p.set("#Sv2StructEnabled.Value", o.isEnabled());
    p.set(
        "#Sv2StructChance.Value",
        o.spawnChance() != null ? o.spawnChance() : asset.spawnChance());
    p.set(
        "#Sv2StructMinBetween.Value",
        o.minDistanceBetweenStructures() != null
            ? o.minDistanceBetweenStructures()
            : asset.minDistanceBetweenStructures());
    p.set(
        "#Sv2StructMinOther.Value",
        o.minDistanceFromOtherStructures() != null
            ? o.minDistanceFromOtherStructures()
            : asset.minDistanceFromOtherStructures());
    p.set(
        "#Sv2StructIgnoreOther.Value",
        o.ignoreDistanceFromOtherStructures() != null
            ? o.ignoreDistanceFromOtherStructures()
            : asset.ignoreDistanceFromOtherStructures());
    // Limits go through limit(), so a stored "unlimited" shows as 0 in the editor.
    p.set(
        "#Sv2StructMaxBiome.Value",
        limit(o.maxInstancesPerBiome() != null
            ? o.maxInstancesPerBiome() : asset.maxInstancesPerBiome()));
    p.set(
        "#Sv2StructMaxWorld.Value",
        limit(o.maxInstancesPerWorld() != null
            ? o.maxInstancesPerWorld() : asset.maxInstancesPerWorld()));
    p.set(
        "#Sv2StructTerrain.Value",
        o.terrainChecksEnabled() != null
            ? o.terrainChecksEnabled() : asset.terrainChecksEnabled());
    p.set(
        "#Sv2StructSameBiome.Value",
        o.requireSameBiome() != null
            ? o.requireSameBiome() : asset.requireSameBiome());
    p.set(
        "#Sv2StructWater.Value",
        o.allowWater() != null
            ? o.allowWater() : asset.allowWater());
    p.set(
        "#Sv2StructSlope.Value",
        o.maxFootprintSlope() != null
            ? o.maxFootprintSlope() : asset.maxFootprintSlope());
  }

  /**
   * 0 = unlimited in the editor: non-positive values and Integer.MAX_VALUE seed as 0.
   */
  private static int limit(final int value) {
    // For example, -1 becomes 0, Integer.MAX_VALUE becomes 0 and 50 stays 50.
    return value <= 0 || value == Integer.MAX_VALUE ? 0 : value;
  }

  /**
   * The asset's own values next to the merged, effective ones; chance while disabled shows 0.
   */
  private void paintCompare(
      @Nonnull final Paint p,
      @Nonnull final StructureSettings structures,
      @Nonnull final StructureRule rule
  ) {
    final SpawnRules asset = rule.rules();
    final SpawnRules eff = structures.effectiveRules(rule);
    // The enabled state as the services report it, not the override flag; a disabled rule shows an
    // effective chance of 0.0.
    final boolean on = page.services().ruleEnabled(rule);
    p.text("#Sv2StructChipText", Sv2AdminPage.t(on ? "adm.on" : "adm.off"));
    p.color("#Sv2StructChip", on ? "#4f9e63" : "#7a7268");
    // Running row index; each compare call returns the next index, so the rows come out in this
    // order.
    int i = 0;
    i = compare(p, i, "chance",
        String.valueOf(asset.spawnChance()), String.valueOf(on ? eff.spawnChance() : 0.0));
    i = compare(p, i, "minBetween",
        String.valueOf(asset.minDistanceBetweenStructures()),
        String.valueOf(eff.minDistanceBetweenStructures()));
    // Both sides go through EntryDetailsText.effectiveDistanceFromOthers rather than the raw
    // field, so the ignore flag and the distance can show up as one value.
    i = compare(p, i, "minOther",
        String.valueOf(EntryDetailsText.effectiveDistanceFromOthers(asset)),
        String.valueOf(EntryDetailsText.effectiveDistanceFromOthers(eff)));
    i = compare(p, i, "maxBiome",
        UiFormat.formatLimit(asset.maxInstancesPerBiome()),
        UiFormat.formatLimit(eff.maxInstancesPerBiome()));
    i = compare(p, i, "maxWorld",
        UiFormat.formatLimit(asset.maxInstancesPerWorld()),
        UiFormat.formatLimit(eff.maxInstancesPerWorld()));
    i = compare(p, i, "terrain",
        String.valueOf(asset.terrainChecksEnabled()),
        String.valueOf(eff.terrainChecksEnabled()));
    i = compare(p, i, "sameBiome",
        String.valueOf(asset.requireSameBiome()),
        String.valueOf(eff.requireSameBiome()));
    i = compare(p, i, "water",
        String.valueOf(asset.allowWater()),
        String.valueOf(eff.allowWater()));
    // This is the last row, so the returned index is not needed.
    compare(p, i, "slope",
        String.valueOf(asset.maxFootprintSlope()),
        String.valueOf(eff.maxFootprintSlope()));
    p.text("#Sv2StructAssetInfo", EntryDetailsText.assetInfo(rule));
  }

  private static int compare(
      @Nonnull final Paint p,
      final int index,
      @Nonnull final String key,
      @Nonnull final String asset,
      @Nonnull final String effective
  ) {
    // Works only because the container was cleared first: the row appended by the third call, with
    // index 2, is addressed as #Sv2StructCompare[2].
    final String row = COMPARE + "[" + index + "]";
    p.append(COMPARE, "StructureV2/Sv2CompareRow.ui");
    p.text(row + " #Key", Sv2AdminPage.t("adm.prop." + key));
    p.text(row + " #Asset", asset);
    p.text(row + " #Effective", effective);
    // The mark is grey when the two texts match and amber when the effective value differs from
    // the asset's.
    p.color(row + " #Mark", asset.equals(effective) ? "#7a7268" : "#c08a3a");
    return index + 1;
  }

  @Override
  public boolean handle(
      @Nonnull final String action,
      @Nonnull final Sv2AdminPageData data,
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // An unknown category name changes nothing but still counts as handled.
    if (action.startsWith("SetCat:")) {
      final String cat = action.substring("SetCat:".length());
      for (final String c : CATEGORIES) {
        if (c.equals(cat)) {
          category = c;
        }
      }
      return true;
    }
    // Returns false only for actions this tab doesn't know.
    switch (action) {
      case "GlobalSave" -> saveGlobal(data, ref, store);
      // Nothing is reset until the user confirms; resetGlobal runs from the dialog's callback.
      case "GlobalReset" ->
          page.ask(
              Sv2AdminPage.t("adm.confirm.title"),
              Sv2AdminPage.t("ui.settings.resetWarnGlobal"),
              Sv2AdminPage.t("ui.settings.resetConfirmYes"),
              () -> resetGlobal(ref, store));
      case "StructSelect" -> {
        // A blank or missing entry is ignored, so the selection stays as it was.
        if (data.structEntry != null && !data.structEntry.isBlank()) {
          select(data.structEntry.trim());
        }
      }
      case "StructSave" -> saveStruct(data, ref, store);
      case "StructClear" -> clearOverride(ref, store);
      case "StructResetAll" ->
          page.ask(
              Sv2AdminPage.t("adm.confirm.title"),
              Sv2AdminPage.t("ui.settings.resetWarnStructures"),
              Sv2AdminPage.t("ui.settings.resetConfirmYes"),
              () -> resetStructures(ref, store));
      default -> {
        return false;
      }
    }
    return true;
  }

  /**
   * Only the fauna cap is validated. If it is invalid, none of the other global fields are saved
   * either.
   */
  private void saveGlobal(
      @Nonnull final Sv2AdminPageData data,
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // Removes only the fauna error, so any structure-editor errors stay on screen.
    errors.remove(Field.FAUNA);
    final SettingsStore settings = page.services().plugin().settings();
    // For example, 12.6 becomes 13, while 300 or a missing value gives null and an error.
    final Integer fauna = whole(data.fauna, 0, MAX_FAUNA);
    if (fauna == null) {
      errors.put(Field.FAUNA, Sv2AdminPage.t("adm.err.range")
          .param("min", 0).param("max", MAX_FAUNA));
      page.setStatus(Sv2AdminPage.t("ui.settings.invalid"));
      return;
    }
    // Omitted toggles keep their current values.
    final boolean worldgen = data.worldgen != null
        ? data.worldgen
        : settings.structures().worldgenEnabled();
    final boolean lootr = data.lootr != null ? data.lootr : settings.structures().lootrChests();
    final boolean safety = data.safety != null ? data.safety : settings.structures().safetyMode();
    // The lazy boss island radius is written as the fixed constant on every global save.
    settings.updateStructures(s -> s
        .withWorldgenEnabled(worldgen)
        .withSafetyMode(safety)
        .withLootrChests(lootr)
        .withLazyBossIslandMaterializeRadius(FIXED_LAZY_RADIUS)
        .withAmbientFaunaSoftCap(fauna));
    // The update toggles change only when a value was submitted.
    if (data.updateCheck != null) {
      settings.setUpdateCheckEnabled(data.updateCheck);
    }
    if (data.updateChat != null) {
      settings.setUpdateChatEnabled(data.updateChat);
    }
    // Omitted claim fields keep their current values.
    settings.setLandClaims(
        data.claims != null ? data.claims : settings.landClaimsEnabled(),
        data.claimMargin != null
            ? (int) Math.round(data.claimMargin) : settings.landClaimMargin());
    if (data.modGap != null) {
      settings.setCompanionGap((int) Math.round(data.modGap));
    }
    // The "saved" status is shown before the asynchronous save ends; persist replaces it if the
    // save fails.
    page.setStatus(Sv2AdminPage.t("ui.settings.saved"));
    page.requestFormPush();
    persist(ref, store);
  }

  private void saveStruct(
      @Nonnull final Sv2AdminPageData data,
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // The submitted entry field takes precedence over the retained selection.
    final String entryId = data.structEntry != null && !data.structEntry.isBlank()
        ? data.structEntry.trim() : selectedId;
    // An id that matches no rule is rejected before any validation, so no field errors are set.
    if (entryId.isBlank() || page.services().rule(entryId).isEmpty()) {
      page.setStatus(Sv2AdminPage.t("ui.settings.structPick"));
      return;
    }
    // Clears every error, including the fauna one, before revalidating.
    errors.clear();
    // The chance must lie in [0, 1]. NaN fails both comparisons and becomes null, like a missing
    // value.
    final Double chance = data.structChance != null && data.structChance >= 0 && data.structChance <= 1
        ? data.structChance : null;
    final Integer minBetween = whole(data.structMinBetween, 0, MAX_DISTANCE);
    final Integer minOther = whole(data.structMinOther, 0, MAX_DISTANCE);
    final Integer maxBiome = whole(data.structMaxBiome, 0, MAX_LIMIT);
    final Integer maxWorld = whole(data.structMaxWorld, 0, MAX_LIMIT);
    final Integer slope = whole(data.structSlope, 0, MAX_SLOPE);
    // Every field is checked before any return, so all the invalid fields are marked at once.
    if (chance == null) {
      errors.put(Field.CHANCE, Sv2AdminPage.t("adm.err.chance"));
    }
    if (minBetween == null || minOther == null) {
      errors.put(Field.DISTANCE, Sv2AdminPage.t("adm.err.range")
          .param("min", 0).param("max", MAX_DISTANCE));
    }
    if (maxBiome == null || maxWorld == null) {
      errors.put(Field.LIMITS, Sv2AdminPage.t("adm.err.range")
          .param("min", 0).param("max", MAX_LIMIT));
    }
    if (slope == null) {
      errors.put(Field.SLOPE, Sv2AdminPage.t("adm.err.range").param("min", 0).param("max", MAX_SLOPE));
    }
    if (!errors.isEmpty()) {
      page.setStatus(Sv2AdminPage.t("ui.settings.invalid"));
      return; // the stored override stays untouched
    }
    // Every field is set, so a saved override fully replaces the previous one instead of merging
    // with it. Missing enabled, terrain and same-biome values count as true; missing ignore-other
    // and water values count as false.
    final StructureRuleOverride override = StructureRuleOverride.EMPTY
        // Missing checkbox values default to enabled.
        .withEnabled(data.structEnabled == null || data.structEnabled)
        .withSpawnChance(chance)
        .withMinDistanceBetweenStructures(minBetween)
        .withMinDistanceFromOtherStructures(minOther)
        .withIgnoreDistanceFromOtherStructures(Boolean.TRUE.equals(data.structIgnoreOther))
        .withMaxInstancesPerBiome(maxBiome)
        .withMaxInstancesPerWorld(maxWorld)
        .withTerrainChecksEnabled(data.structTerrain == null || data.structTerrain)
        .withRequireSameBiome(data.structSameBiome == null || data.structSameBiome)
        .withAllowWater(Boolean.TRUE.equals(data.structWater))
        .withMaxFootprintSlope(slope);
    // Store the override (pins the lazy-radius constant in passing).
    page.services().plugin().settings().updateStructures(s -> s
        .withWorldgenEnabled(s.worldgenEnabled())
        .withLazyBossIslandMaterializeRadius(FIXED_LAZY_RADIUS)
        .withOverride(entryId, override));
    // Keeps the editor on the entry that was saved, even if it came from the submitted field.
    selectedId = entryId;
    page.setStatus(Sv2AdminPage.t("ui.settings.saved"));
    page.requestFormPush();
    persist(ref, store);
  }

  /**
   * The value rounded to a whole number if it lies in `[min, max]`, else null.
   */
  @Nullable
  private static Integer whole(
      @Nullable final Double raw,
      final int min,
      final int max
  ) {
    // The NaN check is needed because NaN fails every comparison and would otherwise pass the
    // range test.
    if (raw == null || raw.isNaN() || raw < min || raw > max) {
      return null;
    }
    // Math.round rounds halves up: 2.5 becomes 3, and 63.5 becomes 64, which still fits the slope
    // range. 64.4 is above 64 and was already rejected.
    return (int) Math.round(raw);
  }

  private void clearOverride(
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // Uses the retained selection, not a submitted entry.
    if (selectedId.isBlank()) {
      page.setStatus(Sv2AdminPage.t("ui.settings.structPick"));
      return;
    }
    final String entryId = selectedId;
    // Writing EMPTY makes pushForm and paintCompare fall back to the asset's values for this
    // entry.
    page.services().plugin().settings().updateStructures(
        s -> s.withOverride(entryId, StructureRuleOverride.EMPTY));
    errors.clear();
    page.requestFormPush();
    page.setStatus(Sv2AdminPage.t("ui.settings.overrideCleared").param("entry", entryId));
    persist(ref, store);
  }

  private void resetGlobal(
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // Global toggles back to factory defaults; structure overrides are kept.
    final StructureSettings factory = StructureSettings.createDefault();
    page.services().plugin().settings().updateStructures(s -> s
        .withWorldgenEnabled(factory.worldgenEnabled())
        .withLazyBossIslandMaterializeRadius(FIXED_LAZY_RADIUS)
        .withAmbientFaunaSoftCap(factory.ambientFaunaSoftCap())
        .withLootrChests(factory.lootrChests())
        .withSafetyMode(factory.safetyMode()));
    // Claims are re-enabled with a margin of 8, and the companion gap is set to 24.
    page.services().plugin().settings().setLandClaims(true, SettingsStore.LAND_CLAIM_MARGIN_DEFAULT);
    page.services().plugin().settings().setCompanionGap(SettingsStore.COMPANION_GAP_DEFAULT);
    errors.clear();
    page.requestFormPush();
    page.setStatus(Sv2AdminPage.t("ui.settings.resetDoneGlobal"));
    persist(ref, store);
  }

  private void resetStructures(
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // Only the override map returns to its shipped defaults; global toggles survive.
    page.services().plugin().settings().updateStructures(StructureSettings::withFactoryOverrides);
    errors.clear();
    page.requestFormPush();
    page.setStatus(Sv2AdminPage.t("ui.settings.resetDoneStructures"));
    persist(ref, store);
  }

  /**
   * Saves the settings asynchronously and reports a failure back on the page.
   */
  private void persist(
      @Nonnull final Ref<EntityStore> ref,
      @Nonnull final Store<EntityStore> store
  ) {
    // A failure is either an exception or a result that is not Boolean.TRUE, so false or null
    // count too. Only an exception is logged.
    page.services().saveSettings().whenComplete((ok, error) -> {
      if (error != null || !Boolean.TRUE.equals(ok)) {
        if (error != null) {
          LOGGER.atWarning().withCause(error).log("[StructureV2] Admin settings save failed");
        }
        // The status change goes through page.post, followed by a refresh so the failure message
        // becomes visible.
        page.post(ref, store, () -> {
          page.setStatus(Sv2AdminPage.t("ui.settings.saveFailed"));
          page.refresh(ref, store);
        });
      }
    });
  }

  @Nullable
  @Override
  public Message idleStatus() {
    // The same hint is returned every time; it does not depend on the tab's state.
    return Sv2AdminPage.t("ui.settings.hint");
  }
}
