/*
 * Maps world names to PasteWorldState, creating a state on first get. remove disposes one world's
 * state and clear disposes all of them.
 */
package com.jalrator.structurev2.paste;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry of {@link PasteWorldState} by world name, created on demand.
 */
public final class PasteWorlds {

    private final Map<String, PasteWorldState> states = new ConcurrentHashMap<>();

    @Nonnull
    public PasteWorldState get(@Nonnull String worldName) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one state per name, even under
        // concurrent calls.
        return states.computeIfAbsent(worldName, PasteWorldState::new);
    }

    @Nullable
    public PasteWorldState peek(@Nonnull String worldName) {
        return states.get(worldName);
    }

    public void remove(@Nonnull String worldName) {
        PasteWorldState state = states.remove(worldName);
        if (state != null) {
            state.dispose();
        }
    }

    @Nonnull
    public Collection<PasteWorldState> all() {
        // Returns an immutable snapshot, so callers can iterate it while the map changes.
        return List.copyOf(states.values());
    }

    public void clear() {
        for (PasteWorldState state : all()) {
            state.dispose();
        }
        // Every state is disposed before the map is emptied.
        states.clear();
    }
}
