/*
 * Owner-only live log mirror. Turning dev mode on subscribes a record buffer to the logger
 * backend, and each drain() call takes a batch from it, filters it with isRelevant, formats it and
 * sends it to the owner's chat under a per-second budget. setEnabled is the single switch: it
 * flips the flag, subscribes or unsubscribes once, clears the buffer when turning off and notifies
 * listeners. mirror() skips the buffer and the budget and sends its line directly. Its FILE_MARK
 * tag lets isRelevant drop the copy that returns through the subscription. drainLock guards the
 * throttle state.
 */
package com.jalrator.structurev2.debug;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.backend.HytaleLoggerBackend;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Live diagnostics mode for the owner account ({@link #OWNER_UUID}).
 * When enabled, log records are captured via
 * {@code HytaleLoggerBackend.subscribe}, and StructureV2 / DungeonBosses
 * records are forwarded to the owner as private {@code PlayerRef} messages.
 *
 * <ul>
 *   <li>{@link #mirror(String)} writes a line to the file logger and, while
 *       dev mode is on, sends it straight to the owner.</li>
 *   <li>Outgoing chat from captured records is drained at most every
 *       {@code DRAIN_INTERVAL_MS} with a hard per-second budget
 *       ({@link #MAX_PER_SECOND}); the buffer is bounded, and once it
 *       grows past {@link #MAX_BUFFER} it is discarded rather than worked
 *       through.</li>
 * </ul>
 */
public final class DevMode {

    /** Owner whitelist. A UUID match is required; the command is a no-op for anyone else. */
    public static final UUID OWNER_UUID = UUID.fromString("0860c172-1d5d-44d6-826b-96db5ff420dc");

    /** Prefix on every forwarded line so the owner can spot it in chat. */
    private static final String CHAT_PREFIX = "[SV2 DEV] ";

    /** Per-line character cap so each message stays on one short line. */
    private static final int MAX_CHAT_LEN = 240;

    /** Max buffered records taken per drain cycle. */
    private static final int MAX_BATCH = 40;

    /** Buffered-record cap. Beyond this we assume a storm and discard instead of grinding. */
    private static final int MAX_BUFFER = 400;

    /** Hard chat budget per second across drain cycles. */
    private static final int MAX_PER_SECOND = 24;

    /** Drain cadence (~4x/sec). */
    private static final long DRAIN_INTERVAL_MS = 250L;

    /**
     * Master switch read by mirror and drain; only setEnabled changes it, through compareAndSet,
     * so two concurrent toggles can't both apply.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Tracks whether buffer is registered with the logger backend, kept apart from enabled so
     * subscribe and unsubscribe each run at most once per state change.
     */
    private final AtomicBoolean subscribed = new AtomicBoolean(false);
    /**
     * Receives records from the logger backend while subscribed; copy-on-write lets the backend
     * add without blocking while drain iterates a snapshot.
     */
    private final CopyOnWriteArrayList<LogRecord> buffer = new CopyOnWriteArrayList<>();
    // Toggle listeners, so other subsystems can gate their own debug work
    // behind the master toggle.
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guards lastDrainMs, secondWindowStartMs and sentThisSecond; drain takes it for batching and
     * allowSend takes it separately for each send decision.
     */
    private final Object drainLock = new Object();
    /**
     * Time of the last drain that passed the interval check; both timestamps start at zero, so the
     * first drain and the first send always open a fresh window.
     */
    private long lastDrainMs;
    private long secondWindowStartMs;
    /**
     * Sends counted in the current one-second window; allowSend resets it when the window rolls
     * over.
     */
    private int sentThisSecond;

    /** Marker on lines written by {@link #mirror}; used to keep them out of the chat drain. */
    private static final String FILE_MARK = "[SV2DEV]";

    /** Owner-or-not gate. Pure UUID equality. */
    public static boolean isOwner(@Nullable UUID uuid) {
        // Null or any other UUID gives false, since equals is called on the constant.
        return OWNER_UUID.equals(uuid);
    }

    /** True when mirroring is currently on. */
    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Registers a listener invoked (synchronously, from the toggle call
     * site) whenever dev mode is switched on/off. Exceptions thrown by a
     * listener are logged and swallowed so one bad listener can't derail
     * the toggle.
     */
    public void addListener(@Nonnull Consumer<Boolean> listener) {
        listeners.add(listener);
    }

    /**
     * Toggles dev mode for the actor. Returns the new state, or
     * {@code false} without changing anything if the actor isn't the
     * owner.
     */
    public boolean toggle(@Nonnull PlayerRef actor) {
        // Non-owners get false back and no chat message, and the state is untouched.
        if (!isOwner(actor.getUuid())) {
            return false;
        }
        // The returned value is the requested state; setEnabled also tells the actor the outcome.
        boolean next = !enabled.get();
        setEnabled(next, actor);
        return next;
    }

    /**
     * Explicitly sets dev-mode state. Idempotent -- a no-op if {@code on}
     * already matches the current state. The sender (if provided) is told
     * what happened, matching {@link #toggle}.
     */
    public synchronized void setEnabled(boolean on, @Nullable PlayerRef actor) {
        // compareAndSet from the opposite state both checks and claims the transition; the lock
        // keeps a racing call's subscription change from running before this one's. A request for
        // the current state notifies no listener and sends no message.
        if (!enabled.compareAndSet(!on, on)) {
            return; // already in the requested state
        }
        if (on) {
            if (subscribed.compareAndSet(false, true)) {
                // The buffer list itself is the subscriber; records start arriving in it from here
                // on.
                HytaleLoggerBackend.subscribe(buffer);
            }
        } else {
            if (subscribed.compareAndSet(true, false)) {
                HytaleLoggerBackend.unsubscribe(buffer);
            }
            // Dropping queued records when turning off means a later enable starts with new
            // records only, not an old backlog.
            buffer.clear();
        }
        // Listeners run on the caller's thread after the subscription change, each in its own try,
        // so one exception doesn't stop the rest or the actor message.
        for (Consumer<Boolean> l : listeners) {
            try {
                l.accept(on);
            } catch (RuntimeException e) {
                FILE_LOGGER.atFine().withCause(e).log("[StructureV2] Dev mode listener failed");
            }
        }
        if (actor != null) {
            // shutdown passes a null actor, so no chat line is sent in that case.
            actor.sendMessage(Message.raw(CHAT_PREFIX + (on ? "ON - mirroring logs to your chat." : "OFF")));
        }
    }

    /**
     * Writes a literal line to the file logger. While dev mode is on it is
     * logged at INFO and sent directly to the owner; while off it is only
     * logged at FINE.
     */
    public void mirror(@Nonnull String line) {
        // While on, the line goes to the owner at once, outside drain and its per-second budget.
        if (enabled.get()) {
            // The FILE_MARK text in this line is what isRelevant uses to drop the copy that comes
            // back through the subscribed buffer.
            FILE_LOGGER.atInfo().log("[SV2DEV] %s", line);
            sendToOwner(line);
        } else {
            FILE_LOGGER.atFine().log("[SV2DEV] %s", line);
        }
    }

    // File sink for dev-mode events. Its lines carry the FILE_MARK marker,
    // which isRelevant filters out so they don't echo back into chat.
    private static final HytaleLogger FILE_LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Drains up to {@link #MAX_BATCH} buffered records into owner chat,
     * throttled by {@link #DRAIN_INTERVAL_MS} and the per-second budget.
     * If the buffer has grown past {@link #MAX_BUFFER} (storm), it is
     * discarded outright.
     */
    public void drain() {
        // Cheap exit before the lock, so drain can be called regardless of whether dev mode is on.
        if (!enabled.get()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<LogRecord> batch;
        synchronized (drainLock) {
            // Throttle: a call less than DRAIN_INTERVAL_MS after the last accepted drain, or with
            // nothing queued, returns without updating lastDrainMs. With the last drain at 1000
            // ms, a call at 1200 ms is skipped and a call at 1250 ms proceeds.
            if (now - lastDrainMs < DRAIN_INTERVAL_MS || buffer.isEmpty()) {
                return;
            }
            lastDrainMs = now;
            // Storm guard: with 450 records queued (over 400) the whole buffer is dropped and
            // nothing is sent this cycle; only records arriving afterwards are drained.
            if (buffer.size() > MAX_BUFFER) {
                buffer.clear();
                return;
            }
            // Move up to MAX_BATCH into a scratch list we then filter +
            // rate-limit out to chat. Removing a snapshot (rather than
            // iterate-and-remove on the live COWA buffer) keeps the offer
            // side wait-free.
            batch = new ArrayList<>(Math.min(buffer.size(), MAX_BATCH));
            // Iterates in arrival order, so the oldest records go first; 100 queued gives a batch
            // of 40 and leaves 60 for later cycles.
            for (LogRecord r : buffer) {
                batch.add(r);
                if (batch.size() >= MAX_BATCH) {
                    break;
                }
            }
            // Removes only the records taken into the batch; anything the backend added meanwhile
            // stays queued.
            buffer.removeAll(batch);
        }
        // Filtering and sending happen after the lock is released, so sending doesn't hold
        // drainLock.
        int dropped = 0;
        for (LogRecord r : batch) {
            if (!isRelevant(r)) {
                continue;
            }
            // Irrelevant records are skipped before the budget check and never use a slot. A batch
            // of 40 relevant records in a fresh window sends 24 and counts 16 as dropped.
            if (!allowSend(now)) {
                dropped++;
                continue;
            }
            sendToOwner(format(r));
        }
        if (dropped > 0) {
            // One summary line per cycle for the rate-limited records.
            sendToOwner(CHAT_PREFIX + "...dropped " + dropped + " lines (rate limit)");
        }
    }

    /**
     * Plugin shutdown hook. Disables dev mode and clears listeners. Safe to
     * call when never enabled.
     */
    public void shutdown() {
        // A null actor means no chat message; if dev mode is already off, setEnabled returns early
        // and listeners are cleared without being notified.
        setEnabled(false, null);
        listeners.clear();
    }

    /**
     * Per-second budget gate. Resets the second window when 1s has
     * elapsed, then allows up to {@link #MAX_PER_SECOND} across batches.
     */
    private boolean allowSend(long now) {
        synchronized (drainLock) {
            // Fixed windows, not a sliding one: a window opened at 5000 ms lasts until a call at
            // 6000 ms or later resets the count.
            if (now - secondWindowStartMs >= 1000L) {
                secondWindowStartMs = now;
                sentThisSecond = 0;
            }
            // Each allowed call uses one slot, so the 25th call in the same window returns false.
            if (sentThisSecond >= MAX_PER_SECOND) {
                return false;
            }
            sentThisSecond++;
            return true;
        }
    }

    /**
     * Keeps chat readable: only records from our logger names or carrying
     * our subsystem prefixes; INFO and above always, lower levels only when
     * the message matches a small keyword list.
     *
     * <p>The {@code [SV2DEV]} guard matters: {@link #mirror} writes its line
     * to {@code FILE_LOGGER}, which also reaches the subscribed buffer.
     * Without dropping our own dev lines, every mirrored line would be sent
     * to chat a second time.</p>
     */
    private static boolean isRelevant(@Nonnull LogRecord record) {
        String name = record.getLoggerName();
        String msg = record.getMessage();
        // Checked before the ownership test, so even our own subsystem's [SV2DEV] lines are
        // rejected.
        if (msg != null && msg.contains(FILE_MARK)) {
            return false; // loop guard -- never echo a dev-mode-emitted line
        }
        // Ownership is by logger name or by a subsystem tag in the message, so records from other
        // loggers carrying [StructureV2] or [DungeonBosses] also pass.
        boolean ours = (name != null && (name.contains("jalrator.structurev2")
                || name.contains("jalrator.dungeonbosses")))
                || (msg != null && (msg.contains("[StructureV2]") || msg.contains("[DungeonBosses]")));
        if (!ours) {
            return false;
        }
        Level level = record.getLevel();
        // A null level is treated like INFO or above and passes.
        if (level != null && level.intValue() < Level.INFO.intValue()) {
            // For sub-INFO records, only surface the lines that describe
            // a decision worth seeing -- match a small keyword allowlist
            // so debug noise doesn't drown the in-game channel.
            if (msg == null) {
                return false;
            }
            String lower = msg.toLowerCase(Locale.ROOT);
            // Case-insensitive substring match, so messages such as "Spawned boss" or "FAILED"
            // qualify.
            return lower.contains("fail") || lower.contains("error") || lower.contains("reject")
                    || lower.contains("spawn") || lower.contains("boss") || lower.contains("missing");
        }
        return true;
    }

    /**
     * Formats one record as a short prefixed line, truncated to
     * {@link #MAX_CHAT_LEN}. Includes level + the message + the
     * throwable's class+message if present (no stack trace).
     */
    @Nonnull
    private static String format(@Nonnull LogRecord record) {
        Level level = record.getLevel();
        String msg = record.getMessage();
        // Null or blank messages show as (empty), so the line still carries its level.
        if (msg == null || msg.isBlank()) {
            msg = "(empty)";
        }
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            // Only the exception's simple class name and message are added, with no stack trace; a
            // null message shows as the text null.
            msg = msg + " | " + thrown.getClass().getSimpleName() + ": " + thrown.getMessage();
        }
        String line = CHAT_PREFIX + (level == null ? "?" : level.getName()) + " " + msg;
        if (line.length() > MAX_CHAT_LEN) {
            // Truncation keeps the total at exactly MAX_CHAT_LEN: a 300-character line becomes its
            // first 237 characters plus three dots.
            line = line.substring(0, MAX_CHAT_LEN - 3) + "...";
        }
        return line;
    }

    /** Sends a line to the owner if they're currently online. */
    private static void sendToOwner(@Nonnull String line) {
        // Looked up on every send; with no universe or the owner offline the line is dropped and
        // not retried.
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        PlayerRef owner = universe.getPlayer(OWNER_UUID);
        if (owner != null) {
            owner.sendMessage(Message.raw(line));
        }
    }
}
