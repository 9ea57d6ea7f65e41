/*
 * Sends paste lifecycle messages to players within 96 blocks of a paste's anchor, but only while
 * the feature is switched on. The four public events each format a line and hand it to send. send
 * checks the enabled flag, applies a per-paste throttle and then walks the world's players. The
 * throttle map is keyed by world, claim and anchor X/Z and persists across calls. Start, complete
 * and fail messages are forced through and still refresh the timestamp. Slice messages are dropped
 * if the same paste sent anything in the last two seconds.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.persist.PendingPasteRecord;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Optional ambient chat for paste lifecycle (start, per slice, complete, fail).
 */
public final class PasteProgressChat {

    /**
     * Compared against a squared distance, so no square root is taken: a player exactly 96 blocks
     * away (96 × 96 = 9216) still receives the message.
     */
    private static final double NOTIFY_RADIUS_SQ = 96.0 * 96.0;
    /**
     * Minimum gap between non-forced messages for the same throttle key.
     */
    private static final long THROTTLE_MS = 2_000L;

    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Last send time in epoch milliseconds per throttleKey, in a concurrent map so different
     * threads can read and write it without extra locking.
     */
    private final Map<String, Long> lastMessageMs = new ConcurrentHashMap<>();

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean value) {
        enabled.set(value);
        // Disabling drops all timestamps, so re-enabling starts with no throttle history.
        if (!value) {
            lastMessageMs.clear();
        }
    }

    public void start(@Nonnull World world, @Nonnull PendingPaste paste) {
        PendingPasteRecord base = paste.base();
        String line = String.format(Locale.ROOT,
                "[SV2 Paste] START %s @ %d,%d,%d (pending chunks...)",
                shortName(base.claimName()), base.anchorX(), base.anchorY(), base.anchorZ());
        send(world, paste, line, true);
    }

    public void slice(@Nonnull World world, @Nonnull PendingPaste paste, int chunkX, int chunkZ) {
        int done = paste.completedCount();
        int total = paste.expectedChunkCount();
        // An unknown expected count (zero or negative) is shown as done/done to avoid a "/0"
        // total; for example, 3 done with total 0 prints 3/3.
        if (total <= 0) {
            total = done;
        }
        String line = String.format(Locale.ROOT,
                "[SV2 Paste] %s slice chunk %d,%d, %d/%d done",
                shortName(paste.claimName()), chunkX, chunkZ, done, total);
        // Per-slice lines are not forced, so they are the only messages the throttle can suppress.
        send(world, paste, line, false);
    }

    public void complete(@Nonnull World world, @Nonnull PendingPaste paste) {
        PendingPasteRecord base = paste.base();
        String line = String.format(Locale.ROOT,
                "[SV2 Paste] COMPLETE %s @ %d,%d,%d (%d chunks)",
                shortName(base.claimName()), base.anchorX(), base.anchorY(), base.anchorZ(),
                paste.completedCount());
        send(world, paste, line, true);
        // The finished paste no longer needs a throttle entry.
        lastMessageMs.remove(throttleKey(paste));
    }

    public void fail(@Nonnull World world, @Nonnull PendingPaste paste, @Nullable String reason) {
        String line = String.format(Locale.ROOT,
                "[SV2 Paste] FAIL %s, %s",
                shortName(paste.claimName()), reason != null ? reason : "unknown");
        send(world, paste, line, true);
    }

    private void send(@Nonnull World world, @Nonnull PendingPaste paste, @Nonnull String line, boolean force) {
        if (!enabled.get()) {
            return;
        }
        String key = throttleKey(paste);
        long now = System.currentTimeMillis();
        // Forced messages skip this check but still record their time below, so a slice arriving
        // within two seconds of a start message is suppressed.
        if (!force) {
            Long last = lastMessageMs.get(key);
            if (last != null && now - last < THROTTLE_MS) {
                return;
            }
        }
        lastMessageMs.put(key, now);

        PendingPasteRecord base = paste.base();
        // Adding 0.5 centres the point on the anchor block in X and Z; Y stays at the block's
        // lower face.
        Vector3d anchor = new Vector3d(base.anchorX() + 0.5, base.anchorY(), base.anchorZ() + 0.5);
        Message msg = Message.raw(line);
        Store<EntityStore> store = world.getEntityStore().getStore();

        for (PlayerRef playerRef : world.getPlayerRefs()) {
            Ref<EntityStore> ref = playerRef.getReference();
            // Players without a valid entity reference or a transform are skipped rather than
            // failing the whole broadcast.
            if (ref == null || !ref.isValid()) {
                continue;
            }
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                continue;
            }
            if (transform.getPosition().distanceSquared(anchor) <= NOTIFY_RADIUS_SQ) {
                playerRef.sendMessage(msg);
            }
        }
    }

    @Nonnull
    private static String throttleKey(@Nonnull PendingPaste paste) {
        PendingPasteRecord base = paste.base();
        // anchorY is not part of the key, so two pastes of the same claim at the same X/Z but
        // different heights share one throttle entry.
        return base.worldName() + "|" + base.claimName() + "|" + base.anchorX() + "|" + base.anchorZ();
    }

    @Nonnull
    private static String shortName(@Nullable String claim) {
        if (claim == null || claim.isBlank()) {
            return "?";
        }
        // Names longer than 40 characters are cut to 37 plus "...", keeping the result at 40; a
        // 50-character name becomes its first 37 characters followed by "...".
        return claim.length() > 40 ? claim.substring(0, 37) + "..." : claim;
    }
}
