/*
 * Holds at most one pending yes/no question, and ask overwrites any earlier one. LivePage turns
 * the ConfirmYes and ConfirmNo events into accept and cancel. While a callback is stored, the page
 * paints the overlay and its timer skips periodic refreshes.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The in-page yes/no overlay, one instance per page.
 *
 * <p>An action routes its destructive work through {@link #ask}: the dialog stores
 * the question and the accept callback, and the page paints the overlay while it
 * is open.
 */
public final class ConfirmDialog {

    @Nullable
    private Message title;
    @Nullable
    private Message message;
    @Nullable
    private Message acceptLabel;
    @Nullable
    private Runnable onAccept;

    public void ask(@Nonnull Message title, @Nonnull Message message,
                    @Nonnull Message acceptLabel, @Nonnull Runnable onAccept) {
        this.title = title;
        this.message = message;
        this.acceptLabel = acceptLabel;
        this.onAccept = onAccept;
    }

    public boolean isOpen() {
        // Being open depends on the callback alone, which works because ask always sets all four
        // fields together.
        return onAccept != null;
    }

    public void cancel() {
        this.title = null;
        this.message = null;
        this.acceptLabel = null;
        this.onAccept = null;
    }

    /** Close the dialog and return the stored accept callback to run. */
    @Nullable
    public Runnable accept() {
        // The callback is read before cancel nulls it. The dialog is therefore already closed when
        // the caller runs the callback, so the callback can call ask again.
        Runnable action = this.onAccept;
        cancel();
        return action;
    }

    /** Paint the overlay state on every refresh. */
    void paint(@Nonnull Paint p, @Nonnull String prefix) {
        // The three texts are written only while the dialog is open; a closed overlay is only
        // hidden.
        p.visible("#" + prefix + "ConfirmPage", isOpen());
        if (isOpen()) {
            p.text("#" + prefix + "ConfirmTitle", title);
            p.text("#" + prefix + "ConfirmMessage", message);
            p.text("#" + prefix + "ConfirmYes", acceptLabel);
        }
    }
}
