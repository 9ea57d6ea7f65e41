/*
 * Outcomes of a spawn claim; accepted() is true only for ACCEPTED.
 */
package com.jalrator.structurev2.api;

public enum ClaimResult {
    ACCEPTED,
    DUPLICATE,
    REJECTED_BY_RULES,
    WORLD_NOT_READY;

    public boolean accepted() {
        return this == ACCEPTED;
    }
}
