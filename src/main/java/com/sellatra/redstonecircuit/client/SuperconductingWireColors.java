/*
 * Registers, on the mod event bus, a block colour handler for each superconducting wire block, so
 * the dust and the surface sheet take their tint from their power through the shared
 * superconductor ramp.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Tints superconducting wire, the dust and the surface sheet, by its power on the superconductor ramp
 * ({@link InnerComponentModel#superconductorColor}).
 */
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SuperconductingWireColors {

    private SuperconductingWireColors() {}

    @SubscribeEvent
    public static void onRegisterBlockColors(RegisterColorHandlersEvent.Block event) {
        // A negative tintIndex gets opaque white, leaving the texture untinted; otherwise the
        // state's power picks the ramp colour, e.g. 15 gives 0xFFFF8C28 and 0 gives 0xFF4D2A00.
        event.register((state, level, pos, tintIndex) -> tintIndex < 0 ? 0xFFFFFFFF
                        : InnerComponentModel.superconductorColor(state.getValue(RedStoneWireBlock.POWER)),
                RCRegistry.SUPERCONDUCTING_WIRE.get());
        // The surface sheet reads SurfaceWireBlock.POWER instead, the property its own states
        // carry.
        event.register((state, level, pos, tintIndex) -> tintIndex < 0 ? 0xFFFFFFFF
                        : InnerComponentModel.superconductorColor(state.getValue(SurfaceWireBlock.POWER)),
                RCRegistry.SURFACE_SUPERCONDUCTING_WIRE.get());
    }
}
