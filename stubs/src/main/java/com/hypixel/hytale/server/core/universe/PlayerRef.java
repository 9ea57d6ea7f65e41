/*
 * Stand-in for the Hytale server's PlayerRef: a connected player, also a component of its entity.
 * Here the connection is a stand-in client: chat prints as "[chat NAME] text" and packets as
 * "[packet NAME] ..." (PacketHandler). Permissions: a player in group OP (PermissionsModule) holds
 * every permission node. The host (PlayerSessions) sets the entity when the player joins a world.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A connected player. */
public final class PlayerRef implements Component<EntityStore>, CommandSender {

    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class);

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    @Nullable
    private volatile Ref<EntityStore> reference;
    @Nullable
    private volatile Transform transform;
    @Nullable
    private volatile Rotation3f headRotation;

    /** Host side: a player who has connected. */
    public PlayerRef(@Nonnull UUID uuid, @Nonnull String username) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new PacketHandler(username);
    }

    @Nonnull
    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Nonnull
    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Nonnull
    public String getUsername() {
        return username;
    }

    /** The player's entity, or null while the player is in no world. */
    @Nullable
    public Ref<EntityStore> getReference() {
        return reference;
    }

    /** The player's position and body rotation (live), or null while the player is in no world. */
    @Nullable
    public Transform getTransform() {
        return transform;
    }

    /** Where the player looks (live), or null while the player is in no world. */
    @Nullable
    public Rotation3f getHeadRotation() {
        return headRotation;
    }

    /** The player's connection. */
    @Nonnull
    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    /** Sends a chat message to the player: prints {@code [chat NAME] text}. */
    @Override
    public void sendMessage(@Nonnull Message message) {
        System.out.println("[chat " + username + "] " + message.toPlainText());
    }

    /** Whether the player holds {@code node}: members of group OP hold every node. */
    @Override
    public boolean hasPermission(@Nonnull String node) {
        PermissionsModule permissions = PermissionsModule.get();
        return permissions != null && permissions.getGroupsForUser(uuid).contains("OP");
    }

    /**
     * Host side: the player's entity and the live position, body and head rotation objects of
     * that entity's components; all null when the player leaves its world.
     */
    public void setEntity(@Nullable Ref<EntityStore> reference, @Nullable Transform transform,
                          @Nullable Rotation3f headRotation) {
        this.reference = reference;
        this.transform = transform;
        this.headRotation = headRotation;
    }

    /** The same player (one PlayerRef per connection). */
    @Nonnull
    @Override
    public PlayerRef clone() {
        return this;
    }
}
