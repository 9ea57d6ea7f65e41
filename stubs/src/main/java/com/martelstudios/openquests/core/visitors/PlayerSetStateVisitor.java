/*
 * Stand-in for OpenQuests' PlayerSetStateVisitor: sets one quest of one player to a state.
 */
package com.martelstudios.openquests.core.visitors;

import com.martelstudios.openquests.core.models.QuestState;
import com.martelstudios.openquests.core.services.QuestProgressionService;

import java.util.UUID;

import javax.annotation.Nonnull;

/** Sets a player's quest state. */
public final class PlayerSetStateVisitor implements QuestVisitor {

    private final UUID player;
    private final String quest;
    private final QuestState state;

    public PlayerSetStateVisitor(@Nonnull UUID player, @Nonnull String quest, @Nonnull QuestState state) {
        this.player = player;
        this.quest = quest;
        this.state = state;
    }

    @Override
    public void visit(@Nonnull QuestProgressionService service) {
        service.setState(player, quest, state);
    }
}
