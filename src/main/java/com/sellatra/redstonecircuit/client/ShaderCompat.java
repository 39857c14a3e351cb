package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Shader-pack compatibility: detects an active Iris shader pack and keeps track of the host blocks that are taken
 * out of the chunk mesh while shader mode is on.
 */
@OnlyIn(Dist.CLIENT)
public final class ShaderCompat {

    /** Minimum time between two reflective queries to Iris. */
    private static final long CHECK_INTERVAL_MS = 1000L;

    private ShaderCompat() {
    }

    // ----------------------------------------------------------------------------------- detection

    private static boolean lookedUp;
    private static Method getInstance;
    private static Method isShaderPackInUse;
    private static Method getConfig;
    private static Method areShadersEnabled;
    private static Object irisConfig;

    private static boolean packInUse;
    private static boolean shadersEnabled;
    private static long checkedAt;

    private static Boolean reportedPath;

    /**
     * True when a shader pack is loaded and its shaders are enabled.
     *
     * <p>A loaded pack with shaders switched off does not count.
     */
    public static boolean shaderPackInUse() {
        long now = System.currentTimeMillis();
        if (!lookedUp) {
            // Set before the lookup, so reflection is attempted only once even when it fails.
            lookedUp = true;
            lookUpIris();
            checkedAt = now;
            reportPath();
            // The first call always returns false: lookUpIris clears both flags and askIris has
            // not run. Iris is first asked on a call at least CHECK_INTERVAL_MS later.
            return shaderPath();
        }
        // If any method is missing, this stays false for the rest of the session.
        if (getInstance == null || isShaderPackInUse == null || getConfig == null || areShadersEnabled == null) {
            // No usable Iris API was found; it is not looked up again.
            return false;
        }
        // Cached between checks, e.g. at 60 frames a second Iris is asked about once a second, not
        // 60 times.
        if (now - checkedAt < CHECK_INTERVAL_MS) {
            return shaderPath();
        }
        checkedAt = now;
        askIris();
        reportPath();
        return shaderPath();
    }

    private static boolean shaderPath() {
        return packInUse && shadersEnabled;
    }

    /**
     * Finds Iris once.
     *
     * <p>Resolved by name so that Iris stays an optional runtime dependency: when it is missing, every lookup fails
     * quietly.
     */
    private static void lookUpIris() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            getInstance = api.getMethod("getInstance");
            isShaderPackInUse = api.getMethod("isShaderPackInUse");
            getConfig = api.getMethod("getConfig");
            areShadersEnabled = Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig")
                    .getMethod("areShadersEnabled");
        } catch (Throwable absent) {
            getInstance = null;
            isShaderPackInUse = null;
            getConfig = null;
            areShadersEnabled = null;
        }
        packInUse = false;
        shadersEnabled = false;
    }

    private static void askIris() {
        try {
            Object api = getInstance.invoke(null);
            Object inUse = isShaderPackInUse.invoke(api);
            // A null or non-Boolean answer counts as false.
            packInUse = inUse instanceof Boolean selected && selected;
            // The config object is fetched once and kept. If getConfig gives null, it is tried
            // again on the next check.
            if (irisConfig == null) {
                irisConfig = getConfig.invoke(api);
            }
            Object enabled = irisConfig == null ? null : areShadersEnabled.invoke(irisConfig);
            shadersEnabled = enabled instanceof Boolean on && on;
        } catch (Throwable broken) {
            // Any failure reads as shaders off until the next check.
            packInUse = false;
            shadersEnabled = false;
        }
    }

    /** Logs the shader path whenever it turns on or off. */
    private static void reportPath() {
        boolean on = shaderPath();
        // reportedPath starts null, so the first report always logs.
        if (reportedPath != null && reportedPath == on) {
            return;
        }
        reportedPath = on;
        RCConfig.LOGGER.info("[redstonecircuit] shader path: {} (pack in use={}, shaders enabled={})",
                on ? "on" : "off", packInUse, shadersEnabled);
    }

    // ------------------------------------------------------------------------------- rendering use

    /** True when a piece must be drawn as vanilla geometry this frame. */
    public static boolean vanillaGeometry() {
        return shaderPackInUse();
    }

    // --------------------------------------------------------------------- host-cube hiding

    /** Whether shader mode is currently hiding the host blocks, so that setting can be logged when it flips. */
    private static volatile boolean hidingHostCubes;

    /**
     * Whether the chunk-mesh hooks must drop the block at {@code pos}.
     *
     * <p>Does not consult any shader API; it only reads the published host set.
     */
    public static boolean skipsBlock(BlockPos pos, @Nullable BlockPos origin) {
        // The flag is read first, so the host set is ignored whenever hiding is off.
        return hidingHostCubes && HostCubeSkip.skips(hidden, pos, origin);
    }

    /** Hook/position pairs already logged, so each is logged once. */
    private static final Set<String> MESH_SKIPS = ConcurrentHashMap.newKeySet();

    /**
     * Stops the mesh-skip log accepting new entries once it is this large (see {@link #noteMeshSkip(String, BlockPos)}),
     * so the set cannot grow without bound.
     */
    private static final int MESH_SKIP_LOG_LIMIT = 4096;

    /** Skips observed once the mesh-skip log is full. */
    private static final AtomicLong MESH_SKIPS_SUPPRESSED = new AtomicLong();

    /**
     * Reports that a chunk-mesh hook just dropped a block, once per position per hook.
     *
     * <p>Only when debug logging is on.
     */
    public static void noteMeshSkip(String hook, BlockPos pos) {
        if (!RCConfig.debugLog()) {
            return;
        }

        String key = hook + "@" + pos.asLong();
        if (MESH_SKIPS.contains(key)) {
            return;
        }
        // Once the set is full, no new keys are added. Repeats of already logged keys still return
        // early above.
        if (MESH_SKIPS.size() >= MESH_SKIP_LOG_LIMIT) {
            // Only the first suppressed skip logs. Later ones only raise the counter.
            if (MESH_SKIPS_SUPPRESSED.getAndIncrement() == 0) {
                RCConfig.LOGGER.info("[redstonecircuit] mesh skip log full at {} position(s); the rest are counted only",
                        MESH_SKIP_LOG_LIMIT);
            }
            return;
        }
        if (MESH_SKIPS.add(key)) {
            RCConfig.LOGGER.info("[redstonecircuit] mesh skip ({}) at {}", hook, pos.toShortString());
        }
    }

    /** Remembers which mesh hooks have been reported, so each is logged once. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Upper bound on host blocks listed in a single debug entry.
     *
     * <p>The count is always the full number, so nothing is silently missing from it.
     */
    private static final int HIDDEN_LOG_LIMIT = 8;

    /** Reports, once per {@code hook}, that it is hiding host blocks. */
    public static void noteHookUsed(String hook) {
        if (REPORTED.add(hook)) {
            RCConfig.LOGGER.info("[redstonecircuit] shader-mode mesh hook '{}' is hiding host blocks", hook);
        }
    }

    /** Set the first time Sodium's mesher asks for its block renderer. */
    private static final AtomicBoolean SODIUM_MESHER = new AtomicBoolean();

    /**
     * Records that Sodium's chunk mesher is the one building sections, logging it once.
     *
     * <p>Called from the mesher's threads on every lookup, so it only flips a flag.
     */
    public static void noteSodiumMesher() {
        if (SODIUM_MESHER.compareAndSet(false, true)) {
            RCConfig.LOGGER.info("[redstonecircuit] Sodium's chunk mesher is building sections");
        }
    }

    /** The blocks whose host cube is currently off the mesh. Replaced wholesale, never mutated in place. */
    private static volatile Set<Long> hidden = Set.of();

    /**
     * Publishes the current host blocks and whether they are hidden, and marks every section whose host set changed
     * for rebuild.
     *
     * @return whether the host set or the hiding flag actually changed
     */
    public static boolean publishHosts(List<BlockPos> hosts, boolean hiding) {
        // Sized so the hosts fit without rehashing.
        Set<Long> next = new HashSet<>(hosts.size() * 2);
        for (BlockPos pos : hosts) {
            next.add(pos.asLong());
        }

        Set<Long> previous = hidden;
        boolean hidingChanged = hiding != hidingHostCubes;
        // Unchanged set and flag: no log, no publish, no section marked.
        if (!hidingChanged && next.equals(previous)) {
            return false;
        }
        if (hiding && !hidingHostCubes) {
            RCConfig.LOGGER.info("[redstonecircuit] shader mode: drawing {} host blocks ourselves, out of the mesh",
                    next.size());
        } else if (!hiding && hidingHostCubes) {
            RCConfig.LOGGER.info("[redstonecircuit] shader mode off: host blocks are back in the mesh");
        }

        if (!next.isEmpty() && RCConfig.debugLog()) {
            logHiddenSet(next);
        }

        // The set is written before the flag. A mesher thread that reads the flag as true through
        // the volatile write then sees the new set whole, since the set is immutable and replaced,
        // not edited.
        hidden = Set.copyOf(next);
        hidingHostCubes = hiding;

        Minecraft minecraft = Minecraft.getInstance();
        // Still published, but with no level renderer there are no sections to mark.
        if (minecraft.levelRenderer == null) {
            return true;
        }
        // Every new host has to leave the compiled mesh, and every host that is gone has to come back into it.
        for (long packed : next) {
            if (!previous.contains(packed)) {
                markSectionDirty(minecraft, BlockPos.of(packed));
            }
        }
        for (long packed : previous) {
            if (!next.contains(packed)) {
                markSectionDirty(minecraft, BlockPos.of(packed));
            }
        }
        return true;
    }

    /** Names the blocks off the mesh, up to {@link #HIDDEN_LOG_LIMIT} of them. */
    private static void logHiddenSet(Set<Long> hosts) {
        StringBuilder line = new StringBuilder("[redstonecircuit] hiding ").append(hosts.size())
                .append(" host block(s): ");
        int printed = 0;
        for (long packed : hosts) {
            // E.g. 11 hosts print 8 positions, then ", +3 more".
            if (printed == HIDDEN_LOG_LIMIT) {
                line.append(", +").append(hosts.size() - printed).append(" more");
                break;
            }
            if (printed > 0) {
                line.append(", ");
            }
            line.append(BlockPos.of(packed).toShortString());
            printed++;
        }
        RCConfig.LOGGER.info("{}", line);
    }

    /** Rebuilds every compiled section at once. */
    public static void rebuildEverything() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }

    private static void markSectionDirty(Minecraft minecraft, BlockPos pos) {
        minecraft.levelRenderer.setSectionDirty(
                pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }
}
