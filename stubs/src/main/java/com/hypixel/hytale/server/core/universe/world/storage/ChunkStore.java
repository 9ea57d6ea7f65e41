/*
 * Stand-in for the Hytale server's ChunkStore: a world's chunks. Each loaded chunk is an entity
 * of the chunk Store with WorldChunk, BlockChunk and ChunkColumn components, and each of its ten
 * 32-high sections is an entity with ChunkSection, EnvironmentSection and EntitySection (and a
 * FluidSection once a fluid is written). Block entities are entities of the same Store.
 *
 * Loading (always on the world thread): a chunk not yet loaded is generated with the world's
 * ChunkGenerator (flat; height, zone, biome and water read from worldgen.json in the world's folder
 * when present, see configuredGenerator; per column: Rock_Stone up to height - 5, Soil_Dirt up to height - 2, Soil_Grass
 * at height - 1, so blocks start being air at the terrain height; water of the biome's water
 * container as fluid from the terrain height up to its max height), then ChunkPreLoadProcessEvent is
 * fired with isNewlyGenerated true. A chunk saved earlier (saveAll, into the world's save folder
 * under chunks/) is read back instead, and the event says isNewlyGenerated false. Chunks stay
 * loaded until the world stops. The world tick calls loadAround for each player; async requests
 * load on the world thread.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.HostAssets;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.EventBus;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/** The chunks of a world. */
public class ChunkStore {
    /** Version number at the start of a chunk file. */
    private static final int SAVE_VERSION = 1;

    /** Level of generated water. */
    private static final byte WATER_LEVEL = 8;

    /** The component registry of chunk stores. */
    public static final ChunkStoreRegistry REGISTRY = new ChunkStoreRegistry();

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    /** Chunks whose current state is in their save file (written or read since loading). */
    private final Set<Long> saved = ConcurrentHashMap.newKeySet();
    @Nullable
    private volatile IWorldGen generator;

    /** The chunk store of {@code world}. */
    public ChunkStore(@Nonnull World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    /** The component store holding chunk, section and block entities. */
    @Nonnull
    public Store<ChunkStore> getStore() {
        return store;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }

    /** The world's generator (a flat ChunkGenerator unless the host set another). */
    @Nonnull
    public IWorldGen getGenerator() {
        IWorldGen gen = generator;
        if (gen == null) {
            synchronized (this) {
                if (generator == null) {
                    generator = configuredGenerator(world.getSavePath().resolve("worldgen.json"));
                }
                gen = generator;
            }
        }
        return gen;
    }

    /**
     * Host side: the flat generator, with "Height", "Zone", "Biome" and "WaterLevel" (Water_Source
     * from the ground up to that y) read from {@code file} when it exists; absent keys keep the
     * defaults.
     */
    @Nonnull
    private static ChunkGenerator configuredGenerator(@Nonnull Path file) {
        if (!Files.isRegularFile(file)) {
            return new ChunkGenerator();
        }
        try {
            BsonDocument d = BsonDocument.parse(Files.readString(file));
            WaterContainer water = d.containsKey("WaterLevel")
                    ? new WaterContainer(new WaterContainer.Entry(HostAssets.WATER_SOURCE, 0,
                            d.getNumber("WaterLevel").intValue()))
                    : new WaterContainer();
            int height = d.containsKey("Height") ? d.getNumber("Height").intValue() : ChunkGenerator.DEFAULT_HEIGHT;
            String zone = d.containsKey("Zone") ? d.getString("Zone").getValue() : ChunkGenerator.DEFAULT_ZONE;
            String biome = d.containsKey("Biome") ? d.getString("Biome").getValue() : ChunkGenerator.DEFAULT_BIOME;
            return new ChunkGenerator(height, zone, new Biome(biome, water));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Unreadable " + file + ": " + e.getMessage(), e);
        }
    }

    /** Host side: replaces the world's generator. */
    public void setGenerator(@Nonnull IWorldGen generator) {
        this.generator = generator;
    }

    /** The indexes of the loaded chunks (a snapshot). */
    @Nonnull
    public LongSet getChunkIndexes() {
        LongSet set = new LongOpenHashSet();
        for (Long index : chunks.keySet()) {
            set.add(index.longValue());
        }
        return set;
    }

    /** The chunk entity of a loaded chunk, or null when it is not loaded. */
    @Nullable
    public Ref<ChunkStore> getChunkReference(long index) {
        return chunks.get(index);
    }

    /** The section entity of a loaded chunk, or null when not loaded or out of range. */
    @Nullable
    public Ref<ChunkStore> getChunkSectionReference(int chunkX, int sectionY, int chunkZ) {
        if (sectionY < 0 || sectionY >= ChunkUtil.SECTIONS) {
            return null;
        }
        Ref<ChunkStore> chunk = chunks.get(ChunkUtil.indexChunk(chunkX, chunkZ));
        if (chunk == null || !chunk.isValid()) {
            return null;
        }
        ChunkColumn column = store.getComponent(chunk, ChunkColumn.getComponentType());
        return column == null ? null : column.getSections()[sectionY];
    }

    /** The section entity holding a block, or null when not loaded. */
    @Nullable
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return getChunkSectionReference(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(y),
                ChunkUtil.chunkCoordinate(z));
    }

    /** Loads (generating when new) a chunk on the world thread; completes with its entity. */
    @Nonnull
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
        return getChunkReferenceAsync(index, 0);
    }

    /** As {@link #getChunkReferenceAsync(long)}; the flags are accepted and not interpreted. */
    @Nonnull
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index, int flags) {
        Ref<ChunkStore> loaded = chunks.get(index);
        if (loaded != null) {
            return CompletableFuture.completedFuture(loaded);
        }
        if (world.isInThread()) {
            try {
                return CompletableFuture.completedFuture(loadChunk(index));
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        return CompletableFuture.supplyAsync(() -> loadChunk(index), world);
    }

    /** Loads the chunk of a section, then completes with the section's entity. */
    @Nonnull
    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int chunkX, int sectionY, int chunkZ) {
        return getChunkSectionReferenceAsync(chunkX, sectionY, chunkZ, 0);
    }

    /** As {@link #getChunkSectionReferenceAsync(int, int, int)}; flags are not interpreted. */
    @Nonnull
    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int chunkX, int sectionY, int chunkZ, int flags) {
        return getChunkReferenceAsync(ChunkUtil.indexChunk(chunkX, chunkZ), flags)
                .thenApply(ref -> getChunkSectionReference(chunkX, sectionY, chunkZ));
    }

    /**
     * Host side, world thread: loads every chunk within {@code radius} chunks (a square) of block
     * position {@code (x, z)}. The world tick calls it for each player.
     */
    public void loadAround(double x, double z, int radius) {
        int cx = ChunkUtil.chunkCoordinate(x);
        int cz = ChunkUtil.chunkCoordinate(z);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long index = ChunkUtil.indexChunk(cx + dx, cz + dz);
                if (!chunks.containsKey(index)) {
                    loadChunk(index);
                }
            }
        }
    }

    /** Host side, world thread: loads a chunk now, generating it when new; returns its entity. */
    @Nonnull
    public synchronized Ref<ChunkStore> loadChunk(long index) {
        Ref<ChunkStore> loaded = chunks.get(index);
        if (loaded != null) {
            return loaded;
        }
        int cx = ChunkUtil.xOfChunkIndex(index);
        int cz = ChunkUtil.zOfChunkIndex(index);
        WorldChunk chunk = new WorldChunk(world, cx, cz);
        Holder<ChunkStore> holder = new Holder<>();
        holder.putComponent(WorldChunk.getComponentType(), chunk);
        holder.putComponent(BlockChunk.getComponentType(), new BlockChunk());
        ChunkColumn column = new ChunkColumn();
        holder.putComponent(ChunkColumn.getComponentType(), column);
        Ref<ChunkStore> chunkRef = addEntity(store, holder);
        chunk.setReference(chunkRef);
        for (int sy = 0; sy < ChunkUtil.SECTIONS; sy++) {
            Holder<ChunkStore> section = new Holder<>();
            section.putComponent(ChunkSection.getComponentType(), new ChunkSection(cx, sy, cz));
            section.putComponent(EnvironmentSection.getComponentType(), new EnvironmentSection());
            section.putComponent(EntitySection.getComponentType(), new EntitySection());
            column.setSection(sy, addEntity(store, section));
        }
        boolean fresh = !readSaved(chunk, column);
        if (fresh) {
            generate(chunk, column);
        }
        chunks.put(index, chunkRef);
        fire(new ChunkPreLoadProcessEvent(world, chunk, fresh));
        return chunkRef;
    }

    /** The save file of a chunk: {@code <world save path>/chunks/<cx>.<cz>.chunk}, or null without a save path. */
    @Nullable
    private Path chunkFile(int cx, int cz) {
        Path save = world.getSavePath();
        return save == null ? null : save.resolve("chunks").resolve(cx + "." + cz + ".chunk");
    }

    /**
     * Host side, world thread: writes every loaded chunk that changed since it was last written
     * (all of them when {@code all}) to the world's save folder. The world calls it when it stops
     * (and may call it periodically).
     */
    public void saveAll(boolean all) {
        for (Ref<ChunkStore> ref : chunks.values()) {
            if (!ref.isValid()) {
                continue;
            }
            WorldChunk chunk = store.getComponent(ref, WorldChunk.getComponentType());
            ChunkColumn column = store.getComponent(ref, ChunkColumn.getComponentType());
            if (chunk == null || column == null) {
                continue;
            }
            boolean dirty = all || !saved.contains(chunk.getIndex());
            for (Ref<ChunkStore> s : column.getSections()) {
                ChunkSection section = s == null ? null : store.getComponent(s, ChunkSection.getComponentType());
                if (section != null && section.consumeNeedsSaving()) {
                    dirty = true;
                }
            }
            if (dirty) {
                writeChunk(chunk, column);
            }
        }
    }

    private void writeChunk(@Nonnull WorldChunk chunk, @Nonnull ChunkColumn column) {
        Path file = chunkFile(chunk.getX(), chunk.getZ());
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(tmp))))) {
                out.writeInt(SAVE_VERSION);
                for (Ref<ChunkStore> s : column.getSections()) {
                    ChunkSection section = store.getComponent(s, ChunkSection.getComponentType());
                    FluidSection fluids = store.getComponent(s, FluidSection.getComponentType());
                    writeInts(out, section == null ? null : section.rawBlocks());
                    writeBytes(out, section == null ? null : section.rawRotations());
                    writeInts(out, section == null ? null : section.rawFillers());
                    writeInts(out, fluids == null ? null : fluids.rawIds());
                    writeBytes(out, fluids == null ? null : fluids.rawLevels());
                }
                int[] positions = chunk.getBlockEntityPositions();
                out.writeInt(positions.length);
                for (int pos : positions) {
                    int y = pos >> 10;
                    int x = pos & 31;
                    int z = (pos >> 5) & 31;
                    Holder<ChunkStore> holder = chunk.getBlockComponentHolder(x, y, z);
                    out.writeInt(pos);
                    writeBytes(out, (holder == null ? "{}" : REGISTRY.serialize(holder).toJson())
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            saved.add(chunk.getIndex());
        } catch (IOException e) {
            System.err.println("[chunks] cannot save chunk " + chunk.getX() + "," + chunk.getZ() + " of "
                    + world.getName() + ": " + e);
        }
    }

    /** Reads a chunk written earlier into the new chunk entity; false when there is none. */
    private boolean readSaved(@Nonnull WorldChunk chunk, @Nonnull ChunkColumn column) {
        Path file = chunkFile(chunk.getX(), chunk.getZ());
        if (file == null || !Files.isRegularFile(file)) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            if (in.readInt() != SAVE_VERSION) {
                throw new IOException("unknown chunk file version");
            }
            for (Ref<ChunkStore> s : column.getSections()) {
                ChunkSection section = store.getComponent(s, ChunkSection.getComponentType());
                int[] blocks = readInts(in);
                byte[] rotations = readBytes(in);
                int[] fillers = readInts(in);
                int[] fluidIds = readInts(in);
                byte[] fluidLevels = readBytes(in);
                if (section != null) {
                    section.setRaw(blocks, rotations, fillers);
                }
                if (fluidIds != null) {
                    FluidSection fluids = store.ensureAndGetComponent(s, FluidSection.getComponentType());
                    if (section != null) {
                        fluids.load(section.getX(), section.getY(), section.getZ());
                    }
                    fluids.setRaw(fluidIds, fluidLevels);
                }
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int pos = in.readInt();
                byte[] raw = readBytes(in);
                String json = raw == null ? "{}" : new String(raw, StandardCharsets.UTF_8);
                chunk.setBlockComponentHolder(pos & 31, pos >> 10, (pos >> 5) & 31,
                        REGISTRY.deserialize(BsonDocument.parse(json)));
            }
            for (Ref<ChunkStore> s : column.getSections()) {
                ChunkSection section = store.getComponent(s, ChunkSection.getComponentType());
                if (section != null) {
                    section.consumeNeedsSaving();
                }
            }
            saved.add(chunk.getIndex());
            return true;
        } catch (IOException | RuntimeException e) {
            System.err.println("[chunks] cannot read " + file + " (generating it anew): " + e);
            return false;
        }
    }

    private static void writeInts(@Nonnull DataOutputStream out, @Nullable int[] a) throws IOException {
        out.writeBoolean(a != null);
        if (a != null) {
            out.writeInt(a.length);
            for (int v : a) {
                out.writeInt(v);
            }
        }
    }

    private static void writeBytes(@Nonnull DataOutputStream out, @Nullable byte[] a) throws IOException {
        out.writeBoolean(a != null);
        if (a != null) {
            out.writeInt(a.length);
            out.write(a);
        }
    }

    @Nullable
    private static int[] readInts(@Nonnull DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        int[] a = new int[in.readInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    @Nullable
    private static byte[] readBytes(@Nonnull DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        byte[] a = new byte[in.readInt()];
        in.readFully(a);
        return a;
    }

    /** Fills a new chunk from the generator's terrain height. */
    private void generate(@Nonnull WorldChunk chunk, @Nonnull ChunkColumn column) {
        IWorldGen gen = getGenerator();
        if (!(gen instanceof ChunkGenerator cg)) {
            return;
        }
        int seed = (int) world.getWorldConfig().getSeed();
        int stone = BlockType.getAssetMap().getIndexOrDefault(HostAssets.ROCK_STONE, 0);
        int dirt = BlockType.getAssetMap().getIndexOrDefault(HostAssets.SOIL_DIRT, 0);
        int grass = BlockType.getAssetMap().getIndexOrDefault(HostAssets.SOIL_GRASS, 0);
        ChunkSection[] sections = new ChunkSection[ChunkUtil.SECTIONS];
        for (int sy = 0; sy < sections.length; sy++) {
            sections[sy] = store.getComponent(column.getSections()[sy], ChunkSection.getComponentType());
        }
        int minX = ChunkUtil.minBlock(chunk.getX());
        int minZ = ChunkUtil.minBlock(chunk.getZ());
        for (int lx = 0; lx < ChunkUtil.SIZE; lx++) {
            for (int lz = 0; lz < ChunkUtil.SIZE; lz++) {
                int wx = minX + lx;
                int wz = minZ + lz;
                int height = Math.clamp(cg.getHeight(seed, wx, wz), 1, ChunkUtil.HEIGHT);
                for (int y = 0; y < height; y++) {
                    int id = y == height - 1 ? grass : y >= height - 4 ? dirt : stone;
                    sections[y >> 5].setBlock(lx, y, lz, id, 0, 0);
                }
                Biome biome = cg.getZoneBiomeResultAt(seed, wx, wz).getBiome();
                WaterContainer water = biome == null ? null : biome.getWaterContainer();
                if (water != null && water.hasEntries()) {
                    for (WaterContainer.Entry e : water.getEntries()) {
                        int fluid = BlockType.getAssetMap().getIndexOrDefault(e.getBlock(), 0);
                        int top = Math.min(e.getMaxHeight(), ChunkUtil.HEIGHT - 1);
                        for (int y = Math.max(e.getMinHeight(), height); fluid != 0 && y <= top; y++) {
                            chunk.setFluid(wx, y, wz, fluid, WATER_LEVEL);
                        }
                    }
                }
            }
        }
        for (ChunkSection s : sections) {
            s.consumeNeedsSaving();
        }
    }

    /** Host side: fires an event through the host's event bus. */
    private void fire(@Nonnull ChunkPreLoadProcessEvent event) {
        EventBus.dispatch(event);
    }

    /** Host side: adds an entity made of {@code holder}'s components to {@code store}. */
    @Nonnull
    public static Ref<ChunkStore> addEntity(@Nonnull Store<ChunkStore> store, @Nonnull Holder<ChunkStore> holder) {
        return store.addEntity(holder, AddReason.SPAWN);
    }

    /** Host side: removes an entity from its store. */
    public static void removeEntity(@Nonnull Ref<ChunkStore> ref) {
        ref.getStore().removeEntity(ref);
    }

    /** Host side: a detached copy of an entity's components. */
    @Nonnull
    public static Holder<ChunkStore> copyEntity(@Nonnull Ref<ChunkStore> ref) {
        return ref.getStore().copyEntity(ref);
    }

    /**
     * Host side, for the console verb {@code block X Y Z}: a one-line description of the block,
     * fluid and block entity at a position of {@code world} (the chunk is loaded when needed). Runs
     * on the world thread and waits for it when called from another thread.
     */
    @Nonnull
    public static String describeBlock(@Nonnull World world, int x, int y, int z) {
        if (world.isInThread()) {
            return world.getChunkStore().describeNow(x, y, z);
        }
        return CompletableFuture.supplyAsync(() -> world.getChunkStore().describeNow(x, y, z), world).join();
    }

    @Nonnull
    private String describeNow(int x, int y, int z) {
        StringBuilder sb = new StringBuilder();
        sb.append("block ").append(x).append(' ').append(y).append(' ').append(z).append(": ");
        if (y < 0 || y >= ChunkUtil.HEIGHT) {
            return sb.append("outside the world height").toString();
        }
        Ref<ChunkStore> ref = loadChunk(ChunkUtil.indexChunkFromBlock(x, z));
        WorldChunk chunk = store.getComponent(ref, WorldChunk.getComponentType());
        if (chunk == null) {
            return sb.append("chunk not loaded").toString();
        }
        BlockType type = chunk.getBlockType(x, y, z);
        sb.append(type.getId()).append(" (id ").append(chunk.getBlock(x, y, z)).append(")");
        sb.append(" rotation ").append(chunk.getRotationIndex(x, y, z));
        sb.append(" filler ").append(chunk.getFiller(x, y, z));
        int fluid = chunk.getFluidId(x, y, z);
        if (fluid == 0) {
            sb.append(" fluid none");
        } else {
            BlockType ft = BlockType.getAssetMap().getAsset(fluid);
            sb.append(" fluid ").append(ft == null ? "#" + fluid : ft.getId())
                    .append(" level ").append(chunk.getFluidLevel(x, y, z));
        }
        Ref<ChunkStore> entity = chunk.getBlockComponentEntity(x, y, z);
        if (entity == null) {
            sb.append(" entity none");
        } else {
            Holder<ChunkStore> holder = copyEntity(entity);
            sb.append(" entity ").append(REGISTRY.serialize(holder).toJson());
            ItemContainerBlock container = store.getComponent(entity, ItemContainerBlock.getComponentType());
            if (container != null && container.getItemContainer() != null) {
                ItemContainer items = container.getItemContainer();
                sb.append(" items [");
                boolean first = true;
                for (short i = 0; i < items.getCapacity(); i++) {
                    ItemStack stack = items.getItemStack(i);
                    if (stack != null && !stack.isEmpty()) {
                        sb.append(first ? "" : ", ").append(stack.getItemId()).append(" x").append(stack.getQuantity());
                        first = false;
                    }
                }
                sb.append("]");
            }
        }
        return sb.toString();
    }
}
