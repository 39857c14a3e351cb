/*
 * Registers a block color handler that tints the surface wire by its POWER property, using the
 * same per-level color as redstone dust.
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
 * 贴片导线的方块染色：按 {@link SurfaceWireBlock#POWER} 沿用红石粉的档位颜色。
 */
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SurfaceWireColors {

    private SurfaceWireColors() {}

    @SubscribeEvent
    public static void onRegisterBlockColors(RegisterColorHandlersEvent.Block event) {
        // A negative tint index marks an untinted quad, so opaque white is returned and the quad
        // is left unchanged; any other index takes the dust color for the state's power level.
        // Only SURFACE_WIRE is passed here, so the superconducting wire gets no handler from this
        // call.
        event.register((state, level, pos, tintIndex) -> tintIndex < 0 ? 0xFFFFFFFF
                        : RedStoneWireBlock.getColorForPower(state.getValue(SurfaceWireBlock.POWER)),
                RCRegistry.SURFACE_WIRE.get());
    }
}
