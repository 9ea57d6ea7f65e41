/*
 * Handles use of the compass item on the server. firstRun() calls open(), logs any runtime
 * failure, and always marks the interaction finished. open() looks up the owning entity's
 * PlayerRef. A crouching player has their followed target cleared and gets a chat message. Anyone
 * else gets the structure picker opened on the world thread, where the entity is checked again
 * first.
 */
package com.jalrator.structurev2.compass;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.ui.CompassPage;
import com.jalrator.structurev2.ui.core.WorldThread;

import javax.annotation.Nonnull;

/**
 * The compass item's interaction. Using it opens the menu to pick a structure to follow.
 *
 * <p>Crouching instead stops following, with no menu at all.
 */
public final class CompassMenuInteraction extends SimpleInstantInteraction {

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  public static final String TYPE_ID = "StructureV2:CompassMenu";

  /** Resolved on the server. */
  @Override
  public @Nonnull WaitForDataFrom getWaitForDataFrom() {
    return WaitForDataFrom.Server;
  }

  @Override
  public boolean needsRemoteSync() {
    return false;
  }

  /**
   * Built on the parent interaction codec with no fields of its own, only a documentation string.
   */
  public static final @Nonnull BuilderCodec<CompassMenuInteraction> CODEC =
      BuilderCodec.builder(CompassMenuInteraction.class, CompassMenuInteraction::new,
          SimpleInstantInteraction.CODEC).documentation(
              "Structure compass - opens the structure picker; crouching stops following.").build();

  @Override
  protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
      @Nonnull CooldownHandler cooldownHandler) {
    try {
      // The catch covers runtime exceptions from the component lookups, the clear, or scheduling.
      // Whatever happens, the state is set to Finished afterwards.
      open(context);
    } catch (RuntimeException e) {
      LOGGER.atWarning().withCause(e).log("[StructureV2] compass menu failed to open");
    }
    // Always end the interaction, whether or not the menu opened.
    context.getState().state = InteractionState.Finished;
  }

  private static void open(@Nonnull InteractionContext context) {
    Ref<EntityStore> ref = context.getOwningEntity();
    // With no owning entity, a removed one, or no player UUID, there is nobody to show a menu to,
    // so nothing happens.
    if (ref == null || !ref.isValid()) {
      return;
    }
    Store<EntityStore> store = ref.getStore();
    PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
    if (pr == null || pr.getUuid() == null) {
      return;
    }
    // Crouch = stop following.
    MovementStatesComponent movement =
        store.getComponent(ref, MovementStatesComponent.getComponentType());
    // A missing movement component counts as not crouching, so the menu opens.
    if (movement != null && movement.getMovementStates().crouching) {
      CompassModule.clearTarget(pr.getUuid());
      pr.sendMessage(CompassModule.t("compass.cleared"));
      return;
    }
    // The world is read now, while the store is in hand; the page itself is opened later on that
    // world's thread.
    World world = store.getExternalData().getWorld();
    // Re-validate on the world thread: the entity may be gone by the time this runs.
    WorldThread.execute(world, () -> {
      if (ref.isValid()) {
        CompassPage.open(ref, store, pr);
      }
    });
  }
}
