/*
 * The ticking thread drives the guard in a fixed order each tick: beginTick with the current
 * nanosecond time, then mayWork before doing any work, then spent with the time that work took.
 * Ticks and spent time pile up until a window of at least five seconds has elapsed. At that point
 * the guard computes tps and share and decides whether to enter or leave safe mode. In safe mode,
 * work runs only while credit, earned from elapsed time and paid back by spent time, is positive.
 * Disabling the guard drops safe mode on the very next tick, without waiting for the window to
 * close.
 */
package com.jalrator.structurev2.paste;

/**
 * Pauses paste load work while the server's throughput is suffering from it.
 *
 * It measures ticks per second, and how much of wall time this guard's own work claimed, over a
 * rolling window, with a hysteresis band between {@link #SLOW} and {@link #HEALTHY} so it doesn't
 * oscillate at a single threshold. In safe mode, {@link #mayWork} and {@link #spent} allow a small
 * credit-based trickle of work.
 */
public final class LoadGuard {
    /** Length of the throughput-measuring window. */
    static final long WINDOW_NANOS = 5_000_000_000L; // 5 seconds

    /** A window ticked below this fraction of target counts as slow... */
    static final double SLOW = 0.85;
    /** ...and safe mode exits only once throughput is back at or above this. */
    static final double HEALTHY = 0.95;

    /**
     * Minimum share of a slow window this guard's own work must have claimed before the window
     * counts towards entering safe mode.
     */
    static final double OWN_SHARE = 0.05;
    /** A slow window with at least this own share enters safe mode at once. */
    static final double HEAVY_SHARE = 0.3;
    /** Share of elapsed time accrued as work credit. */
    static final double SAFE_SHARE = 0.02;

    /**
     * Caps saved credit at 5 ms. At a 0.02 share, that cap fills after 250 ms of elapsed time.
     */
    private static final long MAX_CREDIT_NANOS = 5_000_000L;
    /**
     * Safe-mode hold: starts at the minimum, doubles on each re-entry up to the maximum, and
     * resets to the minimum once the last change is at least {@link #FORGIVE_NANOS} old.
     */
    static final long MIN_HOLD_NANOS = 30_000_000_000L;          // 30 seconds
    static final long MAX_HOLD_NANOS = 8L * 60_000_000_000L;     // 8 minutes
    private static final long FORGIVE_NANOS = 10L * 60_000_000_000L; // 10 minutes

    /** Result of one {@link #beginTick} call, for the caller to log the transition. */
    public enum Change {NONE, ENTERED, LEFT}

    // Tick timing (only ever touched by the ticking thread).
    private boolean started;
    /**
     * Time of the previous beginTick, from which credit accrues.
     */
    private long lastTick;
    private long windowStart;
    private int windowTicks;
    private long windowSpent;
    /**
     * Count of consecutive closed windows that were both slow and at least OWN_SHARE busy with
     * this guard's work.
     */
    private int slowWindows;
    /**
     * Can go negative in safe mode, where overspending is carried as debt.
     */
    private long credit;
    /**
     * Time of the last entry or exit. It drives both the hold check and the hold reset.
     */
    private long changedAt;
    private long hold = MIN_HOLD_NANOS;

    // Safe-mode flag and the numbers that describe it, readable from any thread for display.
    private volatile boolean safe;
    private volatile double tps;
    private volatile double share;

    /**
     * Feed one server tick. Returns the safe-mode transition this tick caused, if any.
     */
    public Change beginTick(long now, int targetTps, boolean enabled) {
        // Backdating changedAt by FORGIVE_NANOS makes now minus changedAt at least FORGIVE_NANOS,
        // so the first entry uses the minimum hold.
        if (!started) {
            started = true;
            lastTick = now;
            windowStart = now;
            changedAt = now - FORGIVE_NANOS; // the first entry starts at the minimum hold
        }
        // Accrue a small share of elapsed time as work credit, capped.
        credit = Math.min(MAX_CREDIT_NANOS, credit + (long) ((now - lastTick) * SAFE_SHARE));
        lastTick = now;

        long length = now - windowStart;
        // While the window is open the tick is only counted. Disabling is the only thing that ends
        // safe mode mid-window.
        if (length < WINDOW_NANOS) {
            windowTicks++;
            return !enabled && safe ? leave(now) : Change.NONE;
        }

        // For example, 95 ticks over 5.0 s gives 19.0 tps, and 0.5 s of reported work gives a
        // share of 0.1. windowTicks restarts at 1 because this tick opens the new window.
        tps = windowTicks * 1_000_000_000.0 / length;
        share = windowSpent / (double) length;
        windowStart = now;
        windowTicks = 1;
        windowSpent = 0;
        if (safe) {
            // Safe mode stays only while enabled and either the hold has not elapsed or tps is
            // under 95% of target. With a target of 20, leaving needs 19 tps once the hold has
            // passed.
            return enabled && (now - changedAt < hold || tps < targetTps * HEALTHY)
                    ? Change.NONE
                    : leave(now);
        }
        // Also require this guard's work to have claimed a meaningful slice of the window.
        slowWindows = tps < targetTps * SLOW && share >= OWN_SHARE ? slowWindows + 1 : 0;
        // Enter after two slow windows in a row, or at once when the window was heavy.
        if (enabled && slowWindows != 0 && (slowWindows >= 2 || share >= HEAVY_SHARE)) {
            // Quick re-entries double the hold: 30 s, then 60, 120, 240 and a cap of 480 s. A gap
            // of 10 minutes or more since the last change resets it to 30 s.
            hold = now - changedAt >= FORGIVE_NANOS
                    ? MIN_HOLD_NANOS
                    : Math.min(MAX_HOLD_NANOS, hold * 2);
            safe = true;
            // Safe mode starts with no credit, so work waits until new credit accrues.
            credit = 0;
            slowWindows = 0;
            changedAt = now;
            return Change.ENTERED;
        }
        return Change.NONE;
    }

    /** Drop safe mode (disable path and HEALTHY release share this reset). */
    private Change leave(long now) {
        safe = false;
        slowWindows = 0;
        changedAt = now;
        return Change.LEFT;
    }

    /** Whether work may run right now: always outside safe mode, otherwise while credit remains. */
    public boolean mayWork() {
        // A negative balance left by overspending in safe mode blocks work until accrual repays
        // it.
        return !safe || credit > 0;
    }

    /**
     * Report how much time this tick's work took.
     */
    public void spent(long nanos) {
        // This feeds the share for the current window whether or not safe mode is on.
        windowSpent += nanos;
        credit -= nanos;
        if (!safe) {
            // Outside safe mode, overspending is not carried as debt.
            credit = Math.max(credit, 0);
        }
    }

    public boolean isSafe() {
        return safe;
    }

    /** Measured ticks per second over the last complete window. */
    public double tps() {
        return tps;
    }

    /**
     * Fraction of the last closed window's wall time reported through spent.
     */
    public double share() {
        return share;
    }
}
