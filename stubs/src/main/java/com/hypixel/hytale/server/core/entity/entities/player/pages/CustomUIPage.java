/*
 * Stand-in for the Hytale server's CustomUIPage: a server-driven page shown to one player. The
 * page builds its commands and event bindings once when opened (PageManager.openCustomPage) and
 * later sends updates; the stand-in client (ClientUI) applies them and checks every selector
 * against the loaded .ui documents. close() takes the page off screen and ends in onDismiss.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.ClientUI;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A custom page shown to one player. */
public abstract class CustomUIPage {

    /** The player the page is shown to. */
    @Nonnull
    protected final PlayerRef playerRef;
    @Nonnull
    protected final CustomPageLifetime lifetime;

    /** The manager showing this page, set when opened. */
    @Nullable
    PageManager manager;
    /** The client's view of this page, set when opened. */
    @Nullable
    ClientUI ui;

    protected CustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
    }

    /** Appends the page's documents, sets its values and binds its events; called when opened. */
    public abstract void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commands,
                               @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store);

    /**
     * Sends more commands (and bindings, added to the earlier ones) to the open page; with
     * {@code clear} the client first drops everything. Ignored once the page is no longer shown.
     */
    protected void sendUpdate(@Nullable UICommandBuilder commands, @Nullable UIEventBuilder events, boolean clear) {
        PageManager m = manager;
        ClientUI view = ui;
        if (m == null || view == null || m.getCustomPage() != this) {
            return;
        }
        if (clear) {
            view.reset();
        }
        if (commands != null) {
            view.apply(commands.getCommands());
        }
        if (events != null) {
            view.bind(events.getBindings());
        }
    }

    /** Takes the page off screen, then calls {@link #onDismiss}. */
    protected void close() {
        PageManager m = manager;
        if (m != null) {
            m.dropPage(this);
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            onDismiss(ref, ref.getStore());
        }
    }

    /** Called when the page is closed. */
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }

    /** Host side: the client's view of this page (null before it is opened). */
    @Nullable
    public ClientUI getClientUI() {
        return ui;
    }
}
