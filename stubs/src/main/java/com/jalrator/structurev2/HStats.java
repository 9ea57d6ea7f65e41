/*
 * Stand-in for the HStats metrics library (outside code the plugin calls): constructing it would
 * start sending usage metrics for a mod. This stand-in contacts nothing; it logs one line, or, when
 * the system property hstats.fail is true, throws as a library failing at start would.
 */
package com.jalrator.structurev2;

import com.hypixel.hytale.logger.HytaleLogger;

import javax.annotation.Nonnull;

/** Metrics for one mod (not sent by this stand-in). */
public class HStats {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Starts metrics for the mod {@code modUuid} at {@code version}: logs one line, sends nothing. */
    public HStats(@Nonnull String modUuid, @Nonnull String version) {
        if (Boolean.getBoolean("hstats.fail")) {
            throw new IllegalStateException("HStats cannot start (hstats.fail is set)");
        }
        LOGGER.atInfo().log("[HStats] stand-in: metrics for mod %s version %s are not sent", modUuid, version);
    }
}
