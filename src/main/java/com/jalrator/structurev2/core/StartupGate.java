/*
 * Delays background prefab work behind a CompletableFuture that completes once, holding the reason
 * it opened. onWorldStarted and onPlayerReady each arm a timer at most once through their atomic
 * flags. Whichever timer fires first completes the future, and open can also be called directly.
 * whenOpen chains work onto the future, so tasks added before opening wait, and tasks added
 * afterwards are handed to their executor at once.
 */
package com.jalrator.structurev2.core;

import com.hypixel.hytale.logger.HytaleLogger;
import com.jalrator.structurev2.StructureV2Plugin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * One-shot latch that holds back background prefab work during startup. It opens a short
 * settle time after the first player is ready, or after a fallback delay from world start if
 * no player arrives; the first reason to fire wins. Never blocks a thread.
 */
public final class StartupGate {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Delay after the first player is ready. */
    public static final long SETTLE_MS = 5_000L;
    /** Delay after world start when no player has arrived. */
    public static final long FALLBACK_MS = 60_000L;

    /**
     * complete returns true only for the first caller, which is what makes the first reason win
     * and the log line print once.
     */
    private final CompletableFuture<String> opened = new CompletableFuture<>();
    private final AtomicBoolean fallbackArmed = new AtomicBoolean();
    private final AtomicBoolean playerSeen = new AtomicBoolean();
    /**
     * Used only to report the elapsed milliseconds in the open log line.
     */
    private final long createdNanos = System.nanoTime();

    public boolean isOpen() {
        return opened.isDone();
    }

    /** Opens the gate; the first reason wins and later calls are no-ops. */
    public void open(@Nonnull String reason) {
        if (opened.complete(reason)) {
            LOGGER.atInfo().log("[StructureV2] Startup gate open (%s) %d ms after plugin setup - background prefab work starts",
                    reason, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - createdNanos));
        }
    }

    /** Arms the no-player fallback timer; only the first call schedules it. */
    public void onWorldStarted() {
        if (fallbackArmed.compareAndSet(false, true)) {
            openLater(FALLBACK_MS, "no player within 60 s of world start");
        }
    }

    /** The first player is ready: open after the settle delay. */
    public void onPlayerReady() {
        if (playerSeen.compareAndSet(false, true)) {
            openLater(SETTLE_MS, "first player ready");
        }
    }

    /** Runs {@code task} on {@code executor} once the gate opens; returns at once. */
    public void whenOpen(@Nonnull Runnable task, @Nonnull Executor executor) {
        // A rejected execution (executor stopped) drops the task with a fine log instead of failing.
        Executor safe = r -> {
            try {
                executor.execute(r);
            } catch (RejectedExecutionException e) {
                LOGGER.atFine().withCause(e).log("[StructureV2] Deferred startup task dropped (executor stopped)");
            }
        };
        // The task is handed to the wrapping executor, so a stopped executor drops it with a fine
        // log. An exception thrown by the task itself completes the derived future exceptionally
        // and is logged as a warning.
        opened.thenRunAsync(task, safe).exceptionally(e -> {
            LOGGER.atWarning().withCause(e).log("[StructureV2] Deferred startup task failed");
            return null;
        });
    }

    private void openLater(long delayMs, @Nonnull String reason) {
        // Skips scheduling once the gate is open. A timer that fires after opening is harmless
        // because open then does nothing.
        if (isOpen()) return;
        try {
            StructureV2Plugin.get().getTaskRegistry().schedule(() -> open(reason), delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            LOGGER.atFine().withCause(e).log("[StructureV2] Gate timer rejected - opening now");
            // If the scheduler refuses the timer, the gate opens right away so deferred work is
            // not left waiting.
            open(reason);
        }
    }
}
