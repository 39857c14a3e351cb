package com.sellatra.redstonecircuit;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

/**
 * The redstonecircuit tooltip vocabulary: one styling and one disclosure
 * convention for the mod's items.
 *
 * <ul>
 *   <li><b>the summary</b> - what the thing <i>is</i> ({@link #summary}),
 *       styled gray;</li>
 *   <li><b>the detail</b> - everything else ({@link #detail}), styled dark gray
 *       unless a colour is given;</li>
 *   <li><b>the state</b> - a value worth stating ({@link #state}), styled
 *       aqua;</li>
 *   <li><b>the warning</b> - the thing will not work as it stands ({@link
 *       #required}), styled dark red;</li>
 *   <li><b>{@value #HOLD_SHIFT}</b> - the prompt shown in place of the summary
 *       and detail block while shift is not held, rendered dim.</li>
 * </ul>
 *
 * <p>Every string here is a lang key; the helpers only fix the styling around
 * the text.
 */
public final class RcTooltips {
    /** The dim prompt that stands in for the summary and detail block. */
    public static final String HOLD_SHIFT = "tooltip.redstonecircuit.hold_shift";

    /**
     * Only static helpers; never instantiated.
     */
    private RcTooltips() {
    }

    /** The description: what the item is. */
    public static Component summary(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.GRAY);
    }

    /** One line of detail, dark gray. */
    public static Component detail(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.DARK_GRAY);
    }

    /** One line of detail, with its colour chosen per line. */
    public static Component detail(String key, ChatFormatting style) {
        // The caller picks any formatting, for example a warning colour on a single detail line.
        return Component.translatable(key).withStyle(style);
    }

    /** A state line with arguments: aqua. */
    public static Component state(String key, Object... args) {
        // The args fill the placeholders of the translated string.
        return Component.translatable(key, args).withStyle(ChatFormatting.AQUA);
    }

    /** What is missing and will make the item inert: dark red. */
    public static Component required(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.DARK_RED);
    }

    /**
     * Assembles the block: while shift is held, the summary followed by the
     * detail lines; otherwise only the hold-shift prompt.
     *
     * @param summaryKey the {@link #summary} key for the item
     * @param details the {@link #detail} lines, in the order they should read
     */
    public static void append(
            List<Component> tooltip,
            TooltipFlag flag,
            String summaryKey,
            Component... details
    ) {
        // Without shift the summary and details are not added at all; only the prompt appears.
        if (!flag.hasShiftDown()) {
            tooltip.add(Component.translatable(HOLD_SHIFT).withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        tooltip.add(summary(summaryKey));
        // The lines are added in the order given; with no details, only the summary follows.
        for (Component line : details) {
            tooltip.add(line);
        }
    }
}
