/*
 * Stand-in for the Hytale server's BlockSelection: a prefab's blocks, fluids and entities as a
 * selection an editor view can show. Here it is taken from a loaded PrefabBuffer (unrotated,
 * anchor-relative) and only turned into an EditorBlocksChange packet.
 */
package com.hypixel.hytale.server.core.prefab.selection.standard;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.protocol.packets.interface_.EditorBlocksChange;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.PrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** A prefab's content for editor previews. */
public class BlockSelection {

    private final EditorBlocksChange.BlockChange[] blocks;
    private final EditorBlocksChange.FluidChange[] fluids;
    private final EditorBlocksChange.EntityChange[] entities;

    private BlockSelection(EditorBlocksChange.BlockChange[] blocks, EditorBlocksChange.FluidChange[] fluids,
                           EditorBlocksChange.EntityChange[] entities) {
        this.blocks = blocks;
        this.fluids = fluids;
        this.entities = entities;
    }

    /** Host side: the selection holding everything in {@code buffer}. */
    @Nonnull
    public static BlockSelection of(@Nonnull PrefabBuffer buffer) {
        List<EditorBlocksChange.BlockChange> blocks = new ArrayList<>();
        List<EditorBlocksChange.FluidChange> fluids = new ArrayList<>();
        List<EditorBlocksChange.EntityChange> entities = new ArrayList<>();
        buffer.newAccess().forEachRaw(IPrefabBuffer.iterateAllColumns(),
                (x, y, z, mask, blockId, chance, holder, support, rotation, filler, t) -> {
                    if (blockId != 0) {
                        blocks.add(new EditorBlocksChange.BlockChange(x, y, z, blockId, rotation));
                    }
                },
                (x, y, z, fluidId, level, t) -> fluids.add(new EditorBlocksChange.FluidChange(x, y, z, fluidId, level)),
                (x, z, holders, t) -> {
                    for (Holder<EntityStore> h : holders) {
                        TransformComponent transform = h == null ? null
                                : h.getComponent(TransformComponent.getComponentType());
                        if (transform == null) {
                            continue;
                        }
                        ModelComponent model = h.getComponent(ModelComponent.getComponentType());
                        Vector3d p = transform.getPosition();
                        entities.add(new EditorBlocksChange.EntityChange(p.x, p.y, p.z,
                                model == null || model.getModel() == null ? null : model.getModel().getModelAssetId()));
                    }
                }, null);
        return new BlockSelection(blocks.toArray(new EditorBlocksChange.BlockChange[0]),
                fluids.toArray(new EditorBlocksChange.FluidChange[0]),
                entities.toArray(new EditorBlocksChange.EntityChange[0]));
    }

    /** The selection as an editor packet (fresh arrays each call). */
    @Nonnull
    public EditorBlocksChange toPacket() {
        EditorBlocksChange packet = new EditorBlocksChange();
        packet.blocksChange = blocks.clone();
        packet.fluidsChange = fluids.clone();
        packet.entityChanges = entities.clone();
        return packet;
    }
}
