// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);

    // NeoForge: whether shift is held (no keyboard here).
    default boolean hasShiftDown() { return false; }

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
    }
}
