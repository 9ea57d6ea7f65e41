/*
 * Stand-in for the Hytale server's EventData: the key/value pairs a client sends when a bound
 * element event fires. A plain key carries its value as given; a key starting with '@' names an
 * element property ("#Selector.Value") whose current value the client sends under that key.
 */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** The data an event binding sends. */
public class EventData {
    private final Map<String, String> events = new LinkedHashMap<>();

    public EventData() {
    }

    /** Data with one pair. */
    @Nonnull
    public static EventData of(@Nonnull String key, @Nonnull String value) {
        return new EventData().append(key, value);
    }

    /** Adds a pair (an {@code @} key takes an element property selector as value). */
    @Nonnull
    public EventData append(@Nonnull String key, @Nonnull String value) {
        events.put(key, value);
        return this;
    }

    /** The pairs in insertion order (read-only view). */
    @Nonnull
    public Map<String, String> events() {
        return Collections.unmodifiableMap(events);
    }

    @Override
    public String toString() {
        return events.toString();
    }
}
