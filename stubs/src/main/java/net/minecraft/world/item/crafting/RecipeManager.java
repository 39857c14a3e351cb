// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.level.Level;

// Holds the loaded recipes and finds the first of a type that matches an input.
public class RecipeManager {
    private List<RecipeHolder<?>> recipes = List.of();

    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) {
        List<RecipeHolder<?>> list = new ArrayList<>();
        holders.forEach(list::add);
        this.recipes = List.copyOf(list);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }
}
