// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/**
 * Record equality also compares value; Minecraft's compares id only.
 */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
