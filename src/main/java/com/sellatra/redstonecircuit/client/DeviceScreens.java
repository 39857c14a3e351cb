package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.network.RCNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Where a device reply goes once it decodes.
 *
 * <p>A reply for the device whose screen is already open updates that screen. Otherwise a new
 * screen is opened only when the reply asks for it.
 */
@OnlyIn(Dist.CLIENT)
public final class DeviceScreens {

    private DeviceScreens() {}

    /** Take a device reply off the wire. */
    public static void show(RCNetwork.DeviceViewPayload message) {
        Minecraft minecraft = Minecraft.getInstance();
        // An open screen for the same position takes the reply first, whatever its open flag. A
        // repeat open therefore only refreshes the screen and keeps the focus and any typed text.
        if (minecraft.screen instanceof ControllerScreen controller && controller.shows(message.pos())) {
            controller.accept(message);
            return;
        }
        if (minecraft.screen instanceof TransformerScreen transformer && transformer.shows(message.pos())) {
            transformer.accept(message);
            return;
        }
        if (minecraft.screen instanceof ClockScreen clock && clock.shows(message.pos())) {
            clock.accept(message);
            return;
        }
        if (minecraft.screen instanceof ExtenderScreen extender && extender.shows(message.pos())) {
            extender.accept(message);
            return;
        }
        if (!message.open()) {
            // A refresh for a screen that is not open: nothing to do.
            return;
        }
        // The screen to open is chosen from the reply's kind field, not from whatever screen is
        // showing now.
        DeviceKind kind = DeviceKind.byOrdinal(message.kind());
        if (kind == DeviceKind.CONTROLLER) {
            minecraft.setScreen(new ControllerScreen(message));
        } else if (kind == DeviceKind.TRANSFORMER) {
            minecraft.setScreen(new TransformerScreen(message));
        } else if (kind == DeviceKind.CLOCK) {
            minecraft.setScreen(new ClockScreen(message));
        } else if (kind == DeviceKind.EXTENDER) {
            minecraft.setScreen(new ExtenderScreen(message));
        }
        // Any other kind opens nothing.
    }
}
