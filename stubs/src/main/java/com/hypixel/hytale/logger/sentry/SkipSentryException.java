/*
 * Stand-in for the Hytale server's SkipSentryException: an exception not reported to the crash
 * tracker. World.execute throws it when the world no longer runs tasks.
 */
package com.hypixel.hytale.logger.sentry;

/** A runtime exception that is expected and not reported. */
public class SkipSentryException extends RuntimeException {

    public SkipSentryException(String message) {
        super(message);
    }
}
