/*
 * Stand-in for the Hytale server's Interaction: something an item does when used. CODEC is the
 * registry of interaction types: a plugin registers a type id with its class and codec (through
 * getCodecRegistry(Interaction.CODEC)), and the host creates and runs that type when an item's
 * interaction names the id. Host side, CODEC.use(player) is the console verb "use NAME": the item
 * in the player's active hotbar slot runs its "Use" interaction (see Item) on the world thread.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An item interaction. */
public abstract class Interaction {

    /** The registry of interaction types by id. */
    public static final TypeRegistry CODEC = new TypeRegistry();

    /**
     * Host side: runs the interaction once for {@code type} in {@code context}.
     */
    public abstract void run(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                             @Nonnull CooldownHandler cooldownHandler);

    /** Interaction types by id: class and codec. */
    public static final class TypeRegistry {
        private final Map<String, BuilderCodec<? extends Interaction>> codecs = new ConcurrentHashMap<>();

        private TypeRegistry() {
        }

        /** Registers (or replaces) the type {@code id}. */
        @Nonnull
        public <T extends Interaction> TypeRegistry register(@Nonnull String id, @Nonnull Class<T> type,
                                                             @Nonnull BuilderCodec<T> codec) {
            codecs.put(id, codec);
            return this;
        }

        /** Removes the type {@code id} (a plugin's registrations end with it). */
        public void unregister(@Nonnull String id) {
            codecs.remove(id);
        }

        /** A new interaction of type {@code id}, or null when no such type is registered. */
        @Nullable
        public Interaction create(@Nonnull String id) {
            BuilderCodec<? extends Interaction> codec = codecs.get(id);
            return codec == null ? null : codec.newInstance();
        }

        /**
         * Host side: creates the interaction type {@code id} and runs it once for {@code owner}
         * (call on the owner's world thread).
         *
         * @return false when no such type is registered
         */
        public boolean run(@Nonnull String id, @Nonnull InteractionType type, @Nonnull Ref<EntityStore> owner) {
            Interaction interaction = create(id);
            if (interaction == null) {
                return false;
            }
            InteractionContext context = new InteractionContext(owner, new CommandBuffer<>(owner.getStore()));
            interaction.run(type, context, new CooldownHandler());
            return true;
        }

        /**
         * Host side: {@code player} uses the item in its active hotbar slot; the item's "Use"
         * interaction runs on the player's world thread, and this waits for it.
         *
         * @return what happened, for the console
         */
        @Nonnull
        public String use(@Nonnull PlayerRef player) {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null || !ref.isValid()) {
                return player.getUsername() + " is in no world";
            }
            return CompletableFuture.supplyAsync(() -> {
                InventoryComponent.Hotbar hotbar = ref.getStore().getComponent(ref, InventoryComponent.Hotbar.getComponentType());
                ItemStack held = hotbar == null ? null : hotbar.getInventory().getItemStack(hotbar.getActiveSlot());
                if (held == null || held.isEmpty()) {
                    return player.getUsername() + " holds nothing";
                }
                Item item = Item.getAssetMap().getAsset(held.getItemId());
                String id = item == null ? null : item.getInteraction(InteractionType.Use.name());
                if (id == null) {
                    return held.getItemId() + " has no Use interaction";
                }
                return run(id, InteractionType.Use, ref) ? player.getUsername() + " used " + held.getItemId() + " (" + id + ")"
                        : "no interaction type " + id + " is registered";
            }, ref.getStore().getExternalData().getWorld()).orTimeout(10, TimeUnit.SECONDS).join();
        }
    }
}
