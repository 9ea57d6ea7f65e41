/*
 * Defines what a tab plugs into LivePage. The page calls bind once at build and paint on every
 * repaint. Each Action the chrome does not claim goes to handle, first on the active tab and then
 * on every tab in order, stopping at the first true. onEnter and onLeave bracket the time a tab is
 * active, which includes the first build and the page's dismissal. The id is compared with the tab
 * strip's SelectedTab and forms the tab's Panel selector.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contract for one tab panel of the admin LivePage.
 *
 * <p>A tab paints its own widgets, registers its own events, and handles its own
 * {@code Action}s. Returning {@code false} from {@link #handle} lets the next tab
 * have a go.
 */
public interface AdminTab<D extends PageEvent> {

    /** Stable tab id, also the suffix of the tab's {@code Panel} selector. */
    @Nonnull
    String id();

    /** Status shown when no other status is set. Null leaves the line empty. */
    @Nullable
    default Message idleStatus() {
        // A status hint set through LivePage.setStatus replaces this value until the next tab
        // switch.
        return null;
    }

    /** Register this tab's out-event bindings. */
    default void bind(@Nonnull UIEventBuilder events) {
    }

    /** Paint this tab's widgets. Runs on every refresh. */
    void paint(@Nonnull Paint p, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store);

    /** Handle an Action payload. Return true when this tab recognised it. */
    boolean handle(@Nonnull String action, @Nonnull D data, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store);

    /** Hook run when the tab becomes active. */
    default void onEnter(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }

    /** Hook run when the tab stops being active. */
    default void onLeave(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }
}
