/*
 * Stand-in for the Hytale server's UICommandBuilder: collects the custom UI commands a page or HUD
 * sends (append a .ui document, clear a container, set element properties ...). Selectors are
 * "#Id", "#Id[n]" (n-th child), "#A #B" (B inside A), and a Set's selector ends in ".Property".
 * Not final: the plugin subclasses it.
 */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Collects custom UI commands. */
public class UICommandBuilder {

    private final List<CustomUICommand> commands = new ArrayList<>();

    /** Removes all children of the element at {@code selector}. */
    @Nonnull
    public UICommandBuilder clear(@Nonnull String selector) {
        return add(CustomUICommandType.Clear, selector, null, null, null);
    }

    /** Removes the element at {@code selector}. */
    @Nonnull
    public UICommandBuilder remove(@Nonnull String selector) {
        return add(CustomUICommandType.Remove, selector, null, null, null);
    }

    /** Appends the document at {@code documentPath} (under Common/UI/Custom) to the page root. */
    @Nonnull
    public UICommandBuilder append(@Nonnull String documentPath) {
        return add(CustomUICommandType.Append, null, null, documentPath, null);
    }

    /** Appends the document at {@code documentPath} as children of the element at {@code selector}. */
    @Nonnull
    public UICommandBuilder append(@Nonnull String selector, @Nonnull String documentPath) {
        return add(CustomUICommandType.Append, selector, null, documentPath, null);
    }

    /** Appends inline document text as children of the element at {@code selector}. */
    @Nonnull
    public UICommandBuilder appendInline(@Nonnull String selector, @Nonnull String document) {
        return add(CustomUICommandType.AppendInline, selector, null, document, null);
    }

    /** Inserts the document at {@code documentPath} before the element at {@code selector}. */
    @Nonnull
    public UICommandBuilder insertBefore(@Nonnull String selector, @Nonnull String documentPath) {
        return add(CustomUICommandType.InsertBefore, selector, null, documentPath, null);
    }

    /** Inserts inline document text before the element at {@code selector}. */
    @Nonnull
    public UICommandBuilder insertBeforeInline(@Nonnull String selector, @Nonnull String document) {
        return add(CustomUICommandType.InsertBeforeInline, selector, null, document, null);
    }

    /** Sets a property ({@code selector} ends in ".Property"). */
    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, @Nonnull String value) {
        return setValue(selector, value);
    }

    /** Sets a property. */
    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, boolean value) {
        return setValue(selector, value);
    }

    /** Sets a property. */
    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, double value) {
        return setValue(selector, value);
    }

    /** Sets a property. */
    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, int value) {
        return setValue(selector, value);
    }

    /** Sets a text property to a message. */
    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, @Nonnull Message value) {
        return setValue(selector, value);
    }

    /** Sets a property to a literal or a document's named value. */
    @Nonnull
    public <T> UICommandBuilder set(@Nonnull String selector, @Nonnull Value<T> value) {
        return setValue(selector, value);
    }

    /** Sets a list property (e.g. a dropdown's Entries). */
    @Nonnull
    public <T> UICommandBuilder set(@Nonnull String selector, @Nonnull List<T> value) {
        return setValue(selector, List.copyOf(value));
    }

    /** Sets an object property (an Anchor, a PatchStyle ...). */
    @Nonnull
    public UICommandBuilder setObject(@Nonnull String selector, @Nonnull Object value) {
        return setValue(selector, value);
    }

    /** The commands in the order they were added. */
    @Nonnull
    public CustomUICommand[] getCommands() {
        return commands.toArray(new CustomUICommand[0]);
    }

    private UICommandBuilder setValue(String selector, Object value) {
        return add(CustomUICommandType.Set, selector, encode(value), null, value);
    }

    private UICommandBuilder add(CustomUICommandType type, @Nullable String selector, @Nullable String data,
                                 @Nullable String text, @Nullable Object value) {
        commands.add(new CustomUICommand(type, selector, data, text, value));
        return this;
    }

    /** Text form of a value: strings quoted, messages rendered, lists bracketed. */
    @Nonnull
    static String encode(@Nullable Object value) {
        if (value instanceof String s) {
            return "\"" + s + "\"";
        }
        if (value instanceof Message m) {
            return "\"" + m.toPlainText() + "\"";
        }
        if (value instanceof List<?> list) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (Object o : list) {
                j.add(encode(o));
            }
            return j.toString();
        }
        return String.valueOf(value);
    }
}
