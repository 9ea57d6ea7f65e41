/*
 * Two fixed instances share one code path. install records the running version, registers a join
 * hook that reads the self instance's last result, and can schedule one startup run of both
 * checks. Later requests go through start, which schedules run on the task registry. run owns the
 * running flag, publishes CHECKING and then the fetched result into the volatile last field, and
 * only the self instance sends the single-player chat line. parse and compare are pure static
 * helpers, so the network fetch is the only blocking step.
 */
package com.jalrator.structurev2.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Constants;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.jalrator.structurev2.StructureV2Plugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Update checks for StructureV2 and the Dungeon Bosses add-on. Each {@link UpdateCheck} asks
 * {@code api.cfwidget.com/<projectId>} for the latest file name, compares the version embedded in it
 * with the installed one and logs the result. Ops are told on join when StructureV2 is outdated, and
 * in single-player the local players get the chat line once per detected release.
 *
 * <p><b>Failure is a real state, not "up to date."</b> Any network, timeout, parse or unrecognized-
 * version problem leaves the result {@code FAILED} rather than claiming everything is fine, and is
 * logged at fine level only.
 */
public final class UpdateCheck {

    /** CurseForge project id of StructureV2. */
    public static final long PROJECT_ID = 1445396L;
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    /** Minimum gap between checks started through {@link #start()}. */
    private static final long MIN_GAP_MS = 60_000L;

    /**
     * Applied to connect and read separately, so a slow server can hold the check thread for
     * roughly twice this before it fails.
     */
    private static final int TIMEOUT_MS = 8_000;

    /**
     * PENDING lasts until the first run, CHECKING covers a fetch in flight, and FAILED always
     * carries a null latest.
     */
    public enum State { PENDING, CHECKING, UP_TO_DATE, OUTDATED, FAILED }

    /**
     * latest is the remote version rebuilt as major.minor.patch, or null when none is known.
     */
    public record Result(@Nonnull State state, @Nullable String latest) {}

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** The StructureV2 plugin's own check. */
    private static final UpdateCheck SELF = new UpdateCheck("StructureV2", PROJECT_ID,
            "https://www.curseforge.com/hytale/mods/more-structure/files", null);

    /** Dungeon Bosses check; only runs when that plugin is installed. */
    public static final UpdateCheck BOSSES = new UpdateCheck("DungeonBosses", 1_746_457L,
            "https://www.curseforge.com/hytale/mods/dungeons-and-more-structure-boss/files",
            new PluginIdentifier("modauthor", "DungeonBosses"));

    private final String name;
    private final String apiUrl;
    private final String filesUrl;
    @Nullable private final PluginIdentifier other; // null for SELF

    /**
     * Set only by run through compareAndSet and cleared in its finally block, so at most one fetch
     * per instance is ever in flight.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile Result last = new Result(State.PENDING, null);
    /**
     * Written when run begins, not when start schedules it, so the one-minute gap counts from the
     * last actual fetch.
     */
    private volatile long lastStartMs;
    /**
     * "0.0.0" doubles as "not yet known". present fills it from the other plugin's manifest only
     * while it still holds this value, and if it is never replaced, every remote release above
     * 0.0.0 reports OUTDATED.
     */
    private volatile String version = "0.0.0";
    /** Last version the single-player chat line was printed for - one warning per detected release. */
    @Nullable private volatile String soloTold;

    private UpdateCheck(@Nonnull String name, long projectId, @Nonnull String filesUrl,
                        @Nullable PluginIdentifier other) {
        this.name = name;
        this.apiUrl = System.getProperty("structurev2.updateApi", "https://api.cfwidget.com/") + projectId;
        this.filesUrl = filesUrl;
        this.other = other;
    }

    /** "Show chat notice" toggle; gates the update chat line. */
    private static volatile BooleanSupplier chatOn = () -> true;

    /** Sets the chat-line toggle, then installs as {@link #install(JavaPlugin, boolean)}. */
    public static void install(@Nonnull JavaPlugin plugin, boolean atStart, @Nonnull BooleanSupplier chat) {
        chatOn = chat;
        install(plugin, atStart);
    }

    /** Registers the join hook that tells ops (or everyone in single-player) about an outdated
     * StructureV2 and, when {@code atStart}, schedules a first check of both plugins 20s after boot. */
    public static void install(@Nonnull JavaPlugin plugin, boolean atStart) {
        try {
            // Any failure reading the manifest is swallowed and leaves the version at "0.0.0".
            SELF.version = plugin.getManifest().getVersion().toString();
        } catch (Throwable ignored) {}
        plugin.getEventRegistry().registerGlobal(PlayerConnectEvent.class, e -> {
            Result r = SELF.last;
            PlayerRef ref = e.getPlayerRef();
            // Only the self check is consulted here, and only OUTDATED sends a message. A FAILED,
            // pending or running check says nothing to joining players.
            if (r.state() == State.OUTDATED && ref != null
                    && chatOn.getAsBoolean() && (Constants.SINGLEPLAYER || isOp(ref))) {
                ref.sendMessage(SELF.chatLine(r));
            }
        });
        if (atStart) {
            StructureV2Plugin.get().getTaskRegistry().schedule(() -> {
                SELF.run();
                // The add-on is checked only when present, which also loads its installed version
                // before run builds the request.
                if (BOSSES.present()) BOSSES.run();
            }, 20L, TimeUnit.SECONDS);
        }
    }

    /** On-demand re-check of StructureV2; no-op if one is running or it was recently checked. */
    public static boolean checkNow() {
        return SELF.start();
    }

    /** Last known result of the StructureV2 check. */
    @Nonnull
    public static Result last() {
        return SELF.last;
    }

    /** Installed StructureV2 version. */
    @Nonnull
    public static String installed() {
        return SELF.version;
    }

    /** Start a check, deduped: no-op if the plugin is missing, one is running or the last was under
     * {@link #MIN_GAP_MS} ago. */
    public boolean start() {
        // A true return means a run was scheduled. run's own compareAndSet still skips it if
        // another fetch is already in flight.
        if (!present() || running.get()
                || System.currentTimeMillis() - lastStartMs < MIN_GAP_MS) {
            return false;
        }
        // run off the caller's thread - the fetch blocks
        StructureV2Plugin.get().getTaskRegistry().schedule(this::run, 0, TimeUnit.MILLISECONDS);
        return true;
    }

    /** Last known result (check may still be in flight). */
    @Nonnull
    public Result result() {
        return last;
    }

    /** Installed version of the watched plugin. */
    @Nonnull
    public String version() {
        return version;
    }

    /** Is the watched plugin installed? (SELF: always true.) */
    public boolean present() {
        if (other == null) return true;
        try {
            PluginBase p = PluginManager.get().getPlugin(other);
            if (p == null) return false;
            // Fills the installed version lazily on the first successful lookup. Any lookup error,
            // not just a missing plugin, counts as absent.
            if ("0.0.0".equals(version)) version = p.getManifest().getVersion().toString();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Runs one blocking check; skipped while another is running. */
    private void run() {
        if (!running.compareAndSet(false, true)) return;
        lastStartMs = System.currentTimeMillis();
        // The previous latest is kept while checking, so callers still see the last known release
        // during the fetch.
        last = new Result(State.CHECKING, last.latest());
        try {
            last = fetch();
            if (last.state() == State.OUTDATED) {
                LOGGER.atInfo().log("[StructureV2] %s %s is on CurseForge (installed %s): %s",
                        name, last.latest(), version, filesUrl);
                // Only the instance with no plugin identifier announces in chat; the add-on result
                // is only logged.
                if (other == null) tellSolo(last);
            } else if (last.state() == State.UP_TO_DATE) {
                LOGGER.atInfo().log("[StructureV2] %s up to date (%s)", name, version);
            }
        } catch (Throwable t) {
            // Catching Throwable covers timeouts, I/O, JSON and cast errors alike. Each becomes
            // FAILED with no latest, and the finally block always releases the running flag.
            last = new Result(State.FAILED, null);
            LOGGER.atFine().log("[StructureV2] %s update check failed: %s", name, t.getMessage());
        } finally {
            running.set(false);
        }
    }

    /**
     * Queries the API and returns the result, or FAILED - never a false "up to date" - when the
     * response can't be trusted (non-2xx, unreadable body, or no parseable version on either side).
     */
    @Nonnull
    private Result fetch() throws Exception {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) URI.create(apiUrl).toURL().openConnection();
            http.setRequestMethod("GET");
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            http.setRequestProperty("Accept", "application/json");
            // The user agent carries the check's name and the installed version, such as
            // StructureV2-UpdateCheck/1.4.9.
            http.setRequestProperty("User-Agent", name + "-UpdateCheck/" + version);
            int code = http.getResponseCode();
            if (code < 200 || code >= 300) return new Result(State.FAILED, null);
            String body;
            try (InputStream in = http.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A body that is not a JSON object throws here and ends as FAILED through run's catch.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (!root.has("download") || !root.get("download").isJsonObject()) {
                return new Result(State.FAILED, null);
            }
            JsonObject file = root.getAsJsonObject("download");
            // The version comes from the download entry's file name, so that name must embed a
            // major.minor.patch triple. A missing name gives null and then FAILED.
            int[] remote = parse(file.has("name") ? file.get("name").getAsString() : null);
            int[] local = parse(version);
            if (remote == null || local == null) return new Result(State.FAILED, null);
            String latest = remote[0] + "." + remote[1] + "." + remote[2];
            // Only a strictly newer remote is OUTDATED. Remote 1.4.10 against local 1.4.9 differs
            // first at the patch position (10 against 9) and reports OUTDATED, while an equal or
            // older remote counts as up to date.
            return new Result(compare(remote, local) > 0 ? State.OUTDATED : State.UP_TO_DATE, latest);
        } finally {
            // Disconnect runs on every exit, including the early FAILED returns.
            if (http != null) http.disconnect();
        }
    }

    /** First {@code major.minor.patch} in the string, or null. */
    @Nullable
    static int[] parse(@Nullable String text) {
        if (text == null) return null;
        Matcher m = VERSION.matcher(text);
        if (!m.find()) return null;
        try {
            // A digit run too long for an int throws NumberFormatException. It is mapped to null,
            // so the caller reports FAILED.
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Numeric compare, major first. Negative = a behind b. */
    static int compare(@Nonnull int[] a, @Nonnull int[] b) {
        for (int i = 0; i < 3; i++) {
            // The first differing position decides, so 2.0.0 is ahead of 1.9.9 even though every
            // later part is smaller.
            if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        }
        return 0;
    }

    /** One chat line per newly detected release, single-player only. */
    private void tellSolo(@Nonnull Result r) {
        // Deduplicated by the latest version string: later runs that find the same release stay
        // silent, and a newer release prints again.
        if (!Constants.SINGLEPLAYER || !chatOn.getAsBoolean()
                || r.latest() == null || r.latest().equals(soloTold)) return;
        // Recorded before sending, so a failure while messaging does not cause a retry for the
        // same release.
        soloTold = r.latest();
        try {
            for (PlayerRef player : Universe.get().getPlayers()) {
                player.sendMessage(chatLine(r));
            }
        } catch (Throwable t) {
            LOGGER.atFine().log("[StructureV2] update chat line failed: %s", t.getMessage());
        }
    }

    /** Styled "update available" line: colored, with a clickable link to the CurseForge page. */
    @Nonnull
    private Message chatLine(@Nonnull Result r) {
        // A translation key filled with the latest and installed versions, colored and linked to
        // the files page held in filesUrl.
        return Message.translation("structurev2.structurev2.update.chat")
                .param("latest", String.valueOf(r.latest()))
                .param("version", version)
                .color("#5a8fc8")
                .link(filesUrl);
    }

    private static boolean isOp(@Nonnull PlayerRef player) {
        try {
            // Operator status means membership in a permissions group named "OP". Any error from
            // the permissions module is treated as not an op.
            return PermissionsModule.get().getGroupsForUser(player.getUuid()).contains("OP");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
