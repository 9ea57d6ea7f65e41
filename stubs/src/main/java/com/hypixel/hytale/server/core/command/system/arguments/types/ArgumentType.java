/*
 * Stand-in for the Hytale server's argument type: turns one typed token of a command line into a
 * value. Here the dispatcher calls parse; a bad token gives an error text for the sender.
 */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import javax.annotation.Nonnull;

/** How a command argument's text becomes a value of type {@code T}. */
public abstract class ArgumentType<T> {

    private final String name;

    ArgumentType(@Nonnull String name) {
        this.name = name;
    }

    /** The type's name as shown in usage lines and errors. */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * Parses one token.
     *
     * @throws IllegalArgumentException with a message for the sender when the token is not valid
     */
    @Nonnull
    public abstract T parse(@Nonnull String token);
}
