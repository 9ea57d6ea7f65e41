/*
 * Stand-in for the Hytale server's PluginIdentifier: a plugin's group and name, compared by value,
 * written "Group:Name".
 */
package com.hypixel.hytale.common.plugin;

import java.util.Objects;

import javax.annotation.Nonnull;

/** Identifies a plugin by group and name. */
public final class PluginIdentifier {

    private final String group;
    private final String name;

    public PluginIdentifier(@Nonnull String group, @Nonnull String name) {
        this.group = Objects.requireNonNull(group, "group");
        this.name = Objects.requireNonNull(name, "name");
    }

    @Nonnull
    public String getGroup() {
        return group;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PluginIdentifier other && group.equals(other.group) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, name);
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
