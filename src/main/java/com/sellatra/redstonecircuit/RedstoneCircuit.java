/*
 * Wires the mod into NeoForge and drives its server-side work. The constructor loads the config
 * and registers blocks and payloads on the mod bus, then subscribes handlers and static listeners
 * on the game bus. Each server level gets a watchdog pass before its tick and the circuit, device
 * and wire updates after it. The server start solves stored components. The server stop and player
 * logout drop the memory kept per dimension and per player.
 */
package com.sellatra.redstonecircuit;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.blueprint.BlueprintRestore;
import com.sellatra.redstonecircuit.carrier.CarriedSelection;
import com.sellatra.redstonecircuit.carrier.CarrierInteraction;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.client.ConfigScreen;
import com.sellatra.redstonecircuit.compat.physics.PhysicsCompat;
import com.sellatra.redstonecircuit.logic.BlockAnswerCache;
import com.sellatra.redstonecircuit.logic.ExtenderDeadlines;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.SolverLog;
import com.sellatra.redstonecircuit.logic.SolverNotifications;
import com.sellatra.redstonecircuit.logic.SyncGroups;
import com.sellatra.redstonecircuit.logic.WeatherDetectorWearer;
import com.sellatra.redstonecircuit.logic.WrenchSelection;
import com.sellatra.redstonecircuit.network.HostSync;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.structure.StructureCommand;
import com.sellatra.redstonecircuit.structure.StructureReleaseTickHandler;
import com.sellatra.redstonecircuit.structure.pocket.PocketCommand;
import com.sellatra.redstonecircuit.structure.pocket.PocketTickHandler;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The mod's entry point, constructed by NeoForge with the mod event bus. It joins the parts that nothing else
 * starts: the registers, the config, the payloads, the {@code /rc} commands, the game-bus handlers and the per-tick
 * drivers of the server levels.
 */
@Mod(RedstoneCircuit.MOD_ID)
public final class RedstoneCircuit {
    public static final String MOD_ID = "redstonecircuit";

    public RedstoneCircuit(IEventBus modBus, ModContainer container, Dist dist) {
        RCConfig.load(FMLPaths.CONFIGDIR.get());
        RCRegistry.register(modBus);
        // Payload registration waits for the mod bus event, so RCNetwork::register is added as a
        // listener rather than called here.
        modBus.addListener(RCNetwork::register);
        PhysicsCompat.init();

        NeoForge.EVENT_BUS.register(new StructureReleaseTickHandler());
        NeoForge.EVENT_BUS.register(new PocketTickHandler());
        NeoForge.EVENT_BUS.register(new CarrierBlockDrops());
        NeoForge.EVENT_BUS.register(new InnerRedstoneInteraction());
        // A Class is registered, not an instance, so NeoForge subscribes only the static handler
        // methods of CarrierInteraction.
        NeoForge.EVENT_BUS.register(CarrierInteraction.class);
        NeoForge.EVENT_BUS.register(new WeatherDetectorWearer());
        NeoForge.EVENT_BUS.addListener(RedstoneCircuit::registerCommands);
        NeoForge.EVENT_BUS.addListener(RedstoneCircuit::watchLevel);
        NeoForge.EVENT_BUS.addListener(RedstoneCircuit::solveLoadedLevels);
        NeoForge.EVENT_BUS.addListener(RedstoneCircuit::tickLevel);
        NeoForge.EVENT_BUS.addListener(RedstoneCircuit::forgetLevels);
        NeoForge.EVENT_BUS.addListener(RedstoneCircuit::forgetPlayer);
        // The factory is registered only on the client distribution, so a dedicated server never
        // builds a ConfigScreen.
        if (dist.isClient()) {
            container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new ConfigScreen(parent));
        }
    }

    /**
     * For example, id("clock") gives redstonecircuit:clock.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * The structure, pocket and physics subcommands all hang under one root literal, so they are
     * reached as /rc followed by their own literal.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("rc");
        StructureCommand.attach(root);
        PocketCommand.attach(root);
        PhysicsCompat.attach(root);
        // Registration happens after all three attach calls because the dispatcher builds its node
        // tree from the builder at this point.
        event.getDispatcher().register(root);
    }

    /**
     * Runs in the Pre phase, before the level ticks and so before tickLevel's work on the same
     * level; client levels fail the instanceof and are skipped.
     */
    private static void watchLevel(LevelTickEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level) {
            InnerRedstoneNetwork.watchdog(level);
        }
    }

    /** The stored components of the world just loaded are solved before its first tick. */
    private static void solveLoadedLevels(ServerStartedEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            InnerRedstoneNetwork.solveLoaded(level);
        }
    }

    /**
     * Runs in the Post phase, after the level's own tick, on server levels only; the five updates
     * run in this fixed order every tick.
     */
    private static void tickLevel(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        InnerRedstoneNetwork.tick(level);
        ClockBlock.tickStanding(level);
        ExtenderBlock.tickStanding(level);
        SyncGroups.tick(level);
        SurfaceWireBlock.refreshCarriedSheets(level);
    }

    /** The per-level state kept in memory goes with the server. */
    private static void forgetLevels(ServerStoppedEvent event) {
        // Each level's stores are cleared by its dimension key; the solver notifications, solver
        // log and provisional physics state are not tied to a level and are cleared once after the
        // loop.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            CarrierStore.clear(level);
            CarrierStore.forgetDeferred(level.dimension());
            BlueprintRestore.forgetAll(level.dimension());
            HostSync.forget(level.dimension());
            BlockAnswerCache.clear(level.dimension());
            ExtenderDeadlines.clear(level.dimension());
        }
        SolverNotifications.clearAll();
        SolverLog.clear();
        PhysicsCompat.clearProvisional();
    }

    /** What is kept in memory for a player goes when the player leaves. */
    private static void forgetPlayer(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only a ServerPlayer carries this state; the two selection maps are keyed by UUID, while
        // the wrench selection is cleared through the player itself.
        if (event.getEntity() instanceof ServerPlayer player) {
            CarriedSelection.forget(player.getUUID());
            CarrierInteraction.forget(player.getUUID());
            WrenchSelection.clear(player);
        }
    }
}
