/*
 * Stand-in for OpenQuests' QuestState.
 */
package com.martelstudios.openquests.core.models;

/** The state of a player's quest. */
public enum QuestState {
    ACTIVE,
    SUCCESSFUL,
    FAILED
}
