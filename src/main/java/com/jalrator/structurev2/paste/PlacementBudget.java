/*
 * Holds constants only, with a private constructor so it is never instantiated: a 4 ms per-tick
 * time budget and a cap of eight slices per tick for paste work.
 */
package com.jalrator.structurev2.paste;

/**
 * Per-tick budgets shared by paste engines.
 *
 * <p>These keep placement from taking too much time from the world thread.</p>
 */
public final class PlacementBudget {

    /** Per-tick paste budget in nanoseconds ({@code 4ms}). */
    public static final long PASTE_BUDGET_NANOS = 4_000_000L;

    /** Hard safety net on slices in one tick. */
    public static final int MAX_SLICES_PER_TICK = 8;

    private PlacementBudget() {}
}
