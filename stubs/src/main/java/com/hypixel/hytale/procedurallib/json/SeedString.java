/*
 * Stand-in for the Hytale procedural library's SeedString: a named seed (plus a resource object)
 * that a world generation asset is built with; generators mix the name's hash into their seed.
 */
package com.hypixel.hytale.procedurallib.json;

import javax.annotation.Nonnull;

/**
 * A named seed.
 *
 * @param <T> the resource type carried along
 */
public class SeedString<T> {

    private final String name;
    private final T resource;

    public SeedString(@Nonnull String name, @Nonnull T resource) {
        this.name = name;
        this.resource = resource;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
