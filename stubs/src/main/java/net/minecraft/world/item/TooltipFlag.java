// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);
    TooltipFlag ADVANCED = new Default(true, false);

    boolean isAdvanced();
    boolean isCreative();
    // NeoForge: whether shift is held (no keyboard here).
    default boolean hasShiftDown() { return false; }

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override public boolean isAdvanced() { return advanced; }
        @Override public boolean isCreative() { return creative; }
    }
}
