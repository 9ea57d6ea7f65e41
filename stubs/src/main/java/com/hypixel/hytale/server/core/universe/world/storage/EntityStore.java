/*
 * Stand-in for the Hytale server's EntityStore: a world's entity store. getStore() holds the
 * world's entities (players, NPCs, prefab entities); REGISTRY turns entity holders into documents.
 * describeEntities is the console verb "entities": one line per entity with position, yaw
 * (degrees), model, NPC role, player name and whether it came from a prefab.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.FromPrefab;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** The entities of a world. */
public class EntityStore {

    /** The component registry of entity stores. */
    public static final EntityStoreRegistry REGISTRY = new EntityStoreRegistry();

    private final World world;
    private final Store<EntityStore> store;

    /** Host side: the entity store of {@code world}. */
    public EntityStore(@Nonnull World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    /** The component store holding the world's entities. */
    @Nonnull
    public Store<EntityStore> getStore() {
        return store;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }

    /** Host side: the entities of {@code world}, one line each (read on the world thread). */
    @Nonnull
    public static String describeEntities(@Nonnull World world) {
        return CompletableFuture.supplyAsync(() -> {
            Store<EntityStore> s = world.getEntityStore().getStore();
            StringBuilder sb = new StringBuilder("entities in " + world.getName() + ": " + s.getEntityRefs().size());
            for (Ref<EntityStore> ref : s.getEntityRefs()) {
                TransformComponent t = s.getComponent(ref, TransformComponent.getComponentType());
                ModelComponent m = s.getComponent(ref, ModelComponent.getComponentType());
                NPCComponent npc = s.getComponent(ref, NPCComponent.getComponentType());
                PlayerRef player = s.getComponent(ref, PlayerRef.getComponentType());
                Vector3d p = t == null ? null : t.getPosition();
                sb.append("\nentity ").append(ref.getIndex()).append(p == null ? " at ?"
                        : String.format(Locale.ROOT, " at %.2f %.2f %.2f yaw %.0f", p.x, p.y, p.z,
                        Math.toDegrees(t.getRotation().yaw())));
                sb.append(" model ").append(m == null || m.getModel() == null ? "none" : m.getModel().getModelAssetId());
                sb.append(" role ").append(npc == null ? "none" : npc.getRoleName());
                if (player != null) {
                    sb.append(" player ").append(player.getUsername());
                }
                if (s.getComponent(ref, FromPrefab.getComponentType()) != null) {
                    sb.append(" fromPrefab");
                }
            }
            return sb.toString();
        }, world).join();
    }
}
