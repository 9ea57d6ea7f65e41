/*
 * Host-side part of the stand-in (the plugin reaches it as PluginBase.getEventRegistry()): adds a
 * plugin's listeners to the host's EventBus and removes them at the plugin's shutdown.
 */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/** A plugin's event listeners. */
public final class EventRegistry {

    private final List<EventBus.Listener<?>> listeners = new CopyOnWriteArrayList<>();

    /** Listens to events of {@code type}. */
    public <E> void register(@Nonnull Class<E> type, @Nonnull Consumer<? super E> listener) {
        listeners.add(EventBus.register(type, listener));
    }

    /** Listens to events of {@code type} whatever their key (here the same as {@link #register}). */
    public <E> void registerGlobal(@Nonnull Class<E> type, @Nonnull Consumer<? super E> listener) {
        listeners.add(EventBus.register(type, listener));
    }

    /** Host side: removes every listener of this registry. */
    public void shutdown() {
        for (EventBus.Listener<?> l : listeners) {
            l.unregister();
        }
        listeners.clear();
    }
}
