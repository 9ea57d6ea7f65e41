/*
 * Stand-in for OpenQuests' service locator: installed() is the running instance (null while the
 * mod is not set up), which hands out the quest progression service.
 */
package com.martelstudios.openquests.core;

import com.martelstudios.openquests.core.services.QuestProgressionService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The OpenQuests services. */
public final class OpenQuestsServices {

    @Nullable
    private static volatile OpenQuestsServices installed;

    private final QuestProgressionService progression = new QuestProgressionService();

    /** The running services, or null. */
    @Nullable
    public static OpenQuestsServices installed() {
        return installed;
    }

    /** Stand-in side: sets (or with null clears) the running services. */
    public static void install(@Nullable OpenQuestsServices services) {
        installed = services;
    }

    @Nonnull
    public QuestProgressionService getQuestProgressionService() {
        return progression;
    }
}
