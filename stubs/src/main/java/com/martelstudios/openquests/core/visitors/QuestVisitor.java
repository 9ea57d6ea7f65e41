/*
 * Stand-in for OpenQuests' QuestVisitor: a change applied to the quest states.
 */
package com.martelstudios.openquests.core.visitors;

import com.martelstudios.openquests.core.services.QuestProgressionService;

import javax.annotation.Nonnull;

/** A change to quest states. */
public interface QuestVisitor {

    void visit(@Nonnull QuestProgressionService service);
}
