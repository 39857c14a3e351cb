package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.network.RCNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Client-side entry point for the integrator screen. */
@OnlyIn(Dist.CLIENT)
public final class LogicIntegratorScreens {

    /**
     * Fills in the open screen when it shows the gate at {@code message.pos()}; otherwise opens a new screen, but
     * only when the message asks for it.
     */
    public static void show(RCNetwork.LogicViewPayload message) {
        Minecraft minecraft = Minecraft.getInstance();
        // Refreshes only a screen showing this exact position. A message for another gate, or with
        // another screen up, falls through.
        if (minecraft.screen instanceof LogicIntegratorScreen showing && showing.shows(message.pos())) {
            showing.accept(message);
            return;
        }
        // Without the open flag, a message that matched no screen is dropped and nothing opens.
        if (message.open()) {
            minecraft.setScreen(new LogicIntegratorScreen(message));
        }
    }

    private LogicIntegratorScreens() {
    }
}
