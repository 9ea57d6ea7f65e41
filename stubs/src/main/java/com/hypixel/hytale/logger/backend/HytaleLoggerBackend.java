/*
 * Stand-in for the Hytale server's HytaleLoggerBackend: here only the subscriber lists. Every
 * record any HytaleLogger logs (all levels) is appended to each subscribed list.
 */
package com.hypixel.hytale.logger.backend;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;

import javax.annotation.Nonnull;

/** Where log records go besides the console. */
public final class HytaleLoggerBackend {

    private static final List<List<LogRecord>> SUBSCRIBERS = new CopyOnWriteArrayList<>();

    private HytaleLoggerBackend() {
    }

    /** From now on, every log record is appended to {@code records}. */
    public static void subscribe(@Nonnull List<LogRecord> records) {
        SUBSCRIBERS.add(records);
    }

    /** Stops appending records to {@code records}. */
    public static void unsubscribe(@Nonnull List<LogRecord> records) {
        SUBSCRIBERS.removeIf(l -> l == records);
    }

    /** Host side: appends {@code record} to every subscribed list. */
    public static void publish(@Nonnull LogRecord record) {
        for (List<LogRecord> list : SUBSCRIBERS) {
            try {
                list.add(record);
            } catch (RuntimeException ignored) {
                // a subscriber's list refusing a record must not break logging
            }
        }
    }
}
