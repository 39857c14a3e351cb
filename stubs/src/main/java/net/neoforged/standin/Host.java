// Part of the stand-in host: does NeoForge's part for the mods on the classpath — constructs each @Mod class with its
// mod event bus, registers the @EventBusSubscriber classes, posts the registration and setup events, then runs a
// server with its levels (the overworld and each dimension the mods' data declares) and posts the server events.
package net.neoforged.standin;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;
import snownee.jade.api.WailaPlugin;
import snownee.jade.impl.WailaClientRegistration;

public final class Host {
    private static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("redstonecircuit:console-player".getBytes());
    private static Dist dist;
    private static final List<ModContainer> MODS = new ArrayList<>();

    private final MinecraftServer server;
    private final Console console;
    private HostModCommands hostMods;

    private Host(MinecraftServer server) {
        this.server = server;
        this.console = new Console(this);
    }

    /**
     * Loads the mods (once per JVM, as a game loads them once: the first call's {@code side} and {@code hostMods}
     * hold), then starts a server whose world lives in {@code gameDir/world}. {@code hostMods} are host mods (e.g.
     * "sable", "create") the mod list reports loaded. On the client side the console player's client runs in this
     * process too, as in single player.
     */
    public static Host start(Path gameDir, List<String> hostMods, Dist side) {
        return start(gameDir, hostMods, side, "world");
    }

    /** As {@link #start(Path, List, Dist)}, with the world in the folder {@code gameDir/<world>}. */
    public static Host start(Path gameDir, List<String> hostMods, Dist side, String world) {
        FMLPaths.setGameDir(gameDir);
        if (dist == null) {
            dist = side;
            for (String hostMod : hostMods) {
                ModList.get().add(new ModContainer(info(hostMod, hostMod), BusBuilder.builder().build()));
            }
            loadMods();
            DataLoader.load();
        }
        MinecraftServer server = new MinecraftServer(gameDir.resolve(world));
        server.getRecipeManager().replaceRecipes(DataLoader.recipes());
        List<ResourceKey<Level>> dimensions = new ArrayList<>();
        for (ResourceLocation id : ModDiscovery.dimensions()) {
            dimensions.add(ResourceKey.create(Registries.DIMENSION, id));
        }
        server.createLevels(dimensions);
        ServerLifecycleHooks.setCurrentServer(server);
        Host host = new Host(server);
        host.console.registerHostCommands(server.getCommands().getDispatcher());
        if (dist.isClient()) {
            ClientCommands.register(server.getCommands().getDispatcher());
        }
        host.hostMods = HostModCommands.register(host, server.getCommands().getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return host;
    }

    public static List<ModContainer> mods() {
        return MODS;
    }

    private static void loadMods() {
        for (ModDiscovery.FoundMod found : ModDiscovery.discover()) {
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(info(found.modId(), found.displayName()), modBus);
            ModList.get().add(container);
            MODS.add(container);
            for (String modClass : found.modClasses()) {
                construct(modClass, modBus, container);
            }
            for (String subscriber : found.subscribers()) {
                subscribe(subscriber, modBus);
            }
        }
        for (ModContainer mod : MODS) {
            for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                    BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.DATA_COMPONENT_TYPE,
                    BuiltInRegistries.RECIPE_SERIALIZER)) {
                mod.getEventBus().post(new RegisterEvent(registry));
            }
        }
        for (ModContainer mod : MODS) {
            mod.getEventBus().post(new FMLCommonSetupEvent());
            mod.getEventBus().post(new RegisterPayloadHandlersEvent());
            if (dist.isClient()) {
                mod.getEventBus().post(new EntityRenderersEvent.RegisterRenderers());
                mod.getEventBus().post(new RegisterColorHandlersEvent.Block(Minecraft.getInstance().getBlockColors()));
                mod.getEventBus().post(new RegisterClientExtensionsEvent());
                mod.getEventBus().post(new ModelEvent.RegisterAdditional(new HashSet<>()));
            }
        }
        if (dist.isClient() && ModList.get().isLoaded("jade")) {
            // Jade, once the mods are loaded, finds the @WailaPlugin classes in the scan data and loads them.
            WailaClientRegistration.loadPlugins(ModDiscovery.annotatedWith(WailaPlugin.class));
        }
    }

    /** Constructs a @Mod class with the arguments its constructor asks for, as FML does. */
    private static void construct(String className, IEventBus modBus, ModContainer container) {
        try {
            Class<?> type = Class.forName(className);
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes())
                    .map(parameter -> parameter == IEventBus.class ? modBus
                            : parameter == ModContainer.class ? container
                            : parameter == Dist.class ? dist
                            : null)
                    .toArray();
            constructor.newInstance(args);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("could not construct mod class " + className, failure);
        }
    }

    private static void subscribe(String className, IEventBus modBus) {
        try {
            Class<?> type = Class.forName(className);
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (!Arrays.asList(subscriber.value()).contains(dist)) {
                return;
            }
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException("could not load event subscriber " + className, failure);
        }
    }

    private static IModInfo info(String modId, String displayName) {
        return new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public MinecraftServer server() {
        return server;
    }

    public Console console() {
        return console;
    }

    /**
     * Runs {@code count} server ticks (and, on the client side, as many turns of the client: what the server tells
     * the client about its player, a client tick and a frame).
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            hostMods.tick();
            if (dist.isClient() && Minecraft.getInstance().player != null) {
                LocalConnection.syncPlayer();
                Minecraft.getInstance().runTick();
            }
        }
    }

    /** The console's stand-in player if it is logged in (the one a respawn made, after one), else null. */
    public ServerPlayer existingPlayer() {
        return server.getPlayerList().getPlayer(PLAYER_ID);
    }

    /**
     * The console's stand-in player, joined to the overworld on first use. On the client side its client is
     * connected first, so that what the server sends it on joining arrives.
     */
    public ServerPlayer player() {
        ServerPlayer player = existingPlayer();
        if (player == null) {
            player = new ServerPlayer(server, server.overworld(), new GameProfile(PLAYER_ID, "Player"),
                    ClientInformation.createDefault());
            if (dist.isClient()) {
                LocalConnection.join(player);
            }
            server.getPlayerList().placeNewPlayer(player);
        }
        return player;
    }

    /** Stops the server as a dedicated server does: stopping event, save and close, stopped event. */
    public void stop() {
        if (dist.isClient() && Minecraft.getInstance().player != null) {
            Minecraft.getInstance().disconnect();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
