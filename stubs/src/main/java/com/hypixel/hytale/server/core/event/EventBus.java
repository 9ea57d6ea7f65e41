/*
 * Host-side part of the stand-in (not a Hytale class the plugin sees): the event bus. Plugins'
 * EventRegistry registrations land here; the host fires events with dispatch(event), which calls
 * every listener registered for the event's class or a supertype, on the calling thread, in
 * registration order. A failing listener is logged and does not stop the others.
 */
package com.hypixel.hytale.server.core.event;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/** Event listeners of the running host. */
public final class EventBus {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final List<Listener<?>> LISTENERS = new CopyOnWriteArrayList<>();

    /** One registration; {@link #unregister()} removes it. */
    public static final class Listener<E> {
        private final Class<E> type;
        private final Consumer<? super E> consumer;

        private Listener(Class<E> type, Consumer<? super E> consumer) {
            this.type = type;
            this.consumer = consumer;
        }

        /** Removes this listener from the bus. */
        public void unregister() {
            LISTENERS.remove(this);
        }

        private void offer(Object event) {
            if (type.isInstance(event)) {
                consumer.accept(type.cast(event));
            }
        }
    }

    private EventBus() {
    }

    /** Adds a listener for events of {@code type} (and its subclasses). */
    @Nonnull
    public static <E> Listener<E> register(@Nonnull Class<E> type, @Nonnull Consumer<? super E> consumer) {
        Listener<E> l = new Listener<>(type, consumer);
        LISTENERS.add(l);
        return l;
    }

    /** Calls every listener of {@code event}'s class on this thread; returns the event. */
    @Nonnull
    public static <E> E dispatch(@Nonnull E event) {
        for (Listener<?> l : LISTENERS) {
            try {
                l.offer(event);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.atSevere().withCause(e).log("Listener of %s failed", event.getClass().getSimpleName());
            }
        }
        return event;
    }
}
