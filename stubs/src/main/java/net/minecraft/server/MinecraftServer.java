// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (plain replacement: only what redstonecircuit calls).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A server without network or threads: levels by dimension key (the overworld always), a world folder, players,
 * and one {@link #tickServer()} per game tick.
 */
public class MinecraftServer implements CommandSource {
    private final Path worldDir;
    private final PrimaryLevelData worldData = new PrimaryLevelData();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager = ResourceManager.fromClassPath();
    private final RecipeManager recipeManager = new RecipeManager();
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;
    private RegistryAccess registryAccess;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        Path levelDat = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (Files.exists(levelDat)) {
            try {
                worldData.load(NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getCompound("Data"));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + levelDat, e);
            }
        }
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldData));
    }

    /** Adds a level for each given dimension that is not there yet (the overworld always is). */
    public void createLevels(Iterable<ResourceKey<Level>> dimensions) {
        for (ResourceKey<Level> key : dimensions) {
            levels.computeIfAbsent(key, k -> new ServerLevel(this, k, new DerivedLevelData(worldData)));
        }
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public RegistryAccess registryAccess() {
        if (registryAccess == null) {
            registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        }
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void tickServer() {
        tickServer(() -> true);
    }

    /** One game tick: server pre event, every level's tick, every player's tick, server post event. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) {
            level.tick(hasTimeLeft);
        }
        for (ServerPlayer player : playerList.getPlayers().toArray(new ServerPlayer[0])) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    /** Writes level.dat, every level's chunks and its dirty saved data. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        // The three flags are ignored in this stub; Minecraft uses them to choose logging and
        // flushing.
        for (ServerLevel level : levels.values()) {
            level.saveChunks();
            level.getDataStorage().save();
        }
        CompoundTag root = new CompoundTag();
        root.put("Data", worldData.createTag());
        Path levelDat = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(root, levelDat);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + levelDat, e);
        }
        return true;
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        // Minecraft's saveEverything also saves every player's data through the player list before
        // the chunks; this stub saves only the levels and level.dat.
        return saveAllChunks(suppressLog, flush, forced);
    }

    /** Logs every player out, saves, and closes the levels. */
    public void stopServer() {
        for (ServerPlayer player : playerList.getPlayers().toArray(new ServerPlayer[0])) {
            playerList.remove(player);
        }
        saveAllChunks(false, true, false);
        for (ServerLevel level : levels.values()) {
            level.close();
        }
    }

    // The dispatcher, and the server's own source, whose feedback is printed.
    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(overworld.getSharedSpawnPos()), overworld, 4, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Messages to the server's own source go to standard output here, where Minecraft writes
        // them to its log.
        System.out.println(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
