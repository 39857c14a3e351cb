package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.network.StructurePreviews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The client's structure borders, per dimension, as announced by the server.
 *
 * <p>Each announcement replaces what a dimension had; an empty one removes it.
 * Everything is forgotten on logging out.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT)
public final class StructurePreviewClient {

    /** Dimension -> the entries last announced for it. */
    private static final Map<ResourceKey<Level>, List<StructurePreviews.Entry>> BORDERS = new HashMap<>();

    /** The last description logged per dimension, so an unchanged announcement is not logged again. */
    private static final Map<ResourceKey<Level>, String> LAST_LOGGED = new HashMap<>();

    /** Adopt a dimension's entries; an empty list removes them. */
    public static void accept(ResourceKey<Level> dimension, List<StructurePreviews.Entry> entries) {
        // An empty list is removed rather than stored; borders() returns an empty list for it
        // either way.
        if (entries.isEmpty()) {
            BORDERS.remove(dimension);
        } else {
            // Replace the whole list.
            BORDERS.put(dimension, entries);
        }
        // Log only when the description changed.
        String line = describe(entries);
        // The line is recorded even for "none", so a repeated empty announcement is not logged
        // twice.
        String previous = LAST_LOGGED.put(dimension, line);
        // The first announcement in a dimension has no previous line and is always logged when
        // debug logging is on.
        if (!line.equals(previous) && RCConfig.debugLog()) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] structure border: {} border(s) in {}: {}",
                    entries.size(), dimension.location(), line);
        }
    }

    /**
     * The log line for a list of entries, on one line: each controller, its
     * capture or release, its region, whether it is armed and, for a release,
     * the blocks in the way.
     */
    static String describe(List<StructurePreviews.Entry> entries) {
        if (entries.isEmpty()) {
            return "none";
        }
        StringBuilder line = new StringBuilder();
        for (StructurePreviews.Entry entry : entries) {
            if (line.length() > 0) {
                line.append("; ");
            }
            line.append("controller ").append(entry.controller().toShortString())
                    .append(' ').append(entry.release() ? "release" : "capture")
                    .append(' ').append(entry.region().describe())
                    .append(entry.armed()
                            ? " CONFIRMED - the next operation does it"
                            : " previewing - nothing has happened yet");
            // A block count is added only for releases with at least one block in the way.
            if (entry.release() && entry.overwrite() > 0) {
                line.append(" (").append(entry.overwrite()).append(" block(s) in the way)");
            }
        }
        return line.toString();
    }

    /** What to draw in a dimension: nothing when none is known. */
    public static List<StructurePreviews.Entry> borders(@Nullable ResourceKey<Level> dimension) {
        // With no dimension known, for example before a level exists, nothing is drawn.
        if (dimension == null) {
            return List.of();
        }
        return BORDERS.getOrDefault(dimension, List.of());
    }

    /** On disconnect: forget the borders and the log record. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both are cleared so the next session starts empty and logs its first announcement per
        // dimension.
        BORDERS.clear();
        LAST_LOGGED.clear();
    }

    private StructurePreviewClient() {
    }
}
