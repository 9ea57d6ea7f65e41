/*
 * Stand-in for the Hytale server's ChunkColumn: the component of a chunk entity listing its ten
 * section entities (bottom to top). While a section is live its reference is set; the section
 * holders are only used for sections that are not live (never, in this stand-in: all ten sections
 * of a loaded chunk are live, so getSectionHolders() is null).
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The sections of a chunk. */
public class ChunkColumn implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ChunkColumn> TYPE =
            ChunkStore.REGISTRY.register("ChunkColumn", ChunkColumn.class, ChunkColumn::new);

    @SuppressWarnings("unchecked")
    private final Ref<ChunkStore>[] sections = new Ref[ChunkUtil.SECTIONS];
    @Nullable
    private Holder<ChunkStore>[] sectionHolders;

    @Nonnull
    public static ComponentType<ChunkStore, ChunkColumn> getComponentType() {
        return TYPE;
    }

    /** The section references, index = section y (0..9); an entry is null when not live. */
    @Nonnull
    public Ref<ChunkStore>[] getSections() {
        return sections;
    }

    /** The holders of sections that are not live, or null when there are none. */
    @Nullable
    public Holder<ChunkStore>[] getSectionHolders() {
        return sectionHolders;
    }

    /** Host side: sets the live reference of section {@code sy}. */
    public void setSection(int sy, @Nullable Ref<ChunkStore> ref) {
        sections[sy] = ref;
    }

    /** A copy with the same references. */
    public ChunkColumn clone() {
        ChunkColumn c = new ChunkColumn();
        System.arraycopy(sections, 0, c.sections, 0, sections.length);
        c.sectionHolders = sectionHolders == null ? null : sectionHolders.clone();
        return c;
    }
}
