// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (plain replacement: only what redstonecircuit calls).
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.TickPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** A level run by the server: ticks time, weather, scheduled block ticks, block entities and entities. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final boolean tickTime;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final Path chunksFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerLevelData levelData) {
        super(dimension, false, levelData);
        this.server = server;
        this.serverLevelData = levelData;
        this.tickTime = dimension == Level.OVERWORLD;
        this.dataStorage = new DimensionDataStorage(storageFolder(server, dimension).resolve("data"), server.registryAccess());
        this.chunksFile = storageFolder(server, dimension).resolve("region").resolve("chunks.dat");
        loadChunks();
    }

    /** Reads back the chunks (states, block entities, waiting block ticks) the last save wrote. */
    private void loadChunks() {
        if (!Files.exists(chunksFile)) {
            return;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(chunksFile, NbtAccounter.unlimitedHeap());
            ListTag saved = root.getList("chunks", Tag.TAG_COMPOUND);
            for (int i = 0; i < saved.size(); i++) {
                CompoundTag chunk = saved.getCompound(i);
                getChunk(chunk.getInt("xPos"), chunk.getInt("zPos")).load(chunk, registryAccess());
            }
            ListTag ticks = root.getList("block_ticks", Tag.TAG_COMPOUND);
            for (int i = 0; i < ticks.size(); i++) {
                CompoundTag tick = ticks.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(tick.getString("i"));
                if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                    getBlockTicks().schedule(new BlockPos(tick.getInt("x"), tick.getInt("y"), tick.getInt("z")),
                            BuiltInRegistries.BLOCK.get(id), getGameTime() + tick.getLong("t"), TickPriority.byValue(tick.getInt("p")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + chunksFile, e);
        }
    }

    /** Writes every chunk of this level, with its waiting block ticks, into the world folder. */
    public void saveChunks() {
        // Minecraft keeps chunks in region .mca files; this stub writes every chunk of the level
        // and the waiting block ticks into one gzipped chunks.dat, with t holding each tick's
        // delay from the game time at save, which loadChunks adds back to the game time when it
        // reads the file.
        CompoundTag root = new CompoundTag();
        ListTag saved = new ListTag();
        for (LevelChunk chunk : chunks()) {
            saved.add(chunk.save(registryAccess()));
        }
        root.put("chunks", saved);
        ListTag ticks = new ListTag();
        for (LevelTicks.Waiting<Block> waiting : getBlockTicks().waiting(getGameTime())) {
            CompoundTag tick = new CompoundTag();
            tick.putString("i", BuiltInRegistries.BLOCK.getKey(waiting.type()).toString());
            tick.putInt("x", waiting.pos().getX());
            tick.putInt("y", waiting.pos().getY());
            tick.putInt("z", waiting.pos().getZ());
            tick.putLong("t", waiting.delay());
            tick.putInt("p", waiting.priority().getValue());
            ticks.add(tick);
        }
        root.put("block_ticks", ticks);
        try {
            Files.createDirectories(chunksFile.getParent());
            NbtIo.writeCompressed(root, chunksFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + chunksFile, e);
        }
    }

    /** Where a dimension keeps its files, as Minecraft lays them out. */
    private static Path storageFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        if (dimension == Level.OVERWORLD) {
            return root;
        } else if (dimension == Level.NETHER) {
            return root.resolve("DIM-1");
        } else if (dimension == Level.END) {
            return root.resolve("DIM1");
        }
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() {
        // Always the origin in this stub; Minecraft reads the spawn position from the level data.
        return BlockPos.ZERO;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        // Minecraft asks its entity manager whether entities may tick at the position; this stub
        // only checks isLoaded.
        return isLoaded(pos);
    }

    public void setDayTime(long time) {
        serverLevelData.setDayTime(time);
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(weatherTime);
        serverLevelData.setThunderTime(weatherTime);
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
    }

    /** One tick of this level, between LevelTickEvent.Pre and .Post. */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        if (tickTime) {
            serverLevelData.setGameTime(serverLevelData.getGameTime() + 1);
            // Day time advances every tick here, where Minecraft skips it when the doDaylightCycle
            // game rule is off.
            serverLevelData.setDayTime(serverLevelData.getDayTime() + 1);
            // Weather advances here whatever the doWeatherCycle game rule says, a rule Minecraft
            // checks before changing the weather.
            advanceWeatherCycle();
        }
        // Only scheduled block ticks run in this method; the fluid ticks and random block ticks of
        // Minecraft's level tick are not run here.
        getBlockTicks().tick(getGameTime(), 65536, this::tickBlock);
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved()) {
                entities.remove(entity);
            } else if (!(entity instanceof ServerPlayer)) {
                entity.tick();
            }
        }
        tickBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    private void tickBlock(BlockPos pos, net.minecraft.world.level.block.Block block) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.tick(this, pos, random);
        }
    }

    /** Counts the weather timers down and flips rain and thunder when they run out. */
    private void advanceWeatherCycle() {
        ServerLevelData d = serverLevelData;
        int clear = d.getClearWeatherTime();
        if (clear > 0) {
            d.setClearWeatherTime(clear - 1);
            d.setThunderTime(d.isThundering() ? 0 : 1);
            d.setRainTime(d.isRaining() ? 0 : 1);
            d.setThundering(false);
            d.setRaining(false);
            return;
        }
        int thunder = d.getThunderTime();
        if (thunder > 0) {
            if (--thunder == 0) {
                d.setThundering(!d.isThundering());
            }
        } else {
            thunder = d.isThundering() ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        }
        d.setThunderTime(thunder);
        int rain = d.getRainTime();
        if (rain > 0) {
            if (--rain == 0) {
                d.setRaining(!d.isRaining());
            }
        } else {
            rain = d.isRaining() ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        }
        d.setRainTime(rain);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player && !players.contains(player)) {
            players.add(player);
        }
        return super.addFreshEntity(entity);
    }

    /** Takes a player out of this level (logout or change of dimension). */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        entityRemoved(player);
    }

    @Override
    public void entityRemoved(Entity entity) {
        super.entityRemoved(entity);
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
        }
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity e : entities) {
            if (e.getUUID().equals(id)) {
                return e;
            }
        }
        return null;
    }
}
