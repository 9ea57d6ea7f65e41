/*
 * Stand-in for the Hytale server's UIEventBuilder: collects the element event bindings a page
 * sends with a build or an update. Each binding says which event of which element sends which
 * EventData.
 */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/** Collects event bindings. */
public class UIEventBuilder {

    /** One binding: event type, element selector, the data sent, and whether the UI stays unlocked. */
    public record Binding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                          @Nonnull EventData data, boolean locksInterface) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    /** Binds {@code type} events of the element at {@code selector} to send {@code data}. */
    @Nonnull
    public UIEventBuilder addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                          @Nonnull EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data, locksInterface));
        return this;
    }

    /** The bindings in the order they were added (host side). */
    @Nonnull
    public List<Binding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }
}
