/*
 * Mod-bus client setup for surface wires. It binds SurfaceWireRenderer to the surface wire block
 * entity type and registers, as standalone extra models, every flat strip model the renderer later
 * looks up. The names built here must match the ones SurfaceWireRenderer builds, or its lookups
 * find no registered model.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;

import java.util.List;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * 贴片导线的客户端装配：注册 BER，并为两种导线的每个朝向 × 4 个槽登记独立的平贴模型。
 */
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SurfaceWireClientSetup {

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer((BlockEntityType) RCRegistry.SURFACE_WIRE_ENTITY.get(),
                SurfaceWireRenderer::new);
    }

    @SubscribeEvent
    public static void registerStripModels(ModelEvent.RegisterAdditional event) {
        // Each wire grade gets its own strip set, told apart by the block's strip prefix.
        for (SurfaceWireBlock sheet : List.of(RCRegistry.SURFACE_WIRE.get(),
                RCRegistry.SURFACE_SUPERCONDUCTING_WIRE.get())) {
            String prefix = sheet.stripPrefix();
            for (Direction face : Direction.values()) {
                // There are four slots for each of the six faces, so each grade registers 24
                // models, for example prefix + "north_flat_0" through prefix + "north_flat_3", or
                // 48 models for the two grades.
                for (int index = 0; index < 4; index++) {
                    event.register(new ModelResourceLocation(
                            ResourceLocation.fromNamespaceAndPath("redstonecircuit",
                                    prefix + face.getName() + "_flat_" + index), "standalone"));
                }
            }
        }
    }
}
