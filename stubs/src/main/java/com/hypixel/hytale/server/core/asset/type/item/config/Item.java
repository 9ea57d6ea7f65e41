/*
 * Stand-in for the Hytale server's Item: an item asset. An item may list states (file field
 * "State", an object whose keys are the state names); each state is an item of its own with id
 * "*" + baseId + "_State_" + stateName, registered in the same map. An item may name the interaction
 * type each input runs (file field "Interactions", e.g. {"Use": "StructureV2:CompassMenu"}); its
 * states run the same ones. See HostAssets for the format.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.IndexedAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.server.core.asset.type.HostAssets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An item asset. */
public class Item implements JsonAssetWithMap<String, IndexedAssetMap<Item>> {
    private final String id;
    /** State name to state item id. */
    private final Map<String, String> stateItems;
    /** The base item's id when this item is a state of it, else null. */
    @Nullable
    private final String baseId;
    /** Input name (an InteractionType name) to interaction type id. */
    private final Map<String, String> interactions;

    /**
     * Host side: an item with the given states (state name to state item id) and interactions
     * (input name to interaction type id).
     */
    public Item(@Nonnull String id, @Nonnull Map<String, String> stateItems, @Nullable String baseId,
                @Nonnull Map<String, String> interactions) {
        this.id = id;
        this.stateItems = Collections.unmodifiableMap(new LinkedHashMap<>(stateItems));
        this.baseId = baseId;
        this.interactions = Map.copyOf(interactions);
    }

    @Nonnull
    public static IndexedAssetMap<Item> getAssetMap() {
        return HostAssets.items();
    }

    public String getId() {
        return id;
    }

    /** The state of this item that item id {@code itemId} shows, or null when it is none of them. */
    @Nullable
    public String getStateForItem(@Nullable String itemId) {
        if (itemId == null) {
            return null;
        }
        for (Map.Entry<String, String> e : stateItems.entrySet()) {
            if (e.getValue().equals(itemId)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The item id of this item's state {@code state}, or null when it has no such state. */
    @Nullable
    public String getItemIdForState(@Nullable String state) {
        return state == null ? null : stateItems.get(state);
    }

    /** Host side: the interaction type id input {@code input} runs, or null when it runs none. */
    @Nullable
    public String getInteraction(@Nonnull String input) {
        return interactions.get(input);
    }

    /** Host side: the id of the item this one is a state of, or null for a base item. */
    @Nullable
    public String getBaseId() {
        return baseId;
    }
}
