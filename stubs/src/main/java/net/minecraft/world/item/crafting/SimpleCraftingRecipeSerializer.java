// Stand-in for Minecraft's net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

// A recipe whose only data is its book category.
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        // A missing "category" field fails to decode here, while Minecraft's serializer falls back
        // to the MISC category.
        this.codec = CraftingBookCategory.CODEC.fieldOf("category").xmap(factory::create, CraftingRecipe::category);
        this.streamCodec = new StreamCodec<>() {
            @Override public T decode(RegistryFriendlyByteBuf buf) { return factory.create(CraftingBookCategory.values()[buf.readByte()]); }
            @Override public void encode(RegistryFriendlyByteBuf buf, T recipe) { buf.writeByte(recipe.category().ordinal()); }
        };
    }

    @Override public MapCodec<T> codec() { return codec; }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
