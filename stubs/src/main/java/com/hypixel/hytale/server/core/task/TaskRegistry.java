/*
 * Host-side part of the stand-in (the plugin reaches it as PluginBase.getTaskRegistry()): a
 * plugin's timed tasks on the host's one real scheduler (a ScheduledThreadPoolExecutor). Tasks given
 * an Executor (e.g. a World) are handed to it when due. A task that throws is logged; a
 * fixed-rate task keeps running. Once the host stopped the scheduler, scheduling throws
 * RejectedExecutionException. A plugin's tasks are cancelled at its shutdown.
 */
package com.hypixel.hytale.server.core.task;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/** A plugin's scheduled tasks. */
public final class TaskRegistry {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static volatile ScheduledThreadPoolExecutor scheduler = newScheduler();

    private final Set<ScheduledFuture<?>> tasks = ConcurrentHashMap.newKeySet();

    /** An empty registry. */
    public TaskRegistry() {
    }

    @Nonnull
    private static ScheduledThreadPoolExecutor newScheduler() {
        AtomicInteger n = new AtomicInteger();
        ScheduledThreadPoolExecutor s = new ScheduledThreadPoolExecutor(4, r -> {
            Thread t = new Thread(r, "Scheduler-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        s.setRemoveOnCancelPolicy(true);
        s.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        s.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return s;
    }

    /** Host side: starts a fresh scheduler if the previous one was stopped (a new boot). */
    public static synchronized void startScheduler() {
        if (scheduler.isShutdown()) {
            scheduler = newScheduler();
        }
    }

    /** Host side: stops the scheduler; pending tasks are dropped and later scheduling is rejected. */
    public static synchronized void stopScheduler() {
        scheduler.shutdownNow();
    }

    /** Runs {@code task} once after {@code delay}. */
    @Nonnull
    public ScheduledFuture<?> schedule(@Nonnull Runnable task, long delay, @Nonnull TimeUnit unit) {
        return track(scheduler.schedule(guard(task), delay, unit));
    }

    /** Hands {@code task} to {@code executor} (e.g. a World, to run on its thread) after {@code delay}. */
    @Nonnull
    public ScheduledFuture<?> schedule(@Nonnull Runnable task, long delay, @Nonnull TimeUnit unit,
                                       @Nonnull Executor executor) {
        Runnable guarded = guard(task);
        return track(scheduler.schedule(() -> {
            try {
                executor.execute(guarded);
            } catch (RuntimeException e) {
                LOGGER.atFine().withCause(e).log("Scheduled task dropped: its executor refused it");
            }
        }, delay, unit));
    }

    /** Runs {@code task} after {@code initialDelay}, then every {@code period}. */
    @Nonnull
    public ScheduledFuture<?> scheduleAtFixedRate(@Nonnull Runnable task, long initialDelay, long period,
                                                  @Nonnull TimeUnit unit) {
        return track(scheduler.scheduleAtFixedRate(guard(task), initialDelay, period, unit));
    }

    /** Host side: cancels every task of this registry (at the plugin's shutdown). */
    public void shutdown() {
        for (ScheduledFuture<?> f : tasks) {
            f.cancel(false);
        }
        tasks.clear();
    }

    @Nonnull
    private ScheduledFuture<?> track(@Nonnull ScheduledFuture<?> future) {
        tasks.removeIf(ScheduledFuture::isDone);
        tasks.add(future);
        return future;
    }

    @Nonnull
    private static Runnable guard(@Nonnull Runnable task) {
        if (task == null) {
            throw new NullPointerException("task");
        }
        return () -> {
            try {
                task.run();
            } catch (RejectedExecutionException e) {
                LOGGER.atFine().withCause(e).log("Scheduled task rejected");
            } catch (RuntimeException | LinkageError e) {
                LOGGER.atSevere().withCause(e).log("Scheduled task failed");
            }
        };
    }
}
