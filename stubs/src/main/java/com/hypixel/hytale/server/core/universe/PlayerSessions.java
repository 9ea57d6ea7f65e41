/*
 * Host-side part of the stand-in (not a Hytale class the plugin sees): the stand-in clients the
 * console drives. Verbs:
 *   join NAME [UUID]  NAME connects (PlayerConnectEvent), gets an entity at the spawn of world
 *                     "default" (TransformComponent, HeadRotation, Player, PlayerRef, movement
 *                     states, hotbar, CosmeticsModule's default skin) and is ready
 *                     (PlayerReadyEvent);
 *   leave NAME        the entity is removed and NAME disconnects (PlayerDisconnectEvent);
 *   op NAME           NAME joins permission group OP (every permission);
 *   as NAME LINE      NAME types the command LINE in chat;
 *   tp NAME X Y Z     NAME moves to X Y Z;
 *   hold NAME ITEM    puts one ITEM in NAME's active hotbar slot ("none" empties it);
 *   crouch NAME on|off;
 *   skin NAME none|SLOT=ID...  NAME wears no skin, or the default skin with the given PlayerSkin
 *                     fields (e.g. overtop=Jacket.Purple) set ("-" clears one).
 * World changes run on the world thread; the console waits for them. Teleport components added
 * to entities are applied by TeleportSystem, which this class registers with the world systems.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.EventBus;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.TeleportSystem;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.registry.SystemRegistry;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** The console verbs that drive stand-in players. */
public final class PlayerSessions {

    /** The world stand-in players join. */
    public static final String WORLD = "default";

    static {
        // A host system: every world applies Teleport components each tick.
        new SystemRegistry().registerSystem(new TeleportSystem());
    }

    private PlayerSessions() {}

    /**
     * Runs console verb {@code verb} with its arguments {@code rest}.
     *
     * @return false when {@code verb} is not one of this class's verbs
     */
    public static boolean handleVerb(@Nonnull String verb, @Nonnull String rest) {
        String[] a = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
        switch (verb) {
            case "join" -> {
                if (a.length < 1 || a.length > 2) {
                    return usage("join NAME [UUID]");
                }
                join(a[0], a.length == 2 ? UUID.fromString(a[1]) : null);
            }
            case "leave" -> {
                if (a.length != 1) {
                    return usage("leave NAME");
                }
                leave(a[0]);
            }
            case "op" -> {
                if (a.length != 1) {
                    return usage("op NAME");
                }
                PlayerRef p = online(a[0]);
                UUID uuid = p != null ? p.getUuid() : offlineUuid(a[0]);
                PermissionsModule.get().addUserToGroup(uuid, "OP");
                host(a[0] + " is now in group OP");
            }
            case "as" -> {
                String[] parts = rest.strip().split("\\s+", 2);
                if (parts.length != 2) {
                    return usage("as NAME LINE");
                }
                PlayerRef p = requireOnline(parts[0]);
                if (p != null) {
                    CommandManager.get().runAsPlayer(p, parts[1]);
                }
            }
            case "tp" -> {
                if (a.length != 4) {
                    return usage("tp NAME X Y Z");
                }
                Vector3d to = new Vector3d(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                onPlayerEntity(a[0], (store, ref) -> {
                    TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
                    if (t != null) {
                        t.getPosition().set(to);
                    }
                    return a[0] + " is at " + to.x + " " + to.y + " " + to.z;
                });
            }
            case "hold" -> {
                if (a.length != 2) {
                    return usage("hold NAME ITEM");
                }
                onPlayerEntity(a[0], (store, ref) -> {
                    InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
                    if (hotbar == null) {
                        return a[0] + " has no hotbar";
                    }
                    boolean none = a[1].equalsIgnoreCase("none");
                    hotbar.getInventory().setItemStackForSlot(hotbar.getActiveSlot(), none ? null : new ItemStack(a[1], 1));
                    return a[0] + " holds " + (none ? "nothing" : a[1]);
                });
            }
            case "crouch" -> {
                if (a.length != 2 || !(a[1].equals("on") || a[1].equals("off"))) {
                    return usage("crouch NAME on|off");
                }
                onPlayerEntity(a[0], (store, ref) -> {
                    MovementStatesComponent m = store.getComponent(ref, MovementStatesComponent.getComponentType());
                    if (m == null) {
                        return a[0] + " has no movement states";
                    }
                    m.getMovementStates().crouching = a[1].equals("on");
                    return a[0] + (a[1].equals("on") ? " crouches" : " stands");
                });
            }
            case "skin" -> {
                if (a.length < 2) {
                    return usage("skin NAME none|SLOT=ID...");
                }
                onPlayerEntity(a[0], (store, ref) -> {
                    if (a[1].equals("none")) {
                        store.removeComponent(ref, PlayerSkinComponent.getComponentType());
                        return a[0] + " wears no skin";
                    }
                    PlayerSkin skin = CosmeticsModule.defaultSkin();
                    for (int i = 1; i < a.length; i++) {
                        String[] kv = a[i].split("=", 2);
                        try {
                            PlayerSkin.class.getField(kv[0]).set(skin, kv.length < 2 || kv[1].equals("-") ? null : kv[1]);
                        } catch (ReflectiveOperationException e) {
                            return "no skin slot " + kv[0];
                        }
                    }
                    store.putComponent(ref, PlayerSkinComponent.getComponentType(), new PlayerSkinComponent(skin));
                    return a[0] + " wears a new skin";
                });
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The online player called {@code name} (any case), or null. */
    @Nullable
    public static PlayerRef online(@Nonnull String name) {
        Universe universe = Universe.get();
        if (universe != null) {
            for (PlayerRef p : universe.getPlayers()) {
                if (p.getUsername().equalsIgnoreCase(name)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static void join(@Nonnull String name, @Nullable UUID given) {
        Universe universe = requireUniverse();
        if (online(name) != null) {
            host(name + " is already online");
            return;
        }
        World world = universe.getWorld(WORLD);
        if (world == null) {
            host("no world " + WORLD);
            return;
        }
        PlayerRef playerRef = new PlayerRef(given != null ? given : offlineUuid(name), name);
        universe.addPlayer(playerRef);
        EventBus.dispatch(new PlayerConnectEvent(playerRef));
        String done = onWorld(world, () -> {
            Transform[] spawns = world.getWorldConfig().getSpawnProvider().getSpawnPoints();
            Vector3d pos = spawns.length > 0 ? new Vector3d(spawns[0].getPosition()) : new Vector3d(0.5, 64, 0.5);
            Rotation3f rot = spawns.length > 0 ? new Rotation3f(spawns[0].getRotation()) : new Rotation3f(0f, 0f, 0f);
            TransformComponent transform = new TransformComponent(pos, rot);
            HeadRotation head = new HeadRotation(new Rotation3f(rot));
            Player player = new Player(world.getWorldConfig().getGameMode());
            Holder<EntityStore> holder = new Holder<>();
            holder.addComponent(TransformComponent.getComponentType(), transform);
            holder.addComponent(HeadRotation.getComponentType(), head);
            holder.addComponent(Player.getComponentType(), player);
            holder.addComponent(PlayerRef.getComponentType(), playerRef);
            holder.addComponent(MovementStatesComponent.getComponentType(), new MovementStatesComponent());
            holder.addComponent(InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar());
            holder.addComponent(PlayerSkinComponent.getComponentType(), new PlayerSkinComponent(CosmeticsModule.defaultSkin()));
            Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
            playerRef.setEntity(ref, new Transform(pos, rot), head.getRotation());
            world.addPlayerRef(playerRef);
            player.setClientReady();
            EventBus.dispatch(new PlayerReadyEvent(playerRef));
            return name + " joined " + world.getName() + " at " + pos.x + " " + pos.y + " " + pos.z;
        });
        host(done);
    }

    private static void leave(@Nonnull String name) {
        PlayerRef playerRef = requireOnline(name);
        if (playerRef == null) {
            return;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            World world = ref.getStore().getExternalData().getWorld();
            onWorld(world, () -> {
                world.removePlayerRef(playerRef);
                playerRef.setEntity(null, null, null);
                ref.getStore().removeEntity(ref);
                return null;
            });
        }
        requireUniverse().removePlayer(playerRef);
        EventBus.dispatch(new PlayerDisconnectEvent(playerRef));
        host(name + " left");
    }

    /** Runs {@code action} on the world thread of the player's entity and prints its answer. */
    private static void onPlayerEntity(@Nonnull String name, @Nonnull EntityAction action) {
        PlayerRef p = requireOnline(name);
        if (p == null) {
            return;
        }
        Ref<EntityStore> ref = p.getReference();
        if (ref == null || !ref.isValid()) {
            host(name + " is in no world");
            return;
        }
        World world = ref.getStore().getExternalData().getWorld();
        host(onWorld(world, () -> ref.isValid() ? action.run(ref.getStore(), ref) : name + " is in no world"));
    }

    private interface EntityAction {
        String run(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref);
    }

    /** Runs {@code task} on {@code world}'s thread and waits (up to 10 s) for its result. */
    @Nullable
    private static <T> T onWorld(@Nonnull World world, @Nonnull Supplier<T> task) {
        if (world.isInThread()) {
            return task.get();
        }
        try {
            return CompletableFuture.supplyAsync(task, world).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        } catch (Exception e) {
            throw new IllegalStateException("world " + world.getName() + ": " + e.getMessage(), e);
        }
    }

    @Nullable
    private static PlayerRef requireOnline(@Nonnull String name) {
        PlayerRef p = online(name);
        if (p == null) {
            host("no player " + name + " is online");
        }
        return p;
    }

    @Nonnull
    private static Universe requireUniverse() {
        Universe universe = Universe.get();
        if (universe == null) {
            throw new IllegalStateException("the server is not running");
        }
        return universe;
    }

    /** The id an offline-mode server gives the name. */
    @Nonnull
    private static UUID offlineUuid(@Nonnull String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void host(@Nullable String text) {
        if (text != null) {
            System.out.println("[host] " + text);
        }
    }

    private static boolean usage(@Nonnull String usage) {
        host("usage: " + usage);
        return true;
    }
}
