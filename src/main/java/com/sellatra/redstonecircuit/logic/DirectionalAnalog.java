package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.RCConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Asks blocks that implement Simulated's {@code IDirectionalAnalogOutput} for their analogue output
 * on a given side, {@code getAnalogOutputSignalFrom(state, level, pos, direction)}.
 *
 * <p>The interface is reached through reflection, so nothing here needs Simulated to be loaded.
 * When it is absent, or the block does not implement the interface, this answers {@code 0} and the
 * caller's plain comparator answer stands.</p>
 */
public final class DirectionalAnalog {

    /**
     * The interface is named as a string, so this class compiles and loads without Simulated
     * present.
     */
    private static final String INTERFACE = "dev.simulated_team.simulated.api.IDirectionalAnalogOutput";
    private static final String METHOD = "getAnalogOutputSignalFrom";

    /** Per block class, resolved once. */
    private static final Map<Class<?>, Object> METHODS = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap holds no null values, and a null from computeIfAbsent stores nothing. This
     * marker lets a miss be cached.
     */
    private static final Object NONE = new Object();

    private static volatile boolean interfaceResolved;

    @Nullable private static volatile Class<?> interfaceClass;

    private static volatile boolean failureLogged;

    private DirectionalAnalog() {}

    /**
     * {@code block}'s answer on the side {@code facing} names, clamped to {@code 0..15}, or {@code 0}
     * when it has none to give - it is not that block's interface, or Simulated is not loaded.
     */
    public static int analogOutputFrom(
            @Nullable BlockState state,
            @Nullable Level level,
            @Nullable BlockPos pos,
            @Nullable Direction facing) {

        if (state == null || level == null || pos == null || facing == null) return 0;

        Block block = state.getBlock();
        Object resolved = methodFor(block);
        // NONE is not a Method, so every cached miss ends here with 0.
        if (!(resolved instanceof Method method)) return 0;

        try {
            Object answer = method.invoke(block, state, level, pos, facing);
            // A non-Integer result gives 0, and an Integer is held to 0..15, so 20 reads as 15.
            return answer instanceof Integer i ? Math.max(0, Math.min(15, i)) : 0;
        } catch (IllegalAccessException | InvocationTargetException
                | RuntimeException | LinkageError failed) {
            /* Only the first failure is logged, so a failing block does not flood the log. */
            if (!failureLogged) {
                failureLogged = true;
                RCConfig.LOGGER.warn(
                        "[redstonecircuit] asking {} for its directional analogue output failed, "
                                + "so inner comparators read the plain question instead: {}",
                        block, failed.toString());
            }
            return 0;
        }
    }

    /** Whether this block implements the directional interface and can be asked through it. */
    public static boolean answersDirectionally(@Nullable Block block) {
        return block != null && methodFor(block) != NONE;
    }

    /**
     * The block's own {@code getAnalogOutputSignalFrom}, or {@link #NONE} when it is not
     * that block's interface, or Simulated is not loaded.
     *
     * <p>{@code NONE} is cached per class as the method is, so an absent answer is not looked up
     * again on every read.</p>
     */
    private static Object methodFor(Block block) {
        // The cache is keyed by class, so every instance of a block class shares one lookup.
        // Entries are never removed.
        return METHODS.computeIfAbsent(block.getClass(), key -> {
            Class<?> api = interfaceType();
            if (api == null || !api.isInstance(block)) return NONE;
            try {
                return api.getMethod(
                        METHOD,
                        BlockState.class,
                        Level.class,
                        BlockPos.class,
                        Direction.class);
            } catch (NoSuchMethodException | RuntimeException | LinkageError missing) {
                // A failed lookup is cached as NONE and is not retried for that class.
                return NONE;
            }
        });
    }

    @Nullable
    private static Class<?> interfaceType() {
        // Double-checked locking. interfaceClass is written before the volatile flag, so a reader
        // that sees the flag set also sees the class.
        if (!interfaceResolved) {
            synchronized (DirectionalAnalog.class) {
                if (!interfaceResolved) {
                    Class<?> found = null;
                    try {
                        // Passing false loads the class without running its static initialisers.
                        found = Class.forName(INTERFACE, false,
                                DirectionalAnalog.class.getClassLoader());
                    } catch (ClassNotFoundException | LinkageError absent) {
                        // An absent interface is remembered as null and is not looked up again.
                        found = null;
                    }
                    interfaceClass = found;
                    interfaceResolved = true;
                }
            }
        }
        return interfaceClass;
    }
}
