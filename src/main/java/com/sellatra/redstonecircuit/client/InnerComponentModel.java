package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.data.ComponentType;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * What an inner component's model needs beyond its slot: which neighbours hold a component, and the
 * colour a wire is drawn in.
 */
@OnlyIn(Dist.CLIENT)
public final class InnerComponentModel {

    private InnerComponentModel() {}

    /** Whether the host on each side holds a component, which decides where a wire leads. */
    @FunctionalInterface
    public interface Neighbours {
        boolean holdsComponent(Direction face);
    }

    /** ARGB of a wire carrying {@code power}: the superconductor ramp for superconductors, dust's otherwise. */
    public static int wireColor(ComponentType type, int power) {
        if (type == ComponentType.SUPERCONDUCTOR) {
            return superconductorColor(power);
        }
        return 0xFF000000 | RedStoneWireBlock.getColorForPower(Mth.clamp(power, 0, 15));
    }

    /**
     * ARGB of a superconducting wire carrying {@code power}: orange, dim when unpowered and brightening
     * with the strength, the way dust brightens its red.
     */
    public static int superconductorColor(int power) {
        float strength = Mth.clamp(power, 0, 15) / 15.0f;
        float brightness = power <= 0 ? 0.3f : 0.4f + 0.6f * strength;
        int red = Math.round(255.0f * brightness);
        int green = Math.round(140.0f * brightness);
        int blue = Math.round(40.0f * strength * brightness);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }
}
