/*
 * Holds every setting as a key in one ordered map of defaults, and binds a JsonConfig file to it
 * when load is called. Reads go through current, which asks the file for the key using the kind of
 * that key's default (boolean, int, float widened to double, string list or string). The typed
 * accessors cast that answer, some clamping it to a range. The builders near the end combine
 * several accessors into limit and option records, and argb joins a hex colour key with an alpha
 * key. Nothing is cached, so every accessor re-reads the file's current value.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.config.JsonConfig;
import com.sellatra.redstonecircuit.structure.PayloadLimits;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructureRelease;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's settings: one JSON file in the config folder, read through {@link JsonConfig}. Every key is named like
 * its accessor; until {@link #load} runs (or when a key is unreadable) the accessors answer the defaults.
 */
public final class RCConfig {
    public static final Logger LOGGER = LoggerFactory.getLogger("redstonecircuit");
    public static final String FILE_NAME = "redstonecircuit.json";

    /** When the goggles overlay draws hosts. */
    public enum OverlayMode { GOGGLES, ALWAYS, OFF }

    /**
     * The kind of each default decides how current reads the key and what bool or integer cast it
     * to. Writing 8.0 where an int accessor expects 8 would make its cast throw
     * ClassCastException. The LinkedHashMap keeps keys() in the order listed below.
     */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();

    static {
        // This default is taken from BuildFlags rather than fixed here.
        DEFAULTS.put("debugLog", BuildFlags.defaultDebugLog());
        DEFAULTS.put("verboseSolverLog", false);
        DEFAULTS.put("verboseRenderLog", false);
        DEFAULTS.put("traceCarrier", false);
        DEFAULTS.put("traceCarrierSolve", false);
        DEFAULTS.put("traceSyncGroup", false);
        DEFAULTS.put("validateHosts", true);
        DEFAULTS.put("hostConductsStrongPower", true);
        DEFAULTS.put("solverCoalesceNotifications", true);
        // The accessor clamps whatever is read to the range 1 to 32.
        DEFAULTS.put("solverCascadeLimit", 8);
        DEFAULTS.put("solverSpinWarnPerTick", 64);
        DEFAULTS.put("showInnerComponents", true);
        DEFAULTS.put("forceOverlayDraw", false);
        // Stored as a string; overlayMode upper-cases it and falls back to GOGGLES for any name it
        // does not know.
        DEFAULTS.put("hostOverlayMode", "GOGGLES");
        DEFAULTS.put("hostOverlayAlpha", 170);
        // Six hex digits of RGB with no alpha; the alpha comes from hostOverlayAlpha, and argb
        // joins the two.
        DEFAULTS.put("hostOverlayColor", "9FB6FF");
        DEFAULTS.put("hostOverlayFrameAlpha", 255);
        DEFAULTS.put("hostOverlayFrameColor", "9FB6FF");
        DEFAULTS.put("superconductorFrameColor", "FF8C00");
        DEFAULTS.put("placerCreatesStructures", true);
        DEFAULTS.put("adoptWorldComponents", true);
        DEFAULTS.put("carriedInsertPriority", true);
        DEFAULTS.put("carriedJade", true);
        DEFAULTS.put("carrierEnabled", true);
        DEFAULTS.put("carrierBlockDrops", true);
        DEFAULTS.put("carrierFreezeWorldIo", false);
        DEFAULTS.put("carrierNotifyStructureNeighbours", true);
        DEFAULTS.put("carrierSolveEnabled", true);
        DEFAULTS.put("carrierStructureSignals", true);
        DEFAULTS.put("carrierPoseHeartbeatTicks", 20);
        DEFAULTS.put("carrierPoseSampleTicks", 2);
        DEFAULTS.put("carrierSelfHealCheckPerTick", 8);
        DEFAULTS.put("carrierSolveMaxComponentsPerTick", 256);
        DEFAULTS.put("carrierSolveMaxNodesPerCarrier", 4096);
        // Per-axis size; structurePayloadLimits also derives the volume cap from it as the cube,
        // 48 giving 110592 cells.
        DEFAULTS.put("structureMaxSize", 48);
        DEFAULTS.put("structureMaxNestingDepth", 1);
        DEFAULTS.put("structureCaptureMigrateSlots", true);
        // An empty list, so current reads this key as a list of strings; each entry is a block id
        // resolved by structureCaptureBlacklist.
        DEFAULTS.put("structureCaptureBlacklist", List.of());
        DEFAULTS.put("structureReleaseBlocksPerTick", 4096);
        DEFAULTS.put("structureReleaseConflictGuard", true);
        DEFAULTS.put("structureAllowCopy", true);
        DEFAULTS.put("structureCaptureContextShell", true);
        DEFAULTS.put("structureInjectionLimitTicks", 2);
        DEFAULTS.put("structureManualEntryLimit", 16);
        DEFAULTS.put("structureManualPulseTicks", 10);
        DEFAULTS.put("structureManualCooldownTicks", 4);
        // A Double default, so current reads it through getFloat and widens the result.
        DEFAULTS.put("structureManualRange", 8.0D);
        DEFAULTS.put("structureMaxLoadedColumns", 64);
        DEFAULTS.put("structureMaxLoadedPockets", 16);
        DEFAULTS.put("structurePocketSounds", true);
        DEFAULTS.put("structurePocketSyncEnvironment", true);
        DEFAULTS.put("structurePreviewBytes", 262144);
        DEFAULTS.put("structurePreviewCells", 32768);
        DEFAULTS.put("structurePreviewCached", true);
        DEFAULTS.put("structurePreviewCull", true);
        DEFAULTS.put("structurePreviewFaces", true);
        DEFAULTS.put("structurePreviewIconDetail", true);
    }

    /**
     * Null until load runs; until then current answers defaults and set does nothing.
     */
    private static JsonConfig config;

    private RCConfig() {}

    /** Reads (or writes fresh) the config file in {@code configDir}. */
    public static void load(Path configDir) {
        // Each call replaces the previous instance, so later reads see the newly loaded file.
        config = JsonConfig.load(configDir.resolve(FILE_NAME), DEFAULTS);
    }

    /**
     * Yields keys in the order they were put into DEFAULTS.
     */
    public static Iterable<String> keys() {
        return DEFAULTS.keySet();
    }

    /**
     * Null for a key that has no default.
     */
    public static Object defaultValue(String key) {
        return DEFAULTS.get(key);
    }

    /** The value in force for {@code key}, of the same kind as its default. */
    public static Object current(String key) {
        Object fallback = DEFAULTS.get(key);
        // An unknown key has no fallback and yields null, whether or not a file is loaded.
        if (config == null || fallback == null) {
            return fallback;
        }
        if (fallback instanceof Boolean bool) {
            return config.getBoolean(key, bool);
        }
        if (fallback instanceof Integer number) {
            return config.getInt(key, number);
        }
        if (fallback instanceof Double number) {
            // Float precision applies: 8.0 comes back as 8.0, but 0.1 comes back as
            // 0.10000000149011612.
            return (double) config.getFloat(key, number.floatValue());
        }
        if (fallback instanceof List<?> list) {
            // The default list is turned into strings so the fallback has the same shape as a read
            // list.
            return config.getStringList(key, list.stream().map(String::valueOf).toList());
        }
        // Every other default, in practice the strings, is read as a string.
        return config.getString(key, String.valueOf(fallback));
    }

    public static void set(String key, Object value) {
        // Keys without a default and calls before load are ignored; the value is passed on without
        // being checked against the default's kind.
        if (config != null && DEFAULTS.containsKey(key)) {
            config.put(key, value);
        }
    }

    private static boolean bool(String key) {
        // Unboxing cast; a key whose default is not a Boolean throws ClassCastException here.
        return (Boolean) current(key);
    }

    private static int integer(String key) {
        // Same for Integer defaults.
        return (Integer) current(key);
    }

    public static boolean debugLog() { return bool("debugLog"); }
    public static boolean verboseSolverLog() { return bool("verboseSolverLog"); }
    public static boolean verboseRenderLog() { return bool("verboseRenderLog"); }
    public static boolean traceCarrier() { return bool("traceCarrier"); }
    public static boolean traceCarrierSolve() { return bool("traceCarrierSolve"); }
    public static boolean traceSyncGroup() { return bool("traceSyncGroup"); }
    public static boolean validateHosts() { return bool("validateHosts"); }
    public static boolean hostConductsStrongPower() { return bool("hostConductsStrongPower"); }
    public static boolean solverCoalesceNotifications() { return bool("solverCoalesceNotifications"); }
    /**
     * Math.clamp keeps the value within 1 to 32: 0 becomes 1, 100 becomes 32.
     */
    public static int solverCascadeLimit() { return Math.clamp(integer("solverCascadeLimit"), 1, 32); }
    public static int solverSpinWarnPerTick() { return integer("solverSpinWarnPerTick"); }
    public static boolean showInnerComponents() { return bool("showInnerComponents"); }
    public static boolean forceOverlayDraw() { return bool("forceOverlayDraw"); }
    public static boolean placerCreatesStructures() { return bool("placerCreatesStructures"); }
    public static boolean adoptWorldComponents() { return bool("adoptWorldComponents"); }
    public static boolean carriedInsertPriority() { return bool("carriedInsertPriority"); }
    public static boolean carriedJade() { return bool("carriedJade"); }
    public static boolean carrierEnabled() { return bool("carrierEnabled"); }
    public static boolean carrierBlockDrops() { return bool("carrierBlockDrops"); }
    public static boolean carrierFreezeWorldIo() { return bool("carrierFreezeWorldIo"); }
    public static boolean carrierNotifyStructureNeighbours() { return bool("carrierNotifyStructureNeighbours"); }
    public static boolean carrierSolveEnabled() { return bool("carrierSolveEnabled"); }
    public static boolean carrierStructureSignals() { return bool("carrierStructureSignals"); }
    public static int carrierPoseHeartbeatTicks() { return integer("carrierPoseHeartbeatTicks"); }
    public static int carrierPoseSampleTicks() { return integer("carrierPoseSampleTicks"); }
    public static int carrierSelfHealCheckPerTick() { return integer("carrierSelfHealCheckPerTick"); }
    public static int carrierSolveMaxComponentsPerTick() { return integer("carrierSolveMaxComponentsPerTick"); }
    public static int carrierSolveMaxNodesPerCarrier() { return integer("carrierSolveMaxNodesPerCarrier"); }
    public static int structureMaxSize() { return integer("structureMaxSize"); }
    public static boolean structureAllowCopy() { return bool("structureAllowCopy"); }
    public static boolean structureCaptureContextShell() { return bool("structureCaptureContextShell"); }
    public static int structureInjectionLimitTicks() { return integer("structureInjectionLimitTicks"); }
    public static int structureManualEntryLimit() { return integer("structureManualEntryLimit"); }
    public static int structureManualPulseTicks() { return integer("structureManualPulseTicks"); }
    public static int structureManualCooldownTicks() { return integer("structureManualCooldownTicks"); }
    /**
     * Direct cast, since this key's default is the only Double.
     */
    public static double structureManualRange() { return (Double) current("structureManualRange"); }
    public static int structureMaxLoadedColumns() { return integer("structureMaxLoadedColumns"); }
    public static int structureMaxLoadedPockets() { return integer("structureMaxLoadedPockets"); }
    public static boolean structurePocketSounds() { return bool("structurePocketSounds"); }
    public static boolean structurePocketSyncEnvironment() { return bool("structurePocketSyncEnvironment"); }
    public static int structurePreviewBytes() { return integer("structurePreviewBytes"); }
    public static int structurePreviewCells() { return integer("structurePreviewCells"); }
    public static boolean structurePreviewCached() { return bool("structurePreviewCached"); }
    public static boolean structurePreviewCull() { return bool("structurePreviewCull"); }
    public static boolean structurePreviewFaces() { return bool("structurePreviewFaces"); }
    public static boolean structurePreviewIconDetail() { return bool("structurePreviewIconDetail"); }
    /**
     * Negative depths become 0.
     */
    public static int structureMaxNestingDepth() { return Math.max(0, integer("structureMaxNestingDepth")); }
    public static boolean structureCaptureMigrateSlots() { return bool("structureCaptureMigrateSlots"); }
    /**
     * At least 1 block per tick: 0 or a negative value becomes 1.
     */
    public static int structureReleaseBlocksPerTick() { return Math.max(1, integer("structureReleaseBlocksPerTick")); }
    public static boolean structureReleaseConflictGuard() { return bool("structureReleaseConflictGuard"); }

    /** The payload bounds in force: {@link #structureMaxSize()} per axis, and its cube. */
    public static PayloadLimits structurePayloadLimits() {
        // The axis is at least 1, and the cube is computed in long and then capped. For example 48
        // gives 110592, while 2000 gives 8000000000, which is cut to 2147483647. The manual-entry
        // bound comes from PayloadLimits.DEFAULT, not from structureManualEntryLimit.
        int axis = Math.max(1, structureMaxSize());
        return new PayloadLimits(axis, (int) Math.min(Integer.MAX_VALUE, (long) axis * axis * axis),
                PayloadLimits.DEFAULT.maxManualEntries());
    }

    /** The blocks named in {@code structureCaptureBlacklist}; names no block answers to are skipped. */
    private static Set<Block> structureCaptureBlacklist() {
        // The LinkedHashSet drops duplicate names before Set.copyOf makes the result unmodifiable.
        Set<Block> blocks = new LinkedHashSet<>();
        for (Object name : (List<?>) current("structureCaptureBlacklist")) {
            // tryParse gives null for a malformed id, and getOptional gives nothing for a
            // well-formed id with no block; both are skipped without error.
            ResourceLocation id = ResourceLocation.tryParse(String.valueOf(name));
            if (id != null) {
                BuiltInRegistries.BLOCK.getOptional(id).ifPresent(blocks::add);
            }
        }
        return Set.copyOf(blocks);
    }

    public static StructureCapture.Limits structureCaptureLimits() {
        // Rebuilt on every call from the values in force, so a change made through set shows up
        // the next time.
        return new StructureCapture.Limits(structurePayloadLimits(), structureCaptureBlacklist(),
                structureMaxNestingDepth(), structureCaptureMigrateSlots());
    }

    public static StructureRelease.Options structureReleaseOptions() {
        // Built from the clamped accessors, so the release rate is at least 1.
        return new StructureRelease.Options(structureReleaseBlocksPerTick(), structureReleaseConflictGuard());
    }

    public static OverlayMode overlayMode() {
        try {
            // Locale.ROOT keeps the case mapping independent of the system locale, so "always"
            // matches ALWAYS anywhere.
            return OverlayMode.valueOf(String.valueOf(current("hostOverlayMode")).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return OverlayMode.GOGGLES;
        }
    }

    /** ARGB of the overlay's fill. */
    public static int hostOverlayColor() {
        return argb("hostOverlayColor", "hostOverlayAlpha");
    }

    /** ARGB of the overlay's frame. */
    public static int hostOverlayFrameColor() {
        return argb("hostOverlayFrameColor", "hostOverlayFrameAlpha");
    }

    /** ARGB of a superconductor's frame. */
    public static int superconductorFrameColor() {
        // Shares the frame's alpha key rather than having its own.
        return argb("superconductorFrameColor", "hostOverlayFrameAlpha");
    }

    private static int argb(String colorKey, String alphaKey) {
        int rgb;
        try {
            // Parsed as hex and masked to the low 24 bits. "9FB6FF" gives 0x9FB6FF, "7F9FB6FF"
            // keeps only 0x9FB6FF, and "-1" gives 0xFFFFFF. "FF9FB6FF" exceeds int range, throws,
            // and lands in the fallback.
            rgb = Integer.parseInt(String.valueOf(current(colorKey)), 16) & 0xFFFFFF;
        } catch (NumberFormatException malformed) {
            // The fallback parses the key's default, which is a six-digit hex string.
            rgb = Integer.parseInt((String) DEFAULTS.get(colorKey), 16);
        }
        // Alpha is clamped to 0 to 255 and shifted into the top byte: alpha 170 with 9FB6FF gives
        // 0xAA9FB6FF.
        return (Math.clamp(integer(alphaKey), 0, 255) << 24) | rgb;
    }
}
