/*
 * Stand-in for the Hytale server's Model: an entity's model, the model asset id at a scale with
 * its random attachment choices.
 */
package com.hypixel.hytale.server.core.asset.type.model.config;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A model instance: asset id, scale, attachments. */
public class Model {
    private final String modelAssetId;
    private final float scale;
    @Nullable
    private final Map<String, String> randomAttachmentIds;

    /** A model of asset {@code modelAssetId}. */
    public Model(@Nonnull String modelAssetId, float scale, @Nullable Map<String, String> randomAttachmentIds) {
        this.modelAssetId = modelAssetId;
        this.scale = scale;
        this.randomAttachmentIds = randomAttachmentIds == null ? null : Map.copyOf(randomAttachmentIds);
    }

    /** A model of {@code asset} at {@code scale} with these attachments. */
    @Nonnull
    public static Model createScaledModel(@Nonnull ModelAsset asset, float scale,
                                          @Nullable Map<String, String> randomAttachmentIds) {
        return new Model(asset.getId(), scale, randomAttachmentIds);
    }

    @Nonnull
    public String getModelAssetId() {
        return modelAssetId;
    }

    public float getScale() {
        return scale;
    }

    /** Attachment slot to chosen attachment id; may be null or empty. */
    @Nullable
    public Map<String, String> getRandomAttachmentIds() {
        return randomAttachmentIds;
    }
}
