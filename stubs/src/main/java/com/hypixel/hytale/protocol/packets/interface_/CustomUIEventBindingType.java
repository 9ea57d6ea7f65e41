/*
 * Stand-in for the Hytale protocol's CustomUIEventBindingType: the client event an element
 * binding fires on (a button press, a field/dropdown/checkbox value change, a tab strip change).
 */
package com.hypixel.hytale.protocol.packets.interface_;

/** The element event a binding fires on. */
public enum CustomUIEventBindingType {
    Activating,
    ValueChanged,
    SelectedTabChanged
}
