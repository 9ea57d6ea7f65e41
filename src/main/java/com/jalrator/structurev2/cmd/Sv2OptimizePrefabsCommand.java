/*
 * Starts a background prefab-optimization run from an admin command and reports the results back
 * to the sender. execute turns away players who are not the owner and refuses to run when the
 * plugin file is unknown. It then claims the static RUNNING flag, so only one run can exist across
 * all instances, and hands run to the services' IO executor. run streams each progress line from
 * PrefabOptimizeJob to the log, forwards the notable ones to chat, and ends with a size summary.
 * The flag is released in run's finally block, or at once if the executor refuses the task.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.jalrator.structurev2.debug.DevMode;
import com.jalrator.structurev2.prefabopt.PrefabOptimizeJob;
import com.jalrator.structurev2.ui.AdminServices;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * {@code optimizeprefabs} - optimize the StructureV2 prefabs in the background on the IO executor.
 *
 * <p>Console or owner only; only one run at a time.
 */
final class Sv2OptimizePrefabsCommand extends AbstractCommand {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Shared by every instance of the command. It is set in execute and cleared either by run's
     * finally block or by the rejection path, so a failed submission or a failed job never leaves
     * it stuck at true.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private final AdminServices services;

    Sv2OptimizePrefabsCommand(@Nonnull AdminServices services) {
        super("optimizeprefabs", CommandText.desc("command.optimizeprefabs.desc"));
        requirePermission("structurev2.admin");
        this.services = services;
    }

    @Override
    @Nonnull
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Console senders skip this check; only player senders must pass DevMode.isOwner.
        if (context.isPlayer() && !DevMode.isOwner(context.sender().getUuid())) {
            context.sendMessage(Message.raw("[SV2] optimizeprefabs is a dev tool (console or owner only)."));
            return CompletableFuture.completedFuture(null);
        }

        Path jar = services.plugin().getFile();
        Path dataDir = services.plugin().getDataDirectory();
        if (jar == null) {
            context.sendMessage(Message.raw("[SV2] Plugin file unknown - nothing to scan."));
            return CompletableFuture.completedFuture(null);
        }
        // The atomic claim: a second invocation while a run is in progress finds true here and
        // returns without queueing another job.
        if (!RUNNING.compareAndSet(false, true)) {
            context.sendMessage(Message.raw("[SV2] optimizeprefabs is already running."));
            return CompletableFuture.completedFuture(null);
        }

        context.sendMessage(Message.raw("[SV2] Optimizing StructureV2 prefabs in the background..."));
        try {
            services.io().execute(() -> run(context, jar, dataDir));
        } catch (RejectedExecutionException e) {
            // The task never started, so run's finally block will not execute; releasing the flag
            // here is what lets later invocations start.
            RUNNING.set(false);
            LOGGER.atWarning().withCause(e).log("[StructureV2] optimizeprefabs: IO executor stopped");
            context.sendMessage(Message.raw("[SV2] IO executor stopped."));
        }
        return CompletableFuture.completedFuture(null);
    }

    private static void run(@Nonnull CommandContext context, @Nonnull Path jar, @Nonnull Path dataDir) {
        try {
            PrefabOptimizeJob.Summary summary = PrefabOptimizeJob.run(jar, dataDir, line -> {
                LOGGER.atInfo().log("[StructureV2] optimizeprefabs %s", line);
                // Lines beginning with "OK " or "SAME " go only to the log, so chat receives just
                // the other lines, such as per-file problems.
                if (!line.startsWith("OK ") && !line.startsWith("SAME ")) {
                    context.sendMessage(Message.raw("[SV2] " + line));
                }
            });
            // Decimal megabytes are used below. For example, 5,200,000 bytes before and 3,100,000
            // after gives 2,100,000 saved, printed as 5.20 MB -> 3.10 MB (saved 2.10 MB). If the
            // output grew, the result is negative and is printed unchanged.
            long saved = summary.bytesBefore() - summary.bytesAfter();
            String msg = String.format(
                "[SV2] %d prefab(s): %.2f MB -> %.2f MB (saved %.2f MB), %d failed. Output: %s",
                summary.files().size(),
                summary.bytesBefore() / 1_000_000.0,
                summary.bytesAfter() / 1_000_000.0,
                saved / 1_000_000.0,
                summary.failed(),
                summary.outputRoot());
            LOGGER.atInfo().log("[StructureV2] %s", msg);
            context.sendMessage(Message.raw(msg));
        } catch (IOException | RuntimeException e) {
            LOGGER.atWarning().withCause(e).log("[StructureV2] optimizeprefabs failed");
            context.sendMessage(Message.raw("[SV2] optimizeprefabs failed: " + e.getClass().getSimpleName()
                + " " + e.getMessage()));
        } finally {
            RUNNING.set(false);
        }
    }
}
