package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Gate for every optional physics integration; calls into {@code PhysicsCompatBackend} by reflection. */
public final class PhysicsCompat {

    public static final String MOD_SABLE = "sable";
    public static final String MOD_CREATE = "create";
    public static final String MOD_AERONAUTICS_BUNDLED = "aeronautics_bundled";
    public static final String MOD_AERONAUTICS = "aeronautics";
    public static final String MOD_SIMULATED = "simulated";

    /**
     * This must match the backend's fully qualified name exactly. It is only resolved by
     * Class.forName, so a rename breaks nothing at compile time.
     */
    private static final String BACKEND = "com.sellatra.redstonecircuit.compat.physics.PhysicsCompatBackend";

    // The backend lookup runs once; a null backendClass is cached too.
    private static boolean backendLookupDone;
    @Nullable
    private static Class<?> backendClass;

    private PhysicsCompat() {}

    /** Idempotent. */
    public static void init() {
        if (initialised) {
            return;
        }
        // This is set before the lookup, so init runs at most once, even when the backend is
        // absent.
        initialised = true;
        Class<?> backend = backend();
        if (backend == null) {
            return;
        }
        invoke(backend, "init");
    }

    private static boolean initialised;

    /** Lets a placed product block ride a Create contraption. Does nothing without the backend or Create. */
    public static void installProductCarrier() {
        // This reads the field, not backend(). Until init() or another backend() call has done the
        // lookup, this does nothing.
        if (backendClass == null || !createLoaded()) {
            return;
        }
        invoke(backendClass, "installProductCarrier");
    }

    /** Ticks the products carried on sub-levels. Does nothing without the backend or Sable. */
    public static void tickCarriedProducts(ServerLevel level, ServerLevel pocket) {
        // A null level or pocket is dropped here, so the backend is never called with one.
        if (backendClass == null || !sableLoaded() || level == null || pocket == null) {
            return;
        }
        invoke(backendClass, "tickCarriedProducts",
                new Class<?>[]{ServerLevel.class, ServerLevel.class}, level, pocket);
    }

    /**
     * The redstone signal a carried neighbour offers at {@code pos} toward {@code worldDirection}.
     *
     * @return the signal level, or 0 if Sable or the backend is absent or nothing answers.
     */
    public static int carriedSignalAt(ServerLevel level, BlockPos pos, Direction worldDirection, boolean strong) {
        // Unlike carriedAnalogAt, a null direction is rejected here.
        if (backendClass == null || !sableLoaded() || level == null || pos == null || worldDirection == null) {
            return 0;
        }
        Object answer = invoke(
                backendClass,
                "carriedSignalAt",
                new Class<?>[]{ServerLevel.class, BlockPos.class, Direction.class, boolean.class},
                level,
                pos,
                worldDirection,
                strong);
        // A failed or void call returns null, which falls through to 0.
        return answer instanceof Integer value ? value : 0;
    }

    /**
     * The analog output a carried neighbour offers at {@code pos}.
     *
     * @return the value, or 0 if Sable or the backend is absent or nothing answers.
     */
    public static int carriedAnalogAt(ServerLevel level, BlockPos pos, Direction worldDirection) {
        // worldDirection is not checked, so a null direction reaches the backend.
        if (backendClass == null || !sableLoaded() || level == null || pos == null) {
            return 0;
        }
        Object answer = invoke(
                backendClass,
                "carriedAnalogAt",
                new Class<?>[]{ServerLevel.class, BlockPos.class, Direction.class},
                level,
                pos,
                worldDirection);
        return answer instanceof Integer value ? value : 0;
    }

    /** Places a single-block structure from {@code stack}; {@code true} if the backend placed it. */
    public static boolean placeSingleBlockStructure(ServerLevel level, BlockPos drawnTarget, Direction out,
            ItemStack stack) {
        if (backendClass == null || !sableLoaded() || level == null || drawnTarget == null || out == null
                || stack == null || stack.isEmpty()) {
            return false;
        }
        Object answer = invoke(
                backendClass,
                "placeSingleBlockStructure",
                new Class<?>[]{ServerLevel.class, BlockPos.class, Direction.class, ItemStack.class},
                level,
                drawnTarget,
                out,
                stack);
        // A null or non-Boolean answer counts as not placed.
        return answer instanceof Boolean placed && placed;
    }

    /** Asks the backend to purge a holding chunk; returns its text answer, or {@code null}. */
    @Nullable
    public static String purgeHoldingChunk(ServerLevel level, int chunkX, int chunkZ) {
        if (backendClass == null || !sableLoaded() || level == null) {
            return null;
        }
        Object answer = invoke(
                backendClass,
                "purgeHoldingChunk",
                new Class<?>[]{ServerLevel.class, int.class, int.class},
                level,
                chunkX,
                chunkZ);
        return answer instanceof String text ? text : null;
    }

    /** Tells the backend that a host block was stored at {@code pos}. */
    public static void hostBlockStored(ServerLevel level, BlockPos pos, Block block) {
        // This is the only carrier call that needs just one of Sable or Create. The others here
        // need Sable.
        if (backendClass == null || !(sableLoaded() || createLoaded())) {
            return;
        }
        invoke(backendClass, "hostBlockStored",
                new Class<?>[]{ServerLevel.class, BlockPos.class, Block.class}, level, pos, block);
    }

    /** The carrier's pose as rendered at {@code partialTick}, or {@code null} where there is none. */
    @Nullable
    public static CarrierPose renderPoseOf(Level level, CarrierId carrier, float partialTick) {
        // Only sub-level carriers have a render pose here. Any other carrier gets null without
        // calling the backend.
        if (backendClass == null || !sableLoaded() || level == null || carrier == null || !carrier.isSubLevel()) {
            return null;
        }
        Object result = invoke(backendClass, "renderPoseOf",
                new Class<?>[]{Level.class, CarrierId.class, float.class},
                level, carrier, partialTick);
        return result instanceof CarrierPose pose ? pose : null;
    }

    /** Diagnostic lines about the block at {@code pos}; empty when the backend is absent or gives none. */
    public static List<String> physicsReport(ServerLevel level, BlockPos pos) {
        if (backendClass == null) {
            return List.of();
        }
        Object result = invoke(
                backendClass, "physicsReport", new Class<?>[]{ServerLevel.class, BlockPos.class}, level, pos);
        if (result instanceof List<?> lines) {
            // Elements are converted with String.valueOf, so a null line shows as "null" and
            // non-strings use toString.
            return lines.stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    /**
     * Diagnostic lines about the carriers in {@code level}.
     *
     * @return the lines to show, or empty when physics compatibility is not built into this jar.
     */
    public static List<String> carrierReport(ServerLevel level) {
        if (backendClass == null) {
            return List.of();
        }
        Object result = invoke(
                backendClass, "carrierReport", new Class<?>[]{ServerLevel.class}, level);
        if (result instanceof List<?> lines) {
            return lines.stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    /** {@code /rc physics <pos>} and {@code /rc carrier}: print the backend's reports, or why there are none. */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("physics")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(c -> print(c, physicsReport(c.getSource().getLevel(),
                                BlockPosArgument.getBlockPos(c, "pos"))))));
        root.then(Commands.literal("carrier")
                .executes(c -> print(c, carrierReport(c.getSource().getLevel()))));
    }

    private static int print(CommandContext<CommandSourceStack> context, List<String> lines) {
        CommandSourceStack source = context.getSource();
        // An empty report is shown as the unavailability reason. Returning 0 makes the command
        // count as failed.
        if (lines.isEmpty()) {
            source.sendFailure(Component.literal(unavailableReason()));
            return 0;
        }
        for (String line : lines) {
            // false keeps the lines from being broadcast to other operators.
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // On success the command result is the number of lines printed.
        return lines.size();
    }

    /** Drops the backend's provisional carrier records, which belong to the world that stopped. */
    public static void clearProvisional() {
        if (backendClass != null) {
            // Without a backend there are no provisional records to drop.
            invoke(backendClass, "clearProvisional");
        }
    }

    /** The player-facing form of a provisional carrier id. */
    public static String provisionalDescription(CarrierId carrier) {
        if (backendClass == null) {
            return "(compat half not built into this jar)";
        }
        Object result = invoke(
                backendClass, "provisionalDescription", new Class<?>[]{CarrierId.class}, carrier);
        // A null answer from a failed call gets this fallback rather than null.
        return result instanceof String s ? s : "(unknown provisional identity)";
    }

    public static boolean sableLoaded() {
        return loaded(MOD_SABLE);
    }

    public static boolean createLoaded() {
        return loaded(MOD_CREATE);
    }

    public static boolean aeronauticsLoaded() {
        return loaded(MOD_AERONAUTICS_BUNDLED)
                || loaded(MOD_AERONAUTICS)
                || loaded(MOD_SIMULATED);
    }

    /** Whether the compat half could be loaded. */
    public static boolean backendAvailable() {
        // This triggers the one-time lookup if nothing has done so yet.
        return backend() != null;
    }

    /** Whether the compat half is available AND Sable or Create is installed. */
    public static boolean active() {
        return backendAvailable() && (sableLoaded() || createLoaded());
    }

    /** A one-line description for logs. */
    public static String describe() {
        String mods = "sable=" + sableLoaded()
                + ", create=" + createLoaded()
                + ", aeronautics=" + aeronauticsLoaded();
        if (!backendAvailable()) {
            // Without Sable or Create the backend is never looked up, so its absence says nothing about the jar.
            return "physics-compat=" + (sableLoaded() || createLoaded() ? "not-built-into-this-jar" : "off")
                    + " (" + mods + ")";
        }
        return "physics-compat=" + (active() ? "on" : "off") + " (" + mods + ")";
    }

    /** Why physics compatibility does not work in this instance, phrased for the player. */
    public static String unavailableReason() {
        // The jar-related reason is given only when a physics mod is present but the backend is
        // not. Otherwise the reason is that no physics mod is installed.
        if (!backendAvailable() && (sableLoaded() || createLoaded())) {
            return "physics compatibility is not built into this jar (the nested Sable/Create jars were not"
                    + " found at build time) - see neoforge/libs/README.md";
        }
        return "neither Sable nor Create is installed - " + describe();
    }

    public static boolean loaded(String modId) {
        ModList mods = ModList.get();
        // A null ModList counts as "not loaded", so these checks are usable before the mod list
        // exists.
        return mods != null && mods.isLoaded(modId);
    }

    /** The backend class, or {@code null} if it is unavailable. Resolved at most once. */
    @Nullable
    private static Class<?> backend() {
        if (!backendLookupDone) {
            // The flag is set before the attempt, so a missing or broken backend is looked up only
            // once and stays null.
            backendLookupDone = true;
            if (!sableLoaded() && !createLoaded()) {
                RCConfig.LOGGER.info("[redstonecircuit] physics compat: {} (no optional physics mod installed)",
                        describe());
            } else {
                // Looked up by name so this class loads without the backend.
                try {
                    // true runs the backend's static initialiser now. A failure there is an
                    // ExceptionInInitializerError, a LinkageError, and is caught below.
                    backendClass = Class.forName(
                            BACKEND, true, PhysicsCompat.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError absentOrUnusable) {
                    RCConfig.LOGGER.info("[redstonecircuit] physics compat: {} is not available ({})",
                            BACKEND, absentOrUnusable.toString());
                    backendClass = null;
                }
            }
        }
        return backendClass;
    }

    /** Backend calls whose failure has already been logged. */
    private static final Set<String> REPORTED_BACKEND_FAILURES =
            ConcurrentHashMap.newKeySet();
    private static final AtomicInteger BACKEND_FAILURES =
            new AtomicInteger();

    /** How many backend calls have failed. */
    public static int backendFailureCount() {
        return BACKEND_FAILURES.get();
    }

    /** Backend methods already resolved, by name. */
    private static final Map<String, Method> BACKEND_METHODS = new ConcurrentHashMap<>();

    /**
     * Calls a static backend method. A failure is counted and logged once per method name.
     *
     * @return the value, or {@code null} for a {@code void} method or a failed call.
     */
    @Nullable
    private static Object invoke(Class<?> owner, String name, Class<?>[] parameterTypes, Object... args) {
        try {
            // The cache is keyed by name only, so each backend method name used here must be
            // called with one parameter list. An overload would reuse whichever was resolved
            // first.
            Method method = BACKEND_METHODS.get(name);
            if (method == null) {
                method = owner.getMethod(name, parameterTypes);
                BACKEND_METHODS.put(name, method);
            }
            // The receiver is null because backend methods are static. An exception thrown inside
            // the backend arrives wrapped in InvocationTargetException.
            return method.invoke(null, args);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
                | RuntimeException | LinkageError failed) {
            BACKEND_FAILURES.incrementAndGet();
            // Every failure is counted, but only the first failure of each method name is logged.
            if (REPORTED_BACKEND_FAILURES.add(name)) {
                RCConfig.LOGGER.warn("[redstonecircuit] physics compat: {}.{} failed ({})"
                                + "; further failures of this call are counted rather than logged"
                                + " - see backendFailureCount()",
                        BACKEND, name, failed);
            }
            return null;
        }
    }

    @Nullable
    private static Object invoke(Class<?> owner, String name) {
        // This is for backend methods that take no arguments, such as init and clearProvisional.
        return invoke(owner, name, new Class<?>[0]);
    }
}
