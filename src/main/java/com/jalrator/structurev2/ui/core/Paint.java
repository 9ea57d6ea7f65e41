/*
 * Wraps the command and event builders that a page paints into and keeps a running structure hash.
 * Structural calls (clear, append, bind and explicit track) fold their arguments into the hash
 * before writing to the builders. Value setters write straight through and leave the hash
 * untouched. LivePage creates a Paint for each pass and compares structure() between passes to
 * choose a full resend or a value-only one. It then uses valueHash on the collected commands to
 * skip sending unchanged values.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The paint surface handed to tabs: a {@link UICommandBuilder} plus its
 * {@link UIEventBuilder}.
 *
 * <p>Structural calls (clear, append, bind) are folded into a structure hash; the
 * page compares it between paints to decide between a full update and a
 * value-only update. {@link #track} folds further state into the same hash.
 */
public final class Paint {

    /**
     * Starting value for both the structure hash and valueHash.
     */
    static final long SEED = 1125899906842597L;

    @Nonnull
    private final UICommandBuilder cmd;
    @Nonnull
    private final UIEventBuilder events;
    /**
     * Fixed when the Paint is created. The Paint only reports the flag; tabs decide what a form
     * push means.
     */
    private final boolean formPush;
    private long structure = SEED;

    /**
     * Package-private, so only code in this package, such as LivePage, creates surfaces; tabs only
     * receive them.
     */
    Paint(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events, boolean formPush) {
        this.cmd = cmd;
        this.events = events;
        this.formPush = formPush;
    }

    /** True when tabs should push their form state in this paint. */
    public boolean formPush() {
        return formPush;
    }

    /** The structure hash of this paint. */
    long structure() {
        return structure;
    }

    @Nonnull
    UICommandBuilder commands() {
        return cmd;
    }

    @Nonnull
    UIEventBuilder events() {
        return events;
    }

    /** Fold a value into the structure hash. */
    public void track(@Nullable Object value) {
        // Each value is multiplied in by 31, so order matters: tracking "a" then "b" gives a
        // different hash than "b" then "a". Null adds 0, and long overflow simply wraps.
        structure = structure * 31L + Objects.hashCode(value);
    }

    // ------------------------------------------------------------------ //
    // Structure calls (hashed).
    // ------------------------------------------------------------------ //

    /** Clear a container. */
    @Nonnull
    public Paint clear(@Nonnull String container) {
        // Only the container is hashed, so clearing the same container on every paint keeps the
        // structure stable.
        track(container);
        this.cmd.clear(container);
        return this;
    }

    /** Append a {@code .ui} document into a container. */
    @Nonnull
    public Paint append(@Nonnull String container, @Nonnull String documentPath) {
        // Both the container and the document path are hashed. Each extra appended row therefore
        // changes the hash, as does swapping a row's document.
        track(container);
        track(documentPath);
        this.cmd.append(container, documentPath);
        return this;
    }

    /** Register an Activating event with the given data. */
    @Nonnull
    public Paint bind(@Nonnull String selector, @Nonnull EventData data) {
        // Shorthand for the common Activating case; it hashes the same way as the typed overload.
        return bind(CustomUIEventBindingType.Activating, selector, data);
    }

    /** Register an event of the given type. */
    @Nonnull
    public Paint bind(@Nonnull CustomUIEventBindingType type, @Nonnull String selector, @Nonnull EventData data) {
        // The binding type, selector and event data are all hashed. Binding a button to a
        // different payload therefore forces a full repaint, because the value-only path never
        // resends bindings.
        track(type);
        track(selector);
        track(data.events());
        this.events.addEventBinding(type, selector, data, false);
        return this;
    }

    // ------------------------------------------------------------------ //
    // Values (straight to the builder, not part of the structure hash).
    // ------------------------------------------------------------------ //

    /** Text of a label element (its {@code .TextSpans}). */
    @Nonnull
    public Paint text(@Nonnull String selector, @Nonnull Message message) {
        // Messages go into TextSpans, which keeps translation and color; buttons use buttonText
        // instead.
        this.cmd.set(selector + ".TextSpans", message);
        return this;
    }

    /** Raw text of a label element (its {@code .TextSpans}). */
    @Nonnull
    public Paint text(@Nonnull String selector, @Nonnull String raw) {
        this.cmd.set(selector + ".TextSpans", Message.raw(raw));
        return this;
    }

    /** Text of a button (its {@code .Text}). */
    @Nonnull
    public Paint buttonText(@Nonnull String selector, @Nonnull Message message) {
        this.cmd.set(selector + ".Text", message);
        return this;
    }

    /** Visibility toggle. */
    @Nonnull
    public Paint visible(@Nonnull String selector, boolean visible) {
        this.cmd.set(selector + ".Visible", visible);
        return this;
    }

    /** The {@code Disabled} flag. */
    @Nonnull
    public Paint disabled(@Nonnull String selector, boolean disabled) {
        this.cmd.set(selector + ".Disabled", disabled);
        return this;
    }

    /** Recolor a widget through its {@code Background} color. */
    @Nonnull
    public Paint color(@Nonnull String selector, @Nonnull String hexColor) {
        // A hex string such as "#FF8A7A" becomes the color of a PatchStyle set as the widget's
        // Background object.
        this.cmd.setObject(selector + ".Background", new PatchStyle().setColor(Value.of(hexColor)));
        return this;
    }

    /** Set a string property. */
    @Nonnull
    public Paint set(@Nonnull String selector, @Nonnull String value) {
        // The selector must already name the property, as in "#Row #SelectButton.TooltipText"; no
        // suffix is added.
        this.cmd.set(selector, value);
        return this;
    }

    /** Set a boolean property. */
    @Nonnull
    public Paint set(@Nonnull String selector, boolean value) {
        this.cmd.set(selector, value);
        return this;
    }

    /** Set a double property. */
    @Nonnull
    public Paint set(@Nonnull String selector, double value) {
        this.cmd.set(selector, value);
        return this;
    }

    /** Set an int property. */
    @Nonnull
    public Paint set(@Nonnull String selector, int value) {
        this.cmd.set(selector, value);
        return this;
    }

    /** Set a {@code Value<T>} property. */
    @Nonnull
    public <T> Paint set(@Nonnull String selector, @Nonnull Value<T> ref) {
        this.cmd.set(selector, ref);
        return this;
    }

    /** Set a list property. */
    @Nonnull
    public <T> Paint set(@Nonnull String selector, @Nonnull List<T> list) {
        this.cmd.set(selector, list);
        return this;
    }

    // ------------------------------------------------------------------ //
    // Value-only delta support.
    // ------------------------------------------------------------------ //

    /**
     * Order-sensitive hash of a command list (type, selector, data and text per
     * command), used to skip sending unchanged value updates.
     */
    static long valueHash(@Nonnull CustomUICommand[] commands) {
        // Folds each command's type ordinal, selector, data and text in order, each multiplied in
        // by 31. An empty list returns SEED. Reordering the same commands changes the hash, so
        // paint order must stay stable between passes to avoid needless sends.
        long hash = SEED;
        for (CustomUICommand c : commands) {
            hash = hash * 31L + c.type.ordinal();
            hash = hash * 31L + Objects.hashCode(c.selector);
            hash = hash * 31L + Objects.hashCode(c.data);
            hash = hash * 31L + Objects.hashCode(c.text);
        }
        return hash;
    }
}
