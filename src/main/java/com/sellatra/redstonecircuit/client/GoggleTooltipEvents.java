/*
 * Client-only tooltip listener: when a tooltip is built for an item stack that carries the
 * registry's goggles data component, it appends one grey translated line, and leaves stacks
 * without it unchanged.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds the goggles-fitted line to the tooltip of any item that carries the goggles component.
 */
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT)
public final class GoggleTooltipEvents {
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // Only the component's presence is tested, not its value, so any stack holding it gets the
        // line.
        if (!event.getItemStack().has(RCRegistry.GOGGLES.get())) {
            return;
        }
        // The line goes at the end of the tooltip list as it stands when this listener runs.
        event.getToolTip().add(Component.translatable("item.redstonecircuit.redstone_goggles.fitted")
                .withStyle(ChatFormatting.GRAY));
    }

    private GoggleTooltipEvents() {}
}
