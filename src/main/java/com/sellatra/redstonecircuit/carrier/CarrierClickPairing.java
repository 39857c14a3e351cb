/*
 * Holds a small memory of world-side click declines for the most recent tick, so the carrier entry
 * point's diagnostics can report whether the world listener saw the same click. noteWorldDecline
 * fills the list, carrierNote looks for an entry with the same tick, position and hand, and
 * declineLine with logDecline builds and emits the debug line. Item and tool text come from
 * CarrierEntryTrace. The list and its tick are static and unsynchronized, and forget resets both.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 记录同一 tick 内世界端被拒的点击，供 carrier 端点的诊断输出对照.
 */
public final class CarrierClickPairing {

    /**
     * Cap on remembered declines; at the cap the oldest entry is dropped before a new one is
     * added.
     */
    public static final int MAX_SIGHTINGS = 4;

    /** 一次世界端拒绝的观察快照. */
    public record Sighting(long tick,
                           BlockPos pos,
                           InteractionHand hand,
                           String item,
                           String tool) {

        public String describe() {
            return "tick=" + tick + " hand=" + hand + " item=" + item + " tool=" + tool;
        }
    }

    /**
     * Long.MIN_VALUE as the start value means the first noted tick always differs and triggers the
     * clear.
     */
    private static long recordedTick = Long.MIN_VALUE;
    private static final List<Sighting> SIGHTINGS = new ArrayList<>();

    private CarrierClickPairing() {}

    /** 记下一次世界端拒绝.换 tick 时清空旧记录；同一位置与手只留最新一条，最多保留 {@link #MAX_SIGHTINGS} 条. */
    public static void noteWorldDecline(long tick,
                                        @Nullable BlockPos pos,
                                        @Nullable InteractionHand hand,
                                        @Nullable ItemStack stack) {
        if (pos == null || hand == null) return;

        // Only one tick is kept: a decline at a new tick discards every earlier entry, matched or
        // not.
        if (tick != recordedTick) {
            SIGHTINGS.clear();
            recordedTick = tick;
        }
        for (int i = 0; i < SIGHTINGS.size(); i++) {
            var seen = SIGHTINGS.get(i);
            // A repeat for the same position and hand replaces the entry in place, keeping its
            // slot in the eviction order.
            if (seen.pos().equals(pos) && seen.hand() == hand) {
                SIGHTINGS.set(i, new Sighting(tick, pos.immutable(), hand,
                        itemOf(stack), toolOf(stack)));
                return;
            }
        }
        // Example: four entries at tick 7 and a fifth distinct position or hand arrives; index 0
        // is removed and the new one appended, leaving four.
        if (SIGHTINGS.size() >= MAX_SIGHTINGS) {
            SIGHTINGS.remove(0);
        }
        SIGHTINGS.add(new Sighting(tick, pos.immutable(), hand,
                itemOf(stack), toolOf(stack)));
    }

    /** 查同一 tick、同一位置、同一手是否有世界端拒绝，返回描述文本. */
    public static String carrierNote(long tick,
                                     @Nullable BlockPos pos,
                                     @Nullable InteractionHand hand) {
        if (pos == null || hand == null) {
            return "tick=" + tick + " worldDecline=none"
                    + " (the event carried no position or no hand)";
        }
        // The tick is compared as well, since the list may still hold an older tick when nothing
        // was declined at the queried one.
        for (var seen : SIGHTINGS) {
            if (seen.tick() == tick && seen.pos().equals(pos) && seen.hand() == hand) {
                return "tick=" + tick + " worldDecline=[" + seen.describe() + "]";
            }
        }
        return "tick=" + tick + " worldDecline=none"
                + " (no world-side decline at this tick, this position and this hand:"
                + " either the coordinate is not a structure's, or this delivery"
                + " never reached the world listener)";
    }

    /** 拼出一行世界端拒绝的诊断日志. */
    public static String declineLine(String owned,
                                     String pos,
                                     long tick,
                                     @Nullable InteractionHand hand,
                                     @Nullable ItemStack stack,
                                     boolean useBlock,
                                     boolean useItem,
                                     boolean canceled) {
        return "[redstonecircuit] world insert declined: this position belongs"
                + " to carrier " + owned + " (plot cell) - the world store is"
                + " NOT written at " + pos + "; the carrier entry point records"
                + " it in the carrier index instead"
                + " | tick=" + tick
                + " hand=" + (hand == null ? "n/a" : hand)
                + " item=" + itemOf(stack)
                + " tool=" + toolOf(stack)
                + " event[useBlock=" + useBlock
                + " useItem=" + useItem
                + " canceled=" + canceled + "]"
                + " -> " + outcome(hand, stack);
    }

    /** 按手与手持物说明这次点击的结果. */
    private static String outcome(@Nullable InteractionHand hand,
                                  @Nullable ItemStack stack) {
        if (hand == null) {
            return "no hand on the event, so nothing was consumed";
        }
        // A null or empty stack is checked before the tool text is read, so the component branch
        // needs a real item.
        if (stack == null || stack.isEmpty()) {
            return "the hand is empty: nothing of the carrier layer's was in it"
                    + " (a switch or a retrieval is still possible, and the carrier"
                    + " listener decides)";
        }
        // This branch relies on CarrierEntryTrace.toolText returning exactly "component".
        if (toolOf(stack).equals("component")) {
            return "a redstone component is in hand: this IS the placement click,"
                    + " and the carrier listener must now write the carrier record"
                    + " (a `carrier insert trace` line on the same tick is the proof it did)";
        }
        return "the hand holds something the carrier layer has no placement for ("
                + toolOf(stack) + "), so no component was put into a block by this click";
    }

    static String itemOf(@Nullable ItemStack stack) {
        return CarrierEntryTrace.itemText(stack);
    }

    static String toolOf(@Nullable ItemStack stack) {
        return CarrierEntryTrace.toolText(stack);
    }

    /**
     * Exposes only the current entry count.
     */
    public static int rememberedForTests() {
        return SIGHTINGS.size();
    }

    /**
     * Resetting the tick to the sentinel makes the next note start a fresh list.
     */
    public static void forget() {
        SIGHTINGS.clear();
        recordedTick = Long.MIN_VALUE;
    }

    public static void logDecline(String owned,
                                  BlockPos pos,
                                  long tick,
                                  @Nullable InteractionHand hand,
                                  @Nullable ItemStack stack,
                                  boolean useBlock,
                                  boolean useItem,
                                  boolean canceled) {
        // Returns before building the string, so nothing is formatted when debug logging is off.
        if (!RCConfig.debugLog()) return;
        RCConfig.LOGGER.info("{}", declineLine(owned,
                CarrierEntryTrace.posText(pos), tick, hand, stack,
                useBlock, useItem, canceled));
    }
}
