// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

public interface RecipeSerializer<T extends Recipe<?>> {
    MapCodec<T> codec();
}
