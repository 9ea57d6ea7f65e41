/*
 * Stand-in for the Hytale server's EntitySection: the entities of a chunk section. Live entities
 * are kept as references; entities of a section that is not live are parked as holders.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Entities of a chunk section. */
public class EntitySection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, EntitySection> TYPE =
            ChunkStore.REGISTRY.register("EntitySection", EntitySection.class, EntitySection::new);

    private final List<Holder<EntityStore>> holders = new ArrayList<>();
    private final List<Ref<EntityStore>> references = new ArrayList<>();

    @Nonnull
    public static ComponentType<ChunkStore, EntitySection> getComponentType() {
        return TYPE;
    }

    /** Parks an entity that is not spawned yet. */
    public synchronized void addEntityHolder(@Nonnull Holder<EntityStore> holder) {
        holders.add(holder);
    }

    /** Registers a spawned entity with this section. */
    public synchronized void loadEntityReference(@Nonnull Ref<EntityStore> ref) {
        references.add(ref);
    }

    /** A copy holding the same holders and references. */
    public synchronized EntitySection clone() {
        EntitySection c = new EntitySection();
        c.holders.addAll(holders);
        c.references.addAll(references);
        return c;
    }
}
