/*
 * Stand-in for the Hytale server's AbstractPlayerCommand: a command only players may run. Here it
 * refuses the console with a message and runs the player form of execute on the player's world
 * thread (World.execute), handing it the player's store, entity, PlayerRef and world.
 */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** A command that only an in-world player may run; it runs on that player's world thread. */
public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    /** A usage variant (no name of its own). */
    protected AbstractPlayerCommand(@Nonnull String description) {
        super(description);
    }

    /** Runs the command for {@code playerRef}, on {@code world}'s thread. */
    protected abstract void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                    @Nonnull World world);

    @Override
    protected final CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        if (!(context.sender() instanceof PlayerRef playerRef)) {
            context.sendMessage(Message.raw("This command can only be used by a player."));
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            context.sendMessage(Message.raw("You are not in a world."));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                if (ref.isValid()) {
                    execute(context, store, ref, playerRef, world);
                }
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }
}
