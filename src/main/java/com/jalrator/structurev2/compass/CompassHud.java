/*
 * Holds the compass card's content and turns it into UI commands. set() stores the target, status
 * line, arrival flag, needle page and corner, paints a fresh command list into pending, and
 * compares its hash with the last one. flush() sends whatever set() last built. build() appends
 * the document and then paints the same fields, so whichever path attaches the HUD shows the
 * content set() last stored. Only the latest command list is kept; nothing is queued.
 */
package com.jalrator.structurev2.compass;

import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The compass HUD: a small card in a screen corner carrying the needle, the target name and a
 * status line. Every {@link #set(Message, Message, boolean, int, int)} call rebuilds the whole
 * card.
 */
final class CompassHud extends CustomUIHud {

  /** The HUD name. */
  static final String KEY = "StructureV2Compass";
  /** The UI document the HUD is built from. */
  static final String DOC = "StructureV2/Sv2CompassHud.ui";

  /** How many {@code Needle_NN.png} pages there are, one per 11.25 degrees of a full turn. */
  static final int FRAMES = 32;
  /**
   * Filled with a two-digit frame number, so frame 7 becomes Needle_07.png; the padding covers the
   * frame range 0 to 31.
   */
  private static final String NEEDLE = "StructureV2/Art/Needle_%02d.png";

  /** Title colors per state. */
  private static final String TITLE_TRAVEL = "#9cc3ea";
  private static final String TITLE_ARRIVED = "#8fd6a0";

  private @Nonnull Message target = Message.raw("");
  private @Nonnull Message line = Message.raw("");
  private boolean arrived;
  /**
   * After set() this is always within 0 to FRAMES-1, because set() wraps it with floorMod.
   */
  private int frame;
  /** 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
  private int corner;

  /** Hash of the last content built, so an unchanged HUD sends nothing. */
  private long lastHash = Long.MIN_VALUE;

  /**
   * The most recently built commands, held for {@link #flush()} to send. Each one sets the
   * whole card, so only the latest is needed.
   */
  private @Nullable UICommandBuilder pending;

  CompassHud(@Nonnull PlayerRef playerRef) {
    super(playerRef, KEY);
  }

  @Override
  protected void build(@Nonnull UICommandBuilder cmd) {
    cmd.append(DOC);
    paintInto(cmd);
  }

  /**
   * Sends the most recently built commands to the client, if any.
   */
  void flush() {
    if (pending != null) {
      update(false, pending);
    }
  }

  /**
   * Computes the whole picture. This builds, it does not send; {@link #flush()} sends it.
   *
   * @return whether anything changed since the last call
   */
  boolean set(@Nonnull Message targetName, @Nonnull Message stateLine, boolean inside,
      int needleFrame, int screenCorner) {
    target = targetName;
    line = stateLine;
    arrived = inside;
    // Wrapped so any int maps to a page: -1 becomes 31 and 33 becomes 1.
    frame = Math.floorMod(needleFrame, FRAMES);
    corner = screenCorner;

    UICommandBuilder cmd = new UICommandBuilder();
    paintInto(cmd);
    // pending is replaced even when the hash matches, so a later flush() still sends the newest
    // commands.
    pending = cmd;
    long hash = hash(cmd.getCommands());
    // An identical command list hashes equally, so repainting the same text, color, page and
    // corner reports no change.
    if (hash == lastHash) {
      return false;
    }
    lastHash = hash;
    return true;
  }

  private void paintInto(@Nonnull UICommandBuilder cmd) {
    // Position the card in its corner by setting the anchor fields, then its size.
    Anchor anchor = new Anchor();
    // Corners 1 and 3 hang from the right edge, and 0 and 2 from the left; 2 and 3 sit at the
    // bottom. For example, corner 2 gets left 16 and bottom 16, and corner 1 gets right 16 and top
    // 118.
    if (corner == 1 || corner == 3) {
      anchor.setRight(Value.of(16));
    } else {
      anchor.setLeft(Value.of(16));
    }
    if (corner >= 2) {
      anchor.setBottom(Value.of(16));
    } else {
      anchor.setTop(Value.of(118));
    }
    anchor.setWidth(Value.of(334));
    anchor.setHeight(Value.of(118));
    cmd.setObject("#Sv2CompassHud.Anchor", anchor);

    // The title color is the only part of the card that depends on the arrival flag.
    cmd.set("#Sv2CompassHudTitle.TextSpans",
        CompassModule.t("hud.compass.title").color(arrived ? TITLE_ARRIVED : TITLE_TRAVEL));
    cmd.set("#Sv2CompassHudTarget.TextSpans", target);
    cmd.set("#Sv2CompassHudLine.TextSpans", line);
    cmd.setObject("#Sv2CompassNeedle.Background",
        new PatchStyle().setTexturePath(Value.of(String.format(Locale.ROOT, NEEDLE, frame)))
            .setBorder(Value.of(0)));
  }

  /** A hash of the command list, only for comparing two of them. */
  private static long hash(@Nonnull CustomUICommand[] commands) {
    // Folds each command's type, selector, data and text into a running hash with multiplier 31.
    // Command order counts, so the same commands in another order give a different value.
    long h = 1125899906842597L;
    for (CustomUICommand command : commands) {
      h = h * 31L + command.type.ordinal();
      h = h * 31L + Objects.hashCode(command.selector);
      h = h * 31L + Objects.hashCode(command.data);
      h = h * 31L + Objects.hashCode(command.text);
    }
    return h;
  }
}
