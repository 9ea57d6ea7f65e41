/*
 * Builds guide text as Message objects. Every key is looked up as a translation under the prefix
 * given to the constructor. Command entries combine raw syntax with a translated description in
 * fixed colors. Callers join the returned messages and use nl for spacing between sections.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.server.core.Message;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Helpers for building colored guide messages from translation keys under a
 * common prefix.
 */
public final class GuideText {

    /**
     * RGB colors assigned to each message role; every entry uses MUTED for its spacing runs.
     */
    private static final Color HEAD = new Color(0xE6, 0xB5, 0x66);   // heading
    private static final Color CMD = new Color(0xF2, 0xCF, 0x8A);    // command syntax
    private static final Color BODY = new Color(0xE6, 0xDD, 0xD0);   // description
    private static final Color MUTED = new Color(0xB4, 0xAA, 0x9C);  // subtle text
    private static final Color WARN = new Color(0xFF, 0x8A, 0x7A);   // destructive hints

    @Nonnull
    private final String langPrefix;

    public GuideText(@Nonnull String langPrefix) {
        this.langPrefix = langPrefix;
    }

    /** Translation {@code <prefix>.<key>}. */
    @Nonnull
    public Message t(@Nonnull String key) {
        // With prefix "guide" and key "build.title" this looks up "guide.build.title"; the key
        // itself is not checked.
        return Message.translation(langPrefix + "." + key);
    }

    /** Colored translation heading. */
    @Nonnull
    public Message head(@Nonnull String key) {
        return t(key).color(HEAD);
    }

    /** Muted translation (subtitles, notes). */
    @Nonnull
    public Message muted(@Nonnull String key) {
        return t(key).color(MUTED);
    }

    /** Command syntax + indented description, as one block. */
    @Nonnull
    public Message cmd(@Nonnull String syntax, @Nonnull String descKey) {
        return entry(syntax, descKey, CMD);
    }

    /** Same as {@link #cmd} but colored as a destructive/warning step. */
    @Nonnull
    public Message warnCmd(@Nonnull String syntax, @Nonnull String descKey) {
        return entry(syntax, descKey, WARN);
    }

    /** Line break between sections or before a list. */
    @Nonnull
    public static Message nl() {
        return Message.raw("\n");
    }

    @Nonnull
    private Message entry(@Nonnull String syntax, @Nonnull String descKey, @Nonnull Color color) {
        // An entry joins four parts: the syntax in the given color, a newline with a two-space
        // indent, the description in BODY, and a blank line. Because of the trailing blank line,
        // consecutive entries are separated without extra nl calls.
        return Message.join(
                Message.raw(syntax).color(color),
                Message.raw("\n  ").color(MUTED),
                t(descKey).color(BODY),
                Message.raw("\n\n").color(MUTED));
    }
}
