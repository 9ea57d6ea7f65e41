/*
 * Reports quest completion to an optional OpenQuests plugin through reflection. api() resolves the
 * services entry point, the progression method, the visitor constructor and the SUCCESSFUL state
 * from the plugin's class loader, and caches them together with that loader. complete() chains
 * installed(), then getQuestProgressionService(), then progress() with a new visitor. A failed
 * resolution disables the link for the rest of the process, while a failure during one call only
 * logs a warning.
 */
package com.jalrator.structurev2.compat;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class OpenQuestsLink {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private static final PluginIdentifier OQ_ID = new PluginIdentifier("MartelStudios", "OpenQuests");

    @Nullable private static volatile Api api;
    @Nullable private static volatile ClassLoader apiLoader;
    /**
     * Set only by a failed resolution and never cleared in this class.
     */
    private static volatile boolean broken;

    private OpenQuestsLink() {
    }

    /**
     * May trigger resolution; true only when the plugin is enabled and its API resolved.
     */
    public static boolean present() {
        return api() != null;
    }

    /**
     * Does nothing when the API is unavailable. Failures in the call chain are logged with the
     * asset id and swallowed, so callers never see an exception.
     */
    public static void complete(@Nonnull UUID player, @Nonnull String assetId) {
        Api quests = api();
        if (quests == null) {
            return;
        }
        try {
            Object services = quests.installed().invoke(null);
            Object progression = quests.service().invoke(services);
            quests.progress().invoke(progression, quests.visitor().newInstance(player, assetId, quests.successful()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.atWarning().withCause(e).log("OpenQuests: could not complete %s", assetId);
        }
    }

    /**
     * Availability is checked once up front, so an absent plugin costs no work per player; null
     * ids are skipped.
     */
    public static void completeAll(@Nonnull Collection<UUID> players, @Nonnull String assetId) {
        if (players.isEmpty() || api() == null) {
            return;
        }
        for (UUID player : players) {
            if (player != null) {
                complete(player, assetId);
            }
        }
    }

    /**
     * successful holds the QuestState enum constant that is passed to every visitor.
     */
    private record Api(Method installed, Method service, Method progress, Constructor<?> visitor, Object successful) {
    }

    @Nullable
    private static Api api() {
        // Checked first, so a failed resolution stays final even if the plugin is reloaded later.
        if (broken) {
            return null;
        }
        PluginBase openQuests = plugin();
        if (openQuests == null) {
            return null;
        }
        // Re-resolve when the plugin was reloaded with a new class loader
        ClassLoader loader = openQuests.getClass().getClassLoader();
        Api cached = api;
        // Comparing loaders by identity detects a reload: a new loader fails the check, and
        // everything is resolved again.
        if (cached != null && apiLoader == loader) {
            return cached;
        }
        try {
            Class<?> services = Class.forName("com.martelstudios.openquests.core.OpenQuestsServices", true, loader);
            Class<?> progression = Class.forName("com.martelstudios.openquests.core.services.QuestProgressionService", true, loader);
            Class<?> visitorIf = Class.forName("com.martelstudios.openquests.core.visitors.QuestVisitor", true, loader);
            Class<?> visitor = Class.forName("com.martelstudios.openquests.core.visitors.PlayerSetStateVisitor", true, loader);
            Class<?> state = Class.forName("com.martelstudios.openquests.core.models.QuestState", true, loader);
            Object successful = null;
            // Scans the constants by name instead of calling Enum.valueOf. A missing constant is
            // raised as NoSuchFieldException, so it goes through the same catch and marks the link
            // broken.
            for (Object constant : state.getEnumConstants()) {
                if ("SUCCESSFUL".equals(((Enum<?>) constant).name())) {
                    successful = constant;
                }
            }
            if (successful == null) {
                throw new NoSuchFieldException("QuestState.SUCCESSFUL");
            }
            Api created = new Api(
                    services.getMethod("installed"),
                    services.getMethod("getQuestProgressionService"),
                    progression.getMethod("progress", visitorIf),
                    visitor.getConstructor(UUID.class, String.class, state),
                    successful);
            api = created;
            apiLoader = loader;
            LOGGER.atInfo().log("OpenQuests detected: quest progress enabled");
            return created;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken = true;
            LOGGER.atWarning().withCause(e).log("OpenQuests found but its quest API is not reachable");
            return null;
        }
    }

    @Nullable
    private static PluginBase plugin() {
        try {
            PluginManager manager = PluginManager.get();
            PluginBase base = manager == null ? null : manager.getPlugin(OQ_ID);
            return base != null && base.isEnabled() ? base : null;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
