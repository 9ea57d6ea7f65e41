/*
 * Sorts block types into editor or helper markers, the editor-empty placeholder and air. Every
 * name test first strips any namespace prefix up to the first colon and lower-cases with the root
 * locale. It then matches by substring, so an id such as "ns:Prefab_Marker_Red" counts as a
 * helper.
 */
package com.jalrator.structurev2.place;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Classifies {@link BlockType}s for the placement pipeline: editor-helper
 * markers, the editor-empty placeholder, and empty (air) blocks.
 */
public final class BlockClassifier {

    private BlockClassifier() {}

    /**
     * {@code true} only for editor-helper/marker/anchor blocks (editor_anchor,
     * editor_helper, prefab_marker, prefab_settings, generator_settings,
     * prefab_spawner). A {@code null} or empty type yields {@code false}.
     * <p>
     * {@code editor_empty} is explicitly excluded (see {@link #isEditorEmpty}).
     */
    public static boolean isEditorOrHelper(@Nullable BlockType type) {
        // EMPTY is ruled out by identity before its id is ever read.
        if (type == null || type == BlockType.EMPTY || type.getId() == null) return false;
        String lower = stripNamespace(type.getId()).toLowerCase(Locale.ROOT);
        // Checked before the helper tokens, so an id containing both editor_empty and a helper
        // token is never counted as a helper.
        if (isEditorEmptyName(lower)) return false;
        return lower.contains("editor_anchor")
                || lower.contains("editor_helper")
                || lower.contains("prefab_marker")
                || lower.contains("prefab_settings")
                || lower.contains("generator_settings")
                || lower.contains("prefab_spawner");
    }

    /**
     * {@code true} only for the editor-empty placeholder
     * ({@code editor_empty_…}), matched on the namespace-stripped, lower-cased id.
     */
    public static boolean isEditorEmpty(@Nullable BlockType type) {
        if (type == null || type.getId() == null) return false;
        return isEditorEmptyName(stripNamespace(type.getId()).toLowerCase(Locale.ROOT));
    }

    /**
     * {@code true} when the block is air (id 0 or {@link BlockType#EMPTY},
     * or the bare name {@code empty}).
     */
    public static boolean isEmptyBlock(int blockId, @Nullable BlockType type) {
        // Id 0 counts as air whatever the type, even a null one.
        if (blockId == 0) return true;
        if (type == BlockType.EMPTY) return true;
        // Unlike the helper checks, this is an exact, case-insensitive name match, so "ns:Empty"
        // matches but "empty_slab" does not.
        return type != null && type.getId() != null
                && "empty".equalsIgnoreCase(stripNamespace(type.getId()));
    }

    /**
     * Lower-cased, namespace-stripped block-type id, or {@code ""} when the
     * type is null or name-less.
     */
    public static String bareLowerId(@Nullable BlockType type) {
        // The empty string lets callers compare or test the result without a null check.
        if (type == null || type.getId() == null) return "";
        return stripNamespace(type.getId()).toLowerCase(Locale.ROOT);
    }

    /** Shared "is this the editor-empty exemption" check over an already-normalised name. */
    private static boolean isEditorEmptyName(String lower) {
        return lower.contains("editor_empty");
    }

    private static String stripNamespace(String id) {
        // Only the text after the first colon is kept, and an id without one is returned
        // unchanged; for example "a:b:c" becomes "b:c".
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }
}
