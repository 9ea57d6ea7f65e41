/*
 * Sends one player a client-side preview of a prefab's blocks, fluids and entities. The
 * package-level send resolves the key to a path through AdminServices and loads it with
 * PrefabStore; on any lookup or load failure it falls back to clear. Both paths end in the private
 * send, which builds a single BuilderToolPrefabPreview packet: a non-null selection fills it from
 * toPacket(), fixed camera values and applyTint, while null leaves it empty. applyTint starts from
 * constant defaults and overwrites them with the biome tint of the player's block column and the
 * water tint of the environment there, stopping at the first missing piece.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.builtin.buildertools.prefabeditor.PrefabEditSessionManager;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.protocol.packets.interface_.EditorBlocksChange;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.util.ColorParseUtil;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.prefab.PrefabLoadException;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.api.blocks.WorldBlocks;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Renders a prefab's blocks via the {@code BuilderToolPrefabPreview} packet
 * ({@code BlockSelection.toPacket()}), sent only to the viewing player with an
 * uncached write. Clearing sends an empty packet. Biome and water tints are
 * sampled at the viewing player's position.
 */
final class Sv2PrefabPreview {

	private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
	/**
	 * Computed once at class load. The & 0xFFFFFF drops the alpha byte so the value is RGB only,
	 * the same form applyTint builds for sampled water tints.
	 */
	private static final int DEFAULT_BIOME_TINT =
			ColorParseUtil.colorToARGBInt(PrefabEditSessionManager.DEFAULT_TINT) & 0xFFFFFF;
	/**
	 * The water fallback comes from the environment returned by Environment.getUnknownFor and is
	 * masked to RGB in the same way.
	 */
	private static final int DEFAULT_WATER_TINT =
			ColorParseUtil.colorToARGBInt(Environment.getUnknownFor("").getWaterTint()) & 0xFFFFFF;

	private Sv2PrefabPreview() {}

	/** Loads the prefab and sends the render; unknown or unloadable → clear. */
	static void send(@Nonnull PlayerRef playerRef, @Nonnull AdminServices services, @Nonnull String prefabKey) {
		// An empty Optional means the key does not resolve to a prefab file, so the viewer's
		// previous render is cleared rather than left showing.
		Optional<Path> path = services.prefabPath(prefabKey);
		if (path.isEmpty()) {
			clear(playerRef);
			return;
		}
		BlockSelection selection;
		try {
			// Load errors, including ones wrapped in CompletionException, are caught below and
			// logged only at fine level; the player just sees the preview cleared.
			selection = PrefabStore.get().getPrefab(path.get());
		} catch (PrefabLoadException | CompletionException | IllegalStateException e) {
			LOGGER.atFine().withCause(e)
					.log("[StructureV2] Preview load failed for %s", prefabKey);
			clear(playerRef);
			return;
		}
		// With two arguments this resolves to the private send(PlayerRef, BlockSelection)
		// overload.
		send(playerRef, selection);
	}

	/** Empty packet → client clears the render. */
	static void clear(@Nonnull PlayerRef playerRef) {
		// A null selection makes the private send skip every packet field and write the empty
		// packet.
		send(playerRef, (BlockSelection) null);
	}

	private static void send(@Nonnull PlayerRef playerRef, @Nullable BlockSelection selection) {
		// A new packet is built on every call, so nothing from an earlier preview carries over.
		BuilderToolPrefabPreview packet = new BuilderToolPrefabPreview();
		if (selection != null) {
			// Fixed preview camera and scale settings.
			packet.tilt = 23;
			packet.spinSpeed = 27;
			packet.previewScale = 100;
			// Only the block, fluid and entity changes are copied from the editor packet; the rest
			// of it is discarded.
			EditorBlocksChange editorPacket = selection.toPacket();
			packet.blocksChange = editorPacket.blocksChange;
			packet.fluidsChange = editorPacket.fluidsChange;
			packet.entityChanges = editorPacket.entityChanges;
			// Tint lookup runs only for a non-null selection, so a clear never touches the entity
			// or chunk stores.
			applyTint(playerRef, packet);
		}
		// With no packet handler, the packet is dropped without any error or log.
		PacketHandler handler = playerRef.getPacketHandler();
		if (handler != null) {
			handler.writeNoCache(packet);
		}
	}

	/** Biome tint + water tint at the viewer's position; keeps the defaults on any miss. */
	private static void applyTint(@Nonnull PlayerRef playerRef, @Nonnull BuilderToolPrefabPreview packet) {
		// The defaults are set first so every early return below still leaves valid tints in the
		// packet.
		packet.biomeTint = DEFAULT_BIOME_TINT;
		packet.waterTint = DEFAULT_WATER_TINT;
		Ref<EntityStore> ref = playerRef.getReference();
		// A player with no entity reference, or whose store has no world, keeps both defaults.
		if (ref == null) return;
		Store<EntityStore> store = ref.getStore();
		World world = store.getExternalData().getWorld();
		if (world == null) return;
		Vector3d pos = playerRef.getTransform().getPosition();
		// Coordinates are floored rather than truncated, so negative positions land on the correct
		// block: x = -0.5 gives -1, not 0.
		int x = MathUtil.floor(pos.x);
		int y = MathUtil.floor(pos.y);
		int z = MathUtil.floor(pos.z);
		BlockChunk blockChunk = WorldBlocks.blockChunkAt(world, x, z);
		if (blockChunk == null) return;
		// Columns are indexed within a 32-wide chunk. floorMod keeps local coordinates in 0..31,
		// so world x = -1 gives lx = 31 and x = 33 gives 1.
		int lx = Math.floorMod(x, 32);
		int lz = Math.floorMod(z, 32);
		// The biome tint is read per column, so y is not used. Once set, it stays even if the
		// water lookup below finds nothing.
		packet.biomeTint = blockChunk.getTint(lx, lz);
		// An id of 0 from environmentIdAt is still looked up in the asset map. A null asset or a
		// null water tint keeps the default water tint.
		Environment environment = Environment.getAssetMap().getAsset(environmentIdAt(world, x, y, z));
		if (environment != null) {
			Color water = environment.getWaterTint();
			if (water != null) {
				// Packs the channels into 0xRRGGBB with no alpha. Red 0x12, green 0x34 and blue
				// 0x56 give 0x123456, and each & 0xFF keeps only 8 bits per channel.
				packet.waterTint = (water.red & 0xFF) << 16 | (water.green & 0xFF) << 8 | (water.blue & 0xFF);
			}
		}
	}

	/** Environment id at a world block; 0 when the section is missing. */
	private static int environmentIdAt(@Nonnull World world, int x, int y, int z) {
		Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
		// A missing or invalidated section reference returns 0 instead of reading a component.
		if (sectionRef == null || !sectionRef.isValid()) return 0;
		EnvironmentSection section = world.getChunkStore().getStore()
				.getComponent(sectionRef, EnvironmentSection.getComponentType());
		// The world coordinates are passed to section.get unchanged.
		return section == null ? 0 : section.get(x, y, z);
	}
}
