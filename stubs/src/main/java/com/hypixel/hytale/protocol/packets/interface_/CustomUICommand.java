/*
 * Stand-in for the Hytale protocol's CustomUICommand: one instruction to a client's custom UI
 * (append a document, clear a container, set a property ...). The fields are as on the wire:
 * {@code selector} the target, {@code data} the encoded value of a Set, {@code text} the document
 * path or inline document. {@link #value} keeps the Java value of a Set for the stand-in client.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One custom UI instruction. */
public class CustomUICommand {
    @Nonnull
    public CustomUICommandType type;
    @Nullable
    public String selector;
    /** Encoded value of a Set (text form, stable for equal values). */
    @Nullable
    public String data;
    /** Document path (Append/InsertBefore) or inline document text. */
    @Nullable
    public String text;
    /** The Java value of a Set, as given to the command builder (stand-in only). */
    @Nullable
    public transient Object value;

    public CustomUICommand(@Nonnull CustomUICommandType type, @Nullable String selector,
                           @Nullable String data, @Nullable String text, @Nullable Object value) {
        this.type = type;
        this.selector = selector;
        this.data = data;
        this.text = text;
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.name());
        if (selector != null) sb.append(' ').append(selector);
        if (text != null) sb.append(' ').append(text);
        if (data != null) sb.append(" = ").append(data);
        return sb.toString();
    }
}
