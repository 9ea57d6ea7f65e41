/*
 * Stand-in for the Hytale protocol's BuilderToolPrefabPreview packet: asks the client to render a
 * spinning preview of some blocks (an empty packet clears the preview). Printed with its counts,
 * camera values and tints.
 */
package com.hypixel.hytale.protocol.packets.buildertools;

import com.hypixel.hytale.protocol.packets.interface_.EditorBlocksChange;

import java.util.Locale;

import javax.annotation.Nullable;

/** The prefab preview render packet. */
public class BuilderToolPrefabPreview {
    public int tilt;
    public int spinSpeed;
    public int previewScale;
    @Nullable
    public EditorBlocksChange.BlockChange[] blocksChange;
    @Nullable
    public EditorBlocksChange.FluidChange[] fluidsChange;
    @Nullable
    public EditorBlocksChange.EntityChange[] entityChanges;
    /** 0xRRGGBB. */
    public int biomeTint;
    /** 0xRRGGBB. */
    public int waterTint;

    @Override
    public String toString() {
        return String.format(Locale.ROOT,
                "blocks=%d fluids=%d entities=%d tilt=%d spin=%d scale=%d biomeTint=#%06x waterTint=#%06x",
                blocksChange == null ? 0 : blocksChange.length, fluidsChange == null ? 0 : fluidsChange.length,
                entityChanges == null ? 0 : entityChanges.length, tilt, spinSpeed, previewScale,
                biomeTint & 0xFFFFFF, waterTint & 0xFFFFFF);
    }
}
