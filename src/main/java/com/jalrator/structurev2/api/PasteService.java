/*
 * Contract for loading prefabs and pasting them into worlds, either at once with pasteImmediate or
 * with queuePaste, which returns the queued paste's PasteInfo or an empty Optional. Queued pastes
 * can be inspected per world with pending() and latent(). Individual anchor coordinates can be
 * checked with isPasteIncomplete() and isLatent(). prefab() may return null, while prefabPath()
 * reports absence as an empty Optional.
 */
package com.jalrator.structurev2.api;

import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PasteService {

    @Nullable IPrefabBuffer prefab(@Nonnull String prefabKey, boolean fresh);

    @Nonnull Optional<Path> prefabPath(@Nonnull String prefabKey);

    int pasteImmediate(@Nonnull World world,
            int blockX,
            int bottomY,
            int blockZ,
            @Nonnull String prefabKey,
            boolean freshBuffer,
            boolean blocksOnly);

    @Nonnull Optional<PasteInfo> queuePaste(@Nonnull World world,
            @Nonnull String entryId,
            @Nonnull String prefabKey,
            int x,
            int y,
            int z,
            @Nullable String rotationName,
            boolean enforceSpawnRules);

    boolean isPasteIncomplete(@Nonnull String worldName, int x, int y, int z);

    @Nonnull List<PasteInfo> pending(@Nonnull String worldName);

    boolean isLatent(@Nonnull String worldName, int x, int y, int z);

    @Nonnull List<PasteInfo> latent(@Nonnull String worldName);
}
