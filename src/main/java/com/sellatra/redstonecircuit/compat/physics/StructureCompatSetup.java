/*
 * Reacts to the common setup event on the mod event bus by calling
 * PhysicsCompat.installProductCarrier. It keeps no state.
 */
package com.sellatra.redstonecircuit.compat.physics;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Installs the structure product carrier once common setup runs.
 */
@EventBusSubscriber(modid = "redstonecircuit", bus = EventBusSubscriber.Bus.MOD)
public final class StructureCompatSetup {

    /**
     * The private constructor leaves only the static handler in use.
     */
    private StructureCompatSetup() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        PhysicsCompat.installProductCarrier();
    }
}
