/*
 * Stand-in for the Hytale server's common base of command arguments: a named, typed argument that
 * a command declares and CommandContext.get reads back.
 */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/** A named, typed argument of a command (its description is not shown by the stand-in). */
public abstract class Argument<T> {

    private final String name;
    private final ArgumentType<T> type;

    Argument(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    /** The argument's name ({@code --name} for an optional one). */
    @Nonnull
    public String getName() {
        return name;
    }

    /** The argument's type. */
    @Nonnull
    public ArgumentType<T> getType() {
        return type;
    }
}
