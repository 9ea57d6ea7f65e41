/*
 * Stand-in for the Hytale server's RequiredArg: a positional command argument that must be given.
 */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/** A positional argument that must be given. */
public final class RequiredArg<T> extends Argument<T> {

    public RequiredArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        super(name, description, type);
    }
}
