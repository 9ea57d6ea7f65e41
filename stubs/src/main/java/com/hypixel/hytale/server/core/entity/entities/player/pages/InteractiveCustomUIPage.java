/*
 * Stand-in for the Hytale server's InteractiveCustomUIPage: a custom page whose bound element
 * events come back to the server. The event's key/value map is decoded by the page's codec into a
 * data object and handed to handleDataEvent (the host calls handleEvent on the world thread).
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;

/** A custom page that receives its bound events as decoded data objects. */
public abstract class InteractiveCustomUIPage<D> extends CustomUIPage {

    @Nonnull
    private final BuilderCodec<D> eventDataCodec;

    protected InteractiveCustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime,
                                      @Nonnull BuilderCodec<D> eventDataCodec) {
        super(playerRef, lifetime);
        this.eventDataCodec = eventDataCodec;
    }

    /** Called on the world thread with each bound event's decoded data. */
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull D data) {
    }

    /**
     * Host side: decodes an event's key/value map with the page's codec and hands it to
     * {@link #handleDataEvent}. Call on the world thread.
     *
     * @throws IllegalArgumentException when a value does not decode
     */
    public void handleEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                            @Nonnull Map<String, String> values) {
        handleDataEvent(ref, store, eventDataCodec.decode(values));
    }
}
