/*
 * Bundles an id, a label key and an Opener callback, which receives the player's entity ref, the
 * entity store and the PlayerRef when invoked.
 */
package com.jalrator.structurev2.api;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import javax.annotation.Nonnull;

// A button on the admin hub page.
public record AdminLink(@Nonnull String id, @Nonnull String labelKey, @Nonnull Opener opener) {

    /**
     * A null component fails at once with a NullPointerException whose message is the field name.
     */
    public AdminLink {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(labelKey, "labelKey");
        Objects.requireNonNull(opener, "opener");
    }

    @FunctionalInterface
    public interface Opener {

        boolean open(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                @Nonnull PlayerRef playerRef);
    }
}
