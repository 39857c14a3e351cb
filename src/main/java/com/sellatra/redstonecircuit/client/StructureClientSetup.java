/*
 * Registers two client hooks on the mod event bus: a renderer for structure block entities, and an
 * item extension that routes the structure item's rendering to StructureItemRenderer's shared
 * instance.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-side wiring for the structure block: the placed block's renderer and the item's custom renderer.
 */
@EventBusSubscriber(modid = "redstonecircuit", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StructureClientSetup {

    private StructureClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference is called with the provider context each time block-entity
        // renderers are built.
        event.registerBlockEntityRenderer(RCRegistry.STRUCTURE_BLOCK_ENTITY.get(), StructureBlockEntityRenderer::new);
    }

    @SubscribeEvent
    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        // Only getCustomRenderer is overridden; every call returns the same shared renderer rather
        // than a new one.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return StructureItemRenderer.instance();
            }
        }, RCRegistry.STRUCTURE_ITEM.get());
    }
}
