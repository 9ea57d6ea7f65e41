/*
 * Stand-in for OpenQuests' QuestProgressionService: keeps each player's quest states; progress()
 * lets a visitor change them and logs every change as "[OpenQuests] quest ID of UUID is now STATE".
 */
package com.martelstudios.openquests.core.services;

import com.hypixel.hytale.logger.HytaleLogger;
import com.martelstudios.openquests.core.models.QuestState;
import com.martelstudios.openquests.core.visitors.QuestVisitor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Players' quest states. */
public final class QuestProgressionService {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final Map<UUID, Map<String, QuestState>> states = new ConcurrentHashMap<>();

    /** Applies {@code visitor} to the players' quest states. */
    public void progress(@Nonnull QuestVisitor visitor) {
        visitor.visit(this);
    }

    /** The state of {@code quest} for {@code player}, or null when never set. */
    @Nullable
    public QuestState getState(@Nonnull UUID player, @Nonnull String quest) {
        return states.getOrDefault(player, Map.of()).get(quest);
    }

    /** Sets the state of {@code quest} for {@code player}. */
    public void setState(@Nonnull UUID player, @Nonnull String quest, @Nonnull QuestState state) {
        if (states.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(quest, state) != state) {
            LOGGER.atInfo().log("[OpenQuests] quest %s of %s is now %s", quest, player, state);
        }
    }
}
