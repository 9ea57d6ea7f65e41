/*
 * Stand-in for the Hytale server's AbstractCommand: a command with a name, aliases, a permission
 * node, sub-commands, usage variants (the same command with another count of required arguments)
 * and typed arguments. The stand-in CommandManager dispatches typed lines to it.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A command, sub-command or usage variant. */
public abstract class AbstractCommand {

    @Nullable
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    @Nullable
    private String permission;
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<AbstractCommand> usageVariants = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private final List<OptionalArg<?>> optionalArgs = new ArrayList<>();

    /**
     * A command called {@code name}; {@code description} is a translation key (the stand-in does
     * not show descriptions).
     */
    protected AbstractCommand(@Nonnull String name, @Nonnull String description) {
        this.name = name;
    }

    /** A usage variant: it has no name of its own and runs under the command it is added to. */
    protected AbstractCommand(@Nonnull String description) {
        this.name = null;
    }

    /** Runs the command. */
    @Nullable
    protected abstract CompletableFuture<Void> execute(@Nonnull CommandContext context);

    /** Adds other names the command answers to. */
    public void addAliases(@Nonnull String... names) {
        Collections.addAll(aliases, names);
    }

    /** Only senders holding {@code node} may run the command. */
    public void requirePermission(@Nonnull String node) {
        this.permission = node;
    }

    /** Anyone may run the command: clears the permission requirement. */
    public void requireNoPermission() {
        this.permission = null;
    }

    /** Adds a sub-command, chosen by the first word after this command's name. */
    public void addSubCommand(@Nonnull AbstractCommand command) {
        subCommands.add(command);
    }

    /** Adds a variant of this command with another count of required arguments. */
    public void addUsageVariant(@Nonnull AbstractCommand variant) {
        usageVariants.add(variant);
    }

    /** Declares the next positional argument. */
    @Nonnull
    public <T> RequiredArg<T> withRequiredArg(@Nonnull String name, @Nonnull String description,
                                              @Nonnull ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        requiredArgs.add(arg);
        return arg;
    }

    /** Declares an argument given as {@code --name value}. */
    @Nonnull
    public <T> OptionalArg<T> withOptionalArg(@Nonnull String name, @Nonnull String description,
                                              @Nonnull ArgumentType<T> type) {
        OptionalArg<T> arg = new OptionalArg<>(name, description, type);
        optionalArgs.add(arg);
        return arg;
    }

    // ---- read by the stand-in CommandManager

    @Nullable
    String name() {
        return name;
    }

    boolean matches(@Nonnull String word) {
        if (name != null && name.equalsIgnoreCase(word)) {
            return true;
        }
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    String permission() {
        return permission;
    }

    List<AbstractCommand> subCommands() {
        return subCommands;
    }

    List<AbstractCommand> usageVariants() {
        return usageVariants;
    }

    List<RequiredArg<?>> requiredArgs() {
        return requiredArgs;
    }

    List<OptionalArg<?>> optionalArgs() {
        return optionalArgs;
    }
}
