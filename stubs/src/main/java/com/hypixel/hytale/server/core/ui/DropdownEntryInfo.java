/*
 * Stand-in for the Hytale server's DropdownEntryInfo: one entry of a dropdown (its Entries
 * property): the label shown and the value the dropdown takes when it is chosen.
 */
package com.hypixel.hytale.server.core.ui;

import java.util.Objects;

import javax.annotation.Nonnull;

/** A dropdown entry: label and value. */
public class DropdownEntryInfo {
    @Nonnull
    private final LocalizableString label;
    @Nonnull
    private final String value;

    public DropdownEntryInfo(@Nonnull LocalizableString label, @Nonnull String value) {
        this.label = label;
        this.value = value;
    }

    @Nonnull
    public LocalizableString getLabel() {
        return label;
    }

    @Nonnull
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DropdownEntryInfo d && d.label.equals(label) && d.value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, value);
    }

    @Override
    public String toString() {
        return value + "=" + label;
    }
}
