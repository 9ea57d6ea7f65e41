/*
 * Stand-in for the Hytale server's HytaleLogger (a Flogger-style logger). Each log call formats its
 * message printf-style, prints "[LEVEL] message" on standard output (FINE only when the system
 * property hytale.log.fine is true; a cause's stack trace goes to standard error), and hands a
 * java.util.logging.LogRecord (logger name = the class name) to HytaleLoggerBackend subscribers.
 */
package com.hypixel.hytale.logger;

import com.hypixel.hytale.logger.backend.HytaleLoggerBackend;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A named logger. */
public class HytaleLogger {

    private static final boolean SHOW_FINE = Boolean.getBoolean("hytale.log.fine");
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final String name;

    private HytaleLogger(@Nonnull String name) {
        this.name = name;
    }

    /** A logger named after the class that calls this method. */
    @Nonnull
    public static HytaleLogger forEnclosingClass() {
        return new HytaleLogger(WALKER.getCallerClass().getName());
    }

    /** The logger's name (the class name). */
    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public Api atSevere() {
        return new Api(this, Level.SEVERE);
    }

    @Nonnull
    public Api atWarning() {
        return new Api(this, Level.WARNING);
    }

    @Nonnull
    public Api atInfo() {
        return new Api(this, Level.INFO);
    }

    @Nonnull
    public Api atFine() {
        return new Api(this, Level.FINE);
    }

    /** One pending log statement at a level, optionally with a cause. */
    public static final class Api {
        private final HytaleLogger logger;
        private final Level level;
        @Nullable
        private Throwable cause;

        private Api(@Nonnull HytaleLogger logger, @Nonnull Level level) {
            this.logger = logger;
            this.level = level;
        }

        /** Attaches a cause to this statement. */
        @Nonnull
        public Api withCause(@Nullable Throwable cause) {
            this.cause = cause;
            return this;
        }

        /** Logs {@code format} formatted printf-style with {@code args} (taken literally without args). */
        public void log(@Nonnull String format, @Nullable Object... args) {
            String message = format(format, args);
            LogRecord record = new LogRecord(level, message);
            record.setLoggerName(logger.name);
            record.setThrown(cause);
            if (level != Level.FINE || SHOW_FINE) {
                System.out.println("[" + level.getName() + "] " + message
                        + (cause == null ? "" : " | " + cause));
                if (cause != null && level.intValue() >= Level.WARNING.intValue()) {
                    cause.printStackTrace(System.err);
                }
            }
            HytaleLoggerBackend.publish(record);
        }

        @Nonnull
        private static String format(@Nonnull String format, @Nullable Object[] args) {
            if (args == null || args.length == 0) {
                return format;
            }
            try {
                return String.format(Locale.ROOT, format, args);
            } catch (IllegalFormatException e) {
                return format + " " + Arrays.toString(args);
            }
        }
    }
}
