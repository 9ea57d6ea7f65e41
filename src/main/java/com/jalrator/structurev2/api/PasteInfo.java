/*
 * Immutable record of one paste: world, prefab key, anchor block, rotation name and covered block
 * box.
 */
package com.jalrator.structurev2.api;

import javax.annotation.Nonnull;

public record PasteInfo(
        @Nonnull String worldName,
        @Nonnull String prefabKey,
        int anchorX,
        int anchorY,
        int anchorZ,
        @Nonnull String rotation,
        @Nonnull BlockBox bounds
) {}
