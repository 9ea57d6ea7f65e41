/*
 * Stand-in for the Hytale server's LocalizableString: a UI text that is either literal or a
 * translation key the client resolves.
 */
package com.hypixel.hytale.server.core.ui;

import java.util.Objects;

import javax.annotation.Nonnull;

/** A literal text or a translation key. */
public final class LocalizableString {
    @Nonnull
    private final String text;
    private final boolean messageId;

    private LocalizableString(@Nonnull String text, boolean messageId) {
        this.text = text;
        this.messageId = messageId;
    }

    /** A literal text. */
    @Nonnull
    public static LocalizableString fromString(@Nonnull String text) {
        return new LocalizableString(text, false);
    }

    /** A translation key. */
    @Nonnull
    public static LocalizableString fromMessageId(@Nonnull String key) {
        return new LocalizableString(key, true);
    }

    /** The literal text or the key. */
    @Nonnull
    public String getText() {
        return text;
    }

    /** True for a translation key. */
    public boolean isMessageId() {
        return messageId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalizableString l && l.messageId == messageId && l.text.equals(text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, messageId);
    }

    /** A literal in quotes, a key as {@code %key}. */
    @Override
    public String toString() {
        return messageId ? "%" + text : "\"" + text + "\"";
    }
}
