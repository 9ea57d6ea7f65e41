/*
 * Keeps the global settings document in memory as a raw JSON tree plus a typed structures model,
 * and writes both back to settings.json in the data directory. load reads the file, moves it aside
 * and tries the backup when it cannot be parsed, seeds defaults when nothing usable remains, runs
 * migrations, and saves at once when anything was created, migrated or recovered. Getters and
 * setters for the smaller sections go through section and putSection, which copy JSON in and out
 * under one lock. The structures section exists twice: the raw object in root keeps unknown keys,
 * and the model is written over a copy of it whenever a document is built for section, snapshot or
 * save. Mutators only set dirty; nothing reaches disk until save runs.
 */
package com.jalrator.structurev2.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.logger.HytaleLogger;
import com.jalrator.structurev2.persist.AtomicJsonFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;

/**
 * Settings: global, persistent config stored as {@code settings.json} in the data directory.
 *
 * <h3>Contract</h3>
 * <ul>
 *   <li>Plain JSON.</li>
 *   <li>Unknown keys are PRESERVED round-trip.</li>
 *   <li>Corrupt file → move aside (NEVER delete) and continue from a backup/defaults.</li>
 *   <li>Every save is an atomic write.</li>
 * </ul>
 *
 * <h3>Concurrency</h3>
 * All access is synchronized. Reads hand back immutable records / deep copies,
 * so a caller never observes a half-built section.
 */
public final class SettingsStore {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public static final String FILE_NAME = "settings.json";

    public static final String KEY_SCHEMA_VERSION = "schemaVersion";
    public static final String KEY_STRUCTURES = "structures";

    /**
     * Single monitor guarding root, structures and the flags; every read and write of them below
     * takes it.
     */
    private final Object lock = new Object();

    @Nonnull private final Path file;
    /** Full parsed document. {@link #setStructures} writes the typed model into
     *  the {@link #KEY_STRUCTURES} section on {@link #save}. */
    @Nonnull private JsonObject root;
    /**
     * Typed view of the structures section; it can run ahead of root until the next save, which is
     * why every outgoing document is built through structuresJsonLocked.
     */
    @Nonnull private StructureSettings structures;
    /** True when mutations are pending a {@link #save()}. */
    private boolean dirty;
    /** True if the on-disk file could not be moved aside at load. Saves are then
     *  refused so the unreadable file is never overwritten. */
    private boolean savesDisabled;
    /** True if the on-disk file was unreadable at load. */
    private boolean recoveredFromCorrupt;

    private SettingsStore(@Nonnull Path file, @Nonnull JsonObject root) {
        this.file = file;
        this.root = root;
        // Passes whatever JsonFields.objectOrNull returns for the structures key, which may be
        // null, straight to StructureSettings.fromJson.
        this.structures = StructureSettings.fromJson(JsonFields.objectOrNull(root, KEY_STRUCTURES));
    }

    // ---- load / save -------------------------------------------------------

    /**
     * Load (or initialize) the store under {@code dataDir}. Missing file seeds
     * defaults, corrupt file becomes a recovered store.
     */
    @Nonnull
    public static SettingsStore load(@Nonnull Path dataDir) {
        Path file = dataDir.resolve(FILE_NAME);
        JsonObject root = null;
        boolean recovered = false;
        boolean disableSaves = false;
        boolean fresh = false;

        try {
            JsonElement parsed = AtomicJsonFile.read(file);
            if (parsed == null) {
                fresh = true; // no file yet => defaults, persisted on save
            } else if (parsed.isJsonObject()) {
                root = parsed.getAsJsonObject();
            } else {
                // A valid JSON value that is not an object, for example an array, is thrown as a
                // parse error so it takes the same move-aside path as unparseable text.
                throw new JsonParseException("root is not a JSON object");
            }
        } catch (JsonParseException | IOException e) {
            // CORRUPT. Move it aside, NEVER delete, then fall back.
            recovered = true;
            // The backup is read only after the move succeeds; if it is missing or not an object,
            // root stays null and defaults are seeded below.
            try {
                Path moved = AtomicJsonFile.quarantine(file);
                LOGGER.atWarning().withCause(e).log(
                    "[StructureV2] settings.json is unreadable; moved to %s and starting from backup/defaults", moved);
                JsonElement bak = AtomicJsonFile.readBackup(file);
                if (bak != null && bak.isJsonObject()) {
                    root = bak.getAsJsonObject();
                    LOGGER.atWarning().log(
                        "[StructureV2] Restored settings from %s", AtomicJsonFile.backupOf(file));
                }
            } catch (IOException moveFailure) {
                // Could not move it aside -> DO NOT allow a save to overwrite it.
                disableSaves = true;
                // When the move fails root stays null, so defaults are used in memory, but
                // savesDisabled makes the forced save below return false instead of overwriting
                // the unreadable file.
                LOGGER.atWarning().withCause(moveFailure).log(
                    "[StructureV2] Cannot move unreadable %s aside; settings will NOT be saved this session",
                    file);
            }
        }

        // root is null in three cases: no file, a corrupt file without a usable backup, or a
        // failed move.
        boolean fromDefaults = root == null;
        if (fromDefaults) {
            // Seed the default structures section at the current schema version.
            root = new JsonObject();
            root.add(KEY_STRUCTURES, StructureSettings.createDefault().toJson());
            // The seeded tree already carries the current version, and migrated below is never
            // computed for it.
            root.addProperty(KEY_SCHEMA_VERSION, SettingsMigrations.CURRENT_VERSION);
        }

        SettingsStore store = new SettingsStore(file, root);
        store.recoveredFromCorrupt = recovered;
        store.savesDisabled = disableSaves;
        // The && short-circuits, so runMigrations runs only on a document read from disk or from
        // the backup.
        boolean migrated = !fromDefaults && store.runMigrations();
        // Example: a first start (fresh) or a restored backup (recovered) writes settings.json at
        // once; an up-to-date readable file leaves dirty false and skips the write.
        if (fresh || fromDefaults || migrated || recovered) {
            store.dirty = true;
            store.save(); // creates/updates settings.json immediately
        }
        return store;
    }

    /**
     * Run {@link SettingsMigrations} over the loaded document. Returns whether a
     * migration changed the tree, in which case the typed model is re-read from it.
     */
    private boolean runMigrations() {
        synchronized (lock) {
            SettingsMigrations.Result result = SettingsMigrations.migrate(root);
            if (!result.changed()) {
                return false;
            }
            // Both root and the model re-read from it are swapped together, so the two views never
            // disagree after a migration.
            root = result.root();
            structures = StructureSettings.fromJson(JsonFields.objectOrNull(root, KEY_STRUCTURES));
            return true;
        }
    }

    @Nonnull public Path file() { return file; }

    public boolean recoveredFromCorrupt() {
        synchronized (lock) { return recoveredFromCorrupt; }
    }

    // ---- typed accessors ---------------------------------------------------

    public int schemaVersion() {
        // Falls back to 0 when the key is absent; after any successful save root has the key,
        // because buildRootLocked adds it.
        synchronized (lock) { return JsonFields.integer(root, KEY_SCHEMA_VERSION, 0); }
    }

    @Nonnull public StructureSettings structures() {
        synchronized (lock) { return structures; }
    }

    public void setStructures(@Nonnull StructureSettings value) {
        Objects.requireNonNull(value, "value");
        // Marks dirty even when value equals the current model, unlike updateStructures.
        synchronized (lock) { this.structures = value; dirty = true; }
    }

    /**
     * Apply a change to the structures section. Returns the new value. Marks the
     * store dirty only when something actually changed.
     */
    @Nonnull
    public StructureSettings updateStructures(@Nonnull UnaryOperator<StructureSettings> update) {
        synchronized (lock) {
            // The operator runs inside the lock, so concurrent updates apply one after another to
            // the latest model; a null result throws NullPointerException before anything changes.
            StructureSettings next = Objects.requireNonNull(update.apply(structures), "update result");
            // Equality decides dirtiness, so an update that rebuilds an equal model does not call
            // for a save.
            if (!next.equals(structures)) {
                structures = next;
                dirty = true;
            }
            return next;
        }
    }

    // ---- preserved raw sections --------------------------------------------

    /** Read a section as a raw (deep-copied) JSON object. The live
     *  {@link #KEY_STRUCTURES} section is returned WITH the in-memory model
     *  merged over it, so unknown inner keys survive a round-trip. */
    @Nonnull
    public JsonObject section(@Nonnull String key) {
        synchronized (lock) {
            if (KEY_STRUCTURES.equals(key)) {
                // Built from the model, so callers see unsaved structure edits as well.
                return structuresJsonLocked();
            }
            JsonObject o = JsonFields.objectOrNull(root, key);
            // When objectOrNull yields null an empty object comes back, which the typed getters
            // below read as all defaults.
            return o == null ? new JsonObject() : o.deepCopy();
        }
    }

    // ---- typed sections ----------------------------------------------------

    /** Key of the update-check toggle section. */
    private static final String KEY_UPDATE_CHECK = "updateCheck";
    /** Key of the update-chat toggle section. */
    private static final String KEY_UPDATE_CHAT = "updateChat";
    /** Key of the land-claims section. */
    private static final String KEY_LAND_CLAIMS = "landClaims";
    /** Default land claim margin (blocks). */
    public static final int LAND_CLAIM_MARGIN_DEFAULT = 8;
    /** Upper bound for the landClaims margin. */
    public static final int LAND_CLAIM_MARGIN_MAX = 64;
    /** Key of the companion placement section. */
    private static final String KEY_COMPANIONS = "companions";
    /** Default companion gap (blocks). */
    public static final int COMPANION_GAP_DEFAULT = 24;
    /** Upper bound for the companions gap. */
    public static final int COMPANION_GAP_MAX = 128;

    /** Whether the update check is enabled. DEFAULT TRUE. */
    public boolean updateCheckEnabled() {
        JsonObject s = section(KEY_UPDATE_CHECK);
        // A missing or non-primitive enabled value counts as true; a primitive is read with Gson's
        // getAsBoolean, so it stays on only when that reads true.
        return !s.has("enabled") || !s.get("enabled").isJsonPrimitive()
            || s.get("enabled").getAsBoolean();
    }

    public void setUpdateCheckEnabled(boolean enabled) {
        JsonObject s = new JsonObject();
        s.addProperty("enabled", enabled);
        putSection(KEY_UPDATE_CHECK, s);
    }

    /** Whether update chat announcements are enabled. DEFAULT TRUE. */
    public boolean updateChatEnabled() {
        JsonObject s = section(KEY_UPDATE_CHAT);
        return !s.has("enabled") || !s.get("enabled").isJsonPrimitive()
            || s.get("enabled").getAsBoolean();
    }

    public void setUpdateChatEnabled(boolean enabled) {
        JsonObject s = new JsonObject();
        s.addProperty("enabled", enabled);
        putSection(KEY_UPDATE_CHAT, s);
    }

    /** Whether land claims are enabled. DEFAULT TRUE. */
    public boolean landClaimsEnabled() {
        JsonObject s = section(KEY_LAND_CLAIMS);
        return !s.has("enabled") || !s.get("enabled").isJsonPrimitive()
            || s.get("enabled").getAsBoolean();
    }

    /** Land claim margin (blocks), clamped to {@code 0..LAND_CLAIM_MARGIN_MAX}; the default when absent or invalid. */
    public int landClaimMargin() {
        JsonObject s = section(KEY_LAND_CLAIMS);
        // Each call copies the whole section through section(); the value is then bounded, so 100
        // reads as 64 and -5 as 0.
        if (!s.has("margin") || !s.get("margin").isJsonPrimitive()) return LAND_CLAIM_MARGIN_DEFAULT;
        try {
            return Math.clamp(s.get("margin").getAsInt(), 0, LAND_CLAIM_MARGIN_MAX);
        } catch (RuntimeException e) {
            // getAsInt throws on a primitive that is not a number, such as the string "abc", which
            // then reads as the default 8.
            return LAND_CLAIM_MARGIN_DEFAULT;
        }
    }

    /** Persist the land-claims toggle and margin (clamped to {@code 0..LAND_CLAIM_MARGIN_MAX}). */
    public void setLandClaims(boolean enabled, int margin) {
        // A fresh object, so putSection replaces landClaims with exactly these two keys.
        JsonObject s = new JsonObject();
        s.addProperty("enabled", enabled);
        // Clamped on write as well as on read, so the file holds a value already in range; 200 is
        // stored as 64.
        s.addProperty("margin", Math.clamp(margin, 0, LAND_CLAIM_MARGIN_MAX));
        putSection(KEY_LAND_CLAIMS, s);
    }

    /** Companion gap (blocks), clamped to {@code 0..COMPANION_GAP_MAX}; the default when absent or invalid. */
    public int companionGap() {
        JsonObject s = section(KEY_COMPANIONS);
        // Same parsing as landClaimMargin: 300 reads as 128, and a non-numeric string reads as 24.
        if (!s.has("gap") || !s.get("gap").isJsonPrimitive()) return COMPANION_GAP_DEFAULT;
        try {
            return Math.clamp(s.get("gap").getAsInt(), 0, COMPANION_GAP_MAX);
        } catch (RuntimeException e) {
            return COMPANION_GAP_DEFAULT;
        }
    }

    /** Persist the companion gap (clamped to {@code 0..COMPANION_GAP_MAX}). */
    public void setCompanionGap(int gap) {
        JsonObject s = new JsonObject();
        s.addProperty("gap", Math.clamp(gap, 0, COMPANION_GAP_MAX));
        putSection(KEY_COMPANIONS, s);
    }

    /** Replace a whole section with a deep copy of {@code value}. */
    public void putSection(@Nonnull String key, @Nonnull JsonObject value) {
        // Checked before taking the lock and only for the version key; any other key, including
        // new ones, is accepted.
        if (KEY_SCHEMA_VERSION.equals(key)) {
            throw new IllegalArgumentException("schemaVersion is managed by SettingsStore");
        }
        synchronized (lock) {
            // Stored as a copy, so later edits the caller makes to value do not reach the
            // document.
            JsonObject copy = value.deepCopy();
            root.add(key, copy);
            if (KEY_STRUCTURES.equals(key)) {
                // Writing the structures key also replaces the typed model from the stored copy,
                // keeping both views in step.
                this.structures = StructureSettings.fromJson(copy);
            }
            dirty = true;
        }
    }

    // ---- persistence -------------------------------------------------------

    /**
     * A deep copy of the full document WITHOUT writing it: the preserved
     * {@link #root} with the live structures section merged in.
     */
    @Nonnull
    public JsonObject snapshot() {
        synchronized (lock) {
            // Built from deep copies, so the returned tree can be edited without touching the
            // store.
            return buildRootLocked();
        }
    }

    /** @return whether there are unsaved edits. */
    public boolean isDirty() { synchronized (lock) { return dirty; } }

    /**
     * Persist to {@code settings.json}. Never throws.
     *
     * @return {@code true} if the file is now up to date, {@code false} if saving
     *         is disabled or the write failed.
     */
    public boolean save() {
        synchronized (lock) {
            // The flag is set only by load and never cleared, so every save in this session
            // returns false.
            if (savesDisabled) {
                LOGGER.atWarning().log(
                    "[StructureV2] Not saving %s (it could not be moved aside at load)", file);
                return false;
            }
            // Built before writing; on failure root and dirty stay as they were, so a later save
            // retries the same content.
            JsonObject out = buildRootLocked();
            try {
                AtomicJsonFile.write(file, AtomicJsonFile.toPrettyJson(out));
                // Adopting the written tree gives root the model's structures section and the
                // schemaVersion, so later reads of root match the file.
                this.root = out;
                this.dirty = false;
                return true;
            } catch (IOException e) {
                LOGGER.atWarning().withCause(e).log(
                    "[StructureV2] Failed writing settings %s", file);
                return false;
            }
        }
    }

    /** Assemble the on-disk document from a copy of {@link #root} plus the
     *  current typed structures model; adds the current {@code schemaVersion}
     *  when the document has none. */
    @Nonnull
    private JsonObject buildRootLocked() {
        // Copying root keeps every other top-level section as loaded or put.
        JsonObject out = root.deepCopy();
        out.add(KEY_STRUCTURES, structuresJsonLocked());
        // An existing version is kept as it is; only a missing key gets CURRENT_VERSION.
        if (!out.has(KEY_SCHEMA_VERSION)) {
            out.addProperty(KEY_SCHEMA_VERSION, SettingsMigrations.CURRENT_VERSION);
        }
        return out;
    }

    /** The structures section: the typed model merged over the preserved raw
     *  object so any unknown inner keys survive. Runs already under {@link #lock}. */
    @Nonnull
    private JsonObject structuresJsonLocked() {
        JsonObject raw = JsonFields.objectOrNull(root, KEY_STRUCTURES);
        // Starts from a copy of the raw section, so root itself is never changed here, even by
        // writeInto.
        JsonObject out = raw == null ? new JsonObject() : raw.deepCopy();
        structures.writeInto(out);
        return out;
    }
}
