/*
 * Stand-in for the Hytale protocol's CustomUICommandType: the kind of one UI command (see
 * CustomUICommand).
 */
package com.hypixel.hytale.protocol.packets.interface_;

/** The kind of a {@link CustomUICommand}. */
public enum CustomUICommandType {
    Append,
    AppendInline,
    InsertBefore,
    InsertBeforeInline,
    Remove,
    Set,
    Clear
}
