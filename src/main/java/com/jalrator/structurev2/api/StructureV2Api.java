/*
 * Public entry point for other plugins: get() reads the instance published through Holder. The
 * interface exposes the spawn registry, the paste service, content provider registration, named
 * JSON settings sections, dev-mode queries and listeners, interaction handlers and admin hub
 * links.
 */
package com.jalrator.structurev2.api;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.interaction.InteractionHandler;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface StructureV2Api {

    /**
     * Empty whenever Holder holds null, which is the case before the plugin's setup installs an
     * implementation and after its shutdown clears it.
     */
    static @Nonnull Optional<StructureV2Api> get() {
        return Optional.ofNullable(Holder.instance);
    }

    @Nonnull SpawnRegistry spawns();

    @Nonnull PasteService paste();

    void registerProvider(@Nonnull StructureContentProvider provider);

    void unregisterProvider(@Nonnull StructureContentProvider provider);

    @Nonnull JsonObject settingsSection(@Nonnull String sectionName);

    void putSettingsSection(@Nonnull String sectionName, @Nonnull JsonObject section);

    /**
     * The default does nothing, so implementations need not override it.
     */
    default void setRuleOverride(@Nonnull String entryId, @Nullable Double spawnChance,
            @Nullable Integer minDistance, @Nullable Integer maxInstancesPerWorld) {}

    boolean isDevOwner(@Nullable UUID playerUuid);

    void devLog(@Nonnull String message);

    // Whether dev mode is enabled; addDevModeListener is notified of changes.
    boolean isDevModeEnabled();

    void addDevModeListener(@Nonnull Consumer<Boolean> enabledListener);

    void registerInteractionHandler(@Nonnull String interactionTypeKey,
            @Nullable InteractionHandler handler);

    // Adds a button to the admin hub page.
    void registerAdminLink(@Nonnull AdminLink link);

    void unregisterAdminLink(@Nonnull String id);

    @Nonnull List<AdminLink> adminLinks();

    // Opens the admin hub page for the player.
    boolean openAdminPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull PlayerRef playerRef);

    final class Holder {
        /**
         * volatile so an install on one thread is visible to get() on others.
         */
        private static volatile @Nullable StructureV2Api instance;

        private Holder() {}

        public static void install(@Nullable StructureV2Api api) {
            instance = api;
        }
    }
}
