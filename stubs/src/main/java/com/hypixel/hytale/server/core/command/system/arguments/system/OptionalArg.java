/*
 * Stand-in for the Hytale server's OptionalArg: a command argument given as "--name value", or
 * left out (CommandContext.get then returns null).
 */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/** An argument given as {@code --name value}, or left out. */
public final class OptionalArg<T> extends Argument<T> {

    public OptionalArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        super(name, description, type);
    }
}
